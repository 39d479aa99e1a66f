package sia.netttsengine.ttslexx;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Редактор лексикона (TTS.lexx / NET.lexx)
 */
public class Lexx extends Activity
{
    private File FF;
    private String FN;
    private String beginLine;
    private String endLine;
    private ViewPager pager;
    private Menu menu;
    private Button button;
    private EditText editText1;
    private EditText editText2;
    private TextView textView1;
    private TextView textView2;
    private TextView textView3;
    private TextView pg1;
    private TextView pg2;
    private TextView tv;
    private Context context;
    private TextToSpeech tts;
    private Locale loc;
    private ToneGenerator toneGen;
    private ClipboardManager clipboard;
    private String[] entries;
    private long lastTime;
    private long lastDeleteTime;
    private boolean matchFnd;
    private boolean clash;
    // Guards against running a save or delete twice at once
    private boolean busy;
    private boolean ttsReady;

    private String s1 = "=";
    private String s2 = "";
    private String s3 = "";

    private String s4 = "";
    private final String areSure = "Are you sure?";
    private final String prop  = "\u0301";

    private String txt = "";
    private String pasteLabel = "";
    private String pLabel = "";

    private boolean net;
    private boolean tv_b = true;
    // Number of dictionary entries
    private int exit;
    private int idx;
    private int pg = 1;

    private SharedPreferences prefs;

    private void mess(String ti, String msg)
    {
        new AlertDialog.Builder(this).setTitle(ti).setMessage(msg).setCancelable(true).show();
    }

    private void delete()
    {
        // A second tap within 2000 ms confirms the deletion; the first tap only marks the entry in
        // red and asks. lastDeleteTime is zeroed so that a further tap starts over.
        if (2000 > System.currentTimeMillis() - lastDeleteTime)
        {
            lastDeleteTime = 0L;

            // Three slots means beginLine, one entry and endLine. Removing the last entry deletes
            // the file, since saveEntries writes nothing for an empty builder.
            if (entries.length == 3)
            {
                editText1.setText("");
                editText2.setText("");
                entries = new String[] {beginLine, endLine};

                s1 = s4 = s3 = s2 = "";
                idx = 0;
                exit = idx;
                matchFnd = false;
                clash = false;
                textView1.setTextColor(0xFF009999);
                textView2.setTextColor(0xFF55FF00);
                textView3.setTextColor(0xFF009999);
                textView1.setText(entries[0]);
                textView3.setText(entries[1]);

                editText1.requestFocus();

                if (FF.delete()) TextNormalizer.showMessage(context,
                                                            FN + " has been deleted");

                busy = false;
                return;
            }

            StringBuilder sb = new StringBuilder();
            // The removed entry's key and value are kept so that the next Paste refills both
            // fields with it.
            String ksy[] = entries[idx].split("=");
            pasteLabel = ksy[0];
            pLabel = ksy[1];
            // Replacing the removed entry with a single space makes it sort before beginLine,
            // because " " is a prefix of " ★…". After sorting, index 0 holds the blank, index 1
            // beginLine, and the kept entries sit at 2..exit. Example: [begin, a=1, b=2, c=3, end]
            // with idx 2 becomes [" ", begin, a=1, c=3, end], and the loop writes a=1 and c=3.
            entries[idx] = " ";
            --idx;
            Arrays.sort(entries);
            // The range 2..exit relies on endLine still sorting after every kept entry. Neither
            // frame line is written; saveEntries adds them back.
            for (int i = 2; i <= exit; i++)
            {
                sb.append(entries[i]);
                sb.append('\n');
            }
            saveEntries(sb);
            resetEntryFields();
        }

        else
        {
            // After typing, idx points at the entry before the typed key, so it moves to the
            // following entry, the one in textView3. When idx is already the last entry, the tone
            // sounds and nothing is marked.
            if (matchFnd)
            {
                matchFnd = false;

                if (idx >= exit)
                {
                    toneGen.startTone(ToneGenerator.TONE_DTMF_0, 150);

                    textView1.setText(entries[idx - 1]);
                    textView2.setText(entries[idx]);
                    textView3.setText(entries[idx + 1]);
                    s1 = entries[idx];
                    busy = false;
                    return;
                }

                idx++;
            }

            lastDeleteTime = System.currentTimeMillis();
            textView1.setText(entries[idx - 1]);
            textView2.setText(entries[idx]);
            textView3.setText(entries[idx + 1]);
            s1 = entries[idx];
            textView2.setTextColor(0xFFFF3333);
            showStatus(areSure);
        }
        busy = false;
    }

    private void forward()
    {
        if (matchFnd) matchFnd = false;
        busy = false;
        textView2.setTextColor(0xFF55FF00);
        textView3.setTextColor(0xFF009999);

        // idx < exit keeps idx + 1 within endLine's slot.
        if (idx < exit)
        {
            ++idx;
            textView1.setText(entries[idx - 1]);
            textView2.setText(entries[idx]);
            textView3.setText(entries[idx + 1]);
            s1 = entries[idx];
        }
        else toneGen.startTone(ToneGenerator.TONE_DTMF_0, 150);
    }

    /**
     * Instrumentation's synchronous key injection must not run on the main thread. For that reason
     * Del, Left, Right and the long press on btn_Del call these helpers from a new thread.
     */
    private static void backSpace()
    {
        new Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_DEL);
    }

    private static void deleteRight()
    {
        new Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_FORWARD_DEL);
    }

    private void left()
    {
        // At the start of the focused field the tone sounds instead of a left key being sent.
        if ((editText1.isFocused() && editText1.getSelectionStart() == 0)
            || (editText2.isFocused() && editText2.getSelectionStart() == 0))

            toneGen.startTone(ToneGenerator.TONE_DTMF_0, 150);

        else new Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_DPAD_LEFT);
    }

    private void right()
    {
        // At the end of the focused field the tone sounds instead of a right key being sent.
        if ((editText1.isFocused()
             && editText1.getSelectionStart() == editText1.getText().length())
            || (editText2.isFocused()
                && editText2.getSelectionStart() == editText2.getText().length()))

            toneGen.startTone(ToneGenerator.TONE_DTMF_0, 150);

        else new Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_DPAD_RIGHT);
    }

    private void backward()
    {
        // After a match, idx first moves to the following entry, so the step up lands on the entry
        // that preceded the typed key.
        if (matchFnd)
        {
            idx++;
            matchFnd = false;
        }

        busy = false;
        textView2.setTextColor(0xFF55FF00);
        textView3.setTextColor(0xFF009999);

        // idx stays at 1 or more, so entries[idx - 1] is at worst beginLine.
        if (idx > 1)
        {
            --idx;
            textView1.setText(entries[idx - 1]);
            textView2.setText(entries[idx]);
            textView3.setText(entries[idx + 1]);
            s1 = entries[idx];
        }
        else toneGen.startTone(ToneGenerator.TONE_DTMF_0, 150);
    }

    @Override
    public void onBackPressed()
    {
        // From a log page, Back returns to the editor instead of closing the activity.
        if (pg != 1) pager.setCurrentItem(1);
        else super.onBackPressed();
    }

    private void paste()
    {
        editText1.requestFocus();

        // Paste first restores a pair kept by delete, save or duplicate detection. Only when none
        // is kept does it use the first clipboard item.
        if (!pasteLabel.isEmpty())
        {
            editText1.setText(pasteLabel);
            editText1.setSelection(pasteLabel.length());
            pasteLabel = "";

            if (!pLabel.isEmpty())
            {
                editText1.clearFocus();
                editText2.requestFocus();
                editText2.setText(pLabel);
                editText2.setSelection(pLabel.length());
                pLabel = "";
            }
        }
        else
        {
            if (clipboard.hasPrimaryClip())
            {
                ClipData clipData = clipboard.getPrimaryClip();

                if (clipData != null
                    && clipData.getItemCount() > 0)
                {
                    String str = "";
                    ClipData.Item item = clipData.getItemAt(0);
                    str += item.coerceToText(this);
                    // Stress marks are stripped so that the key field never holds them.
                    str = str.replace(prop, "");
                    editText1.setText(str);
                    editText1.setSelection(str.length());
                }
            }
        }
    }

    @Override
    @SuppressLint({"CutPasteId", "SourceLockedOrientationActivity"})
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setTitle("");
        ActionBar actionBar= getActionBar();
        if (actionBar != null) actionBar.setIcon(android.R.color.transparent);

        context = getApplicationContext();

        prefs = getSharedPreferences(getPackageName() + "_preferences",
                                     MODE_PRIVATE);
        boolean ttsLexForNet = prefs.getBoolean("b_TTSLexForNet", false);
        net = prefs.getBoolean("b_Network",false);
        // NET.lexx is used only when network speech is on and b_TTSLexForNet is off.
        FN = (net && !ttsLexForNet) ? "NET.lexx" : "TTS.lexx";
        // beginLine starts with a space, so it sorts before every trimmed entry. endLine starts
        // with ★, which is above ASCII and Cyrillic letters.
        beginLine = " ★ Beginning of " + FN + " ★";
        endLine = "★ End of " + FN + " ★";
        FF = new File(getFilesDir(), FN);

        // The engine from Main is reused when it is ready. Otherwise a separate Google engine is
        // created, and speech waits until init reports success.
        if (Main.ready
            && Main.tts != null)
        {
            tts = Main.tts;
            setVoice();
        }
        else
            tts = new TextToSpeech(context,
                                   status -> init(status),
                                   "com.google.android.tts");

        // Locks the activity to the orientation it started in.
        int orientation = getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        toneGen = new ToneGenerator(8, 75);

        if (prefs.contains("b_tv")) tv_b = prefs.getBoolean("b_tv", true);

        int sdkInt = Build.VERSION.SDK_INT;
        Configuration config = Resources.getSystem().getConfiguration();
        Locale lc;

        // The help text language follows the system locale, not the app's.
        if (sdkInt >= Build.VERSION_CODES.N) lc = config.getLocales().get(0);
        else lc = config.locale;

        loc = lc;
        String syst_lang = loc.getISO3Language().toLowerCase();

        if (syst_lang.contains("rus"))
            txt = "• <font color='#ffff00'>UP, DOWN</font> — перемещение по словарю"
                    + "<br>• <font color='#ff0000'>DELETE</font> — удаление записи"
                    + "<br>• <font color='#ffffff'><b><big>+\u0301 </big></b></font> — ввод знака ударения"
                    + "<br>• <font color='#ff0000'>Paste</font> — вставка буфера обмена"
                    + "<br>• <font color='#00ff00'>Speak</font> — озвучка текста записи"
                    + "<br>• <font color='#ff00ff'>Save</font> — сохранение записи"
                    + "<br>• <font color='#ffff00'>lower</font> — текст в нижний регистр"
                    + "<br>• <font color='#ffff00'>regex</font> — ввод регулярного выражения"
                    + "<br>• <font color='#ffff00'><b><big>\"  \"</big></b></font> — берёт текст в кавычки"
                    + "<br> P.S. <font color='#ff00ff'>Save</font> и <font color='#ff0000'>DELETE</font>"
                    + " двойным нажатием, а этот текст скрывает долгий тап.";
        else
            txt = "• <font color='#ffff00'>UP, DOWN</font> — moving through the dictionary"
                    + "<br>• <font color='#ff0000'>DELETE</font> — deleting an entry"
                    + "<br>• <font color='#ffffff'><b><big>+\u0301 </big></b></font> — entering an accent mark"
                    + "<br>• <font color='#ff0000'>Paste</font> — pasting the clipboard"
                    + "<br>• <font color='#00ff00'>Speak</font> — voicing with tts"
                    + "<br>• <font color='#ff00ff'>Save</font> — saving an entry"
                    + "<br>• <font color='#ffff00'>lower</font> — text to lowercase"
                    + "<br>• <font color='#ffff00'>regex</font> — entering a regular expression"
                    + "<br>• <font color='#ffff00'><b><big>\"  \"</big></b></font> — takes the text in quotes"
                    + "<br> P.S. <font color='#ff00ff'>Save</font> and <font color='#ff0000'>DELETE</font> double tap,"
                    + " and this text hides the long tap.";

        // Until loadEntries runs, entries holds only the two frame lines, with idx and exit at 0.
        entries = new String[] {beginLine, endLine};
        List<View> pages = new ArrayList<>();

        View page1 = View.inflate(this, R.layout.page, null);
        pg1 = page1.findViewById(R.id.text_view);
        pg1.setText(TextNormalizer.joinLines(TextNormalizer.recentInputs));
        pg1.setTextColor(0xFF00FF00);
        pg1.setCustomSelectionActionModeCallback(new ActionMode.Callback()
        {
            @Override
            public void onDestroyActionMode(ActionMode mode)
            {
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode,
                                              Menu menu)
            {
                menu.removeItem(android.R.id.selectAll);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode,
                                               Menu menu)
            {
                return false;
            }

            @Override
                public boolean onActionItemClicked(ActionMode mode,
                                                   MenuItem item)
            {
                // Any action picked on a selection, with Select All removed, does this instead.
                // After 100 ms the selected text without stress marks goes into the key field on
                // the editor page and onto the clipboard. Returning true consumes the action.
                Runnable last = () ->
                {
                    CharSequence text =
                        pg1.getText().subSequence(pg1.getSelectionStart(),
                                                  pg1.getSelectionEnd());
                    pager.setCurrentItem(1);
                    String str = text.toString().replace(prop, "");
                    editText1.setText(str);
                    editText1.setSelection(str.length());
                    clipboard.setPrimaryClip(ClipData.newPlainText("lbl",
                                                                   str));
                };
                new Handler(Looper.getMainLooper()).postDelayed(last, 100L);
                return true;
            }
        });

        pages.add(page1);

        View page2 = View.inflate(this, R.layout.lxx, null);
        button = page2.findViewById(R.id.btn_Speak);
        editText1 = page2.findViewById(R.id.edittext1);
        editText2 = page2.findViewById(R.id.edittext2);
        textView1 = page2.findViewById(R.id.textview1);
        textView2 = page2.findViewById(R.id.textview2);
        textView3 = page2.findViewById(R.id.textview3);
        LinearLayout ll = page2.findViewById(R.id.ll_keys);
        ll.setVisibility(tv_b ? View.GONE : View.VISIBLE);

        Button btn_Save = page2.findViewById(R.id.btn_Save);
        ImageButton btn_Left = page2.findViewById(R.id.btn_Left); 
        ImageButton btn_Right = page2.findViewById(R.id.btn_Right); 
        ImageButton btn_Del = page2.findViewById(R.id.btn_Del);

        // A long press on Save refreshes both logs and opens the output page.
        btn_Save.setOnLongClickListener(v ->
        {
            pg1.setText(TextNormalizer.joinLines(TextNormalizer.recentInputs));
            pg2.setText(TextNormalizer.joinLines(TextNormalizer.recentOutputs));
            pager.setCurrentItem(2);
            return true;
        });

        btn_Left.setOnLongClickListener(v ->
        {
            if (editText1.isFocused()) editText1.setSelection(0);
            if (editText2.isFocused()) editText2.setSelection(0);
            return true;
        });

        btn_Right.setOnLongClickListener(v ->
        {
            if (editText1.isFocused()) editText1.setSelection(editText1.getText().length());
            if (editText2.isFocused()) editText2.setSelection(editText2.getText().length());
            return true;
        });

        btn_Del.setOnLongClickListener(v -> {new Thread(() -> deleteRight()).start(); return true;});

        editText1.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s,
                                          int start,
                                          int count,
                                          int after)
            {
            }


            @Override
            public void afterTextChanged(Editable e)
            {
                if (e != null)
                {
                    s2 = e.toString();

                    // A key containing "regex" leaves the value field alone and only seeds it with
                    // two quote characters when it is empty. Any other key is copied into the
                    // value field, and the second watcher then rebuilds the preview.
                    if (s2.contains("regex"))
                    {
                        if (editText2.getText().toString().isEmpty()) editText2.setText("\"\"");
                    }
                    else editText2.setText(s2);

                    busy = false;
                    textView2.setTextColor(0xFF55FF00);

                    if (!s2.equals(""))
                    {
                        if (exit > 0)
                        {
                            int pos = 0;
                            int fnd = 0;

                            // Find the entry that precedes each prefix of the input
                            for (int l = 1; l <= s2.length(); l++)
                            {
                                // For each prefix of the key, pos becomes the index of the entry
                                // just before the first entry that sorts higher than that prefix,
                                // and longer prefixes narrow it down. Example: with [begin, ab=x,
                                // ac=y, end] and key "ac", prefix "a" gives 0 and "ac" gives 1, so
                                // textView1 shows ab=x and textView3 shows ac=y.
                                String s = s2.substring(0, l);

                                for (String s0: entries)
                                {
                                    if (s0.compareTo(s) > 0
                                        && fnd > 0)
                                    {
                                        pos = fnd - 1;
                                        fnd = 0;
                                        break;
                                    }

                                    ++fnd;
                                }
                            }

                            String s = entries[pos];
                            textView1.setText(s);
                            idx = pos;
                            // matchFnd tells forward, backward and delete that idx points at the
                            // entry before the typed key, not at the shown entry.
                            matchFnd = true;

                            // An entry clashes when its key equals the typed key, that is, when
                            // its first '=' sits right after the typed text. With key "ac", "ac=y"
                            // clashes but "acd=z" does not.
                            if (s.contains(s2 + "=")
                                && s.indexOf("=") == s2.length())
                            {
                                textView1.setTextColor(0xFFFF6666);
                                clash = true;
                            }
                            else
                            {
                                textView1.setTextColor(0xFF009999);
                                clash = false;
                            }

                            s = pos < entries.length ? entries[pos  + 1] : s;
                            textView3.setText(s);

                            if (s.contains(s2 + "=")
                                && s.indexOf("=") == s2.length())
                            {
                                textView3.setTextColor(0xFFFF6666);
                                clash = true;
                            }
                            else
                            {
                                textView3.setTextColor(0xFF009999);
                                clash = false;
                            }
                        }
                    }
                    else
                    {
                        // With the key cleared, the preview returns to the entry at idx, or to the
                        // two frame lines when idx is 0.
                        if (idx > 0)
                        {
                            textView1.setText(entries[idx - 1]);
                            textView2.setText(entries[idx]);
                            textView3.setText(entries[idx + 1]);
                            s1 = entries[idx];
                        }
                        else
                        {
                            textView1.setText(entries[0]);
                            textView3.setText(entries[1]);
                        }
                    }
                }
            }
        });

        editText2.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s,
                                      int start,
                                      int before,
                                      int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s,
                                          int start,
                                          int count,
                                          int after)
            {
            }

            @Override
            public void afterTextChanged(Editable e)
            {
                if (e != null)
                {

                    s3 = e.toString();
                    // The preview is "key=value" with both sides trimmed. It is lowercased unless
                    // it holds a double quote, so quoted entries keep their case.
                    s4 = s2.trim() + "=" + s3.trim();
                    if (!s4.contains("\"")) s4 = s4.toLowerCase();
                    s1 = s4;
                    textView2.setText(s4);
                }
            }
        });

        tv = page2.findViewById(R.id.tv);
        View tvTop = page2.findViewById(R.id.tv_Top);
        View tvBottom = page2.findViewById(R.id.tv_Bottom);
        tvTop.setVisibility(tv_b ? View.VISIBLE : View.GONE);
        tvBottom.setVisibility(tv_b ? View.VISIBLE : View.GONE);
        tv.setText(tv_b ? (sdkInt >= Build.VERSION_CODES.N ? Html.fromHtml(txt, Html.FROM_HTML_MODE_LEGACY)
                       : Html.fromHtml(txt)) : "");

        // A long press on the help text hides or shows it, stores the choice under "b_tv", and
        // swaps it with the key row.
        tv.setOnLongClickListener(v -> {tv_b = !tv_b; prefs.edit().putBoolean("b_tv", tv_b).apply();
                                        tv.setText(tv_b ? (sdkInt >= Build.VERSION_CODES.N ? Html.fromHtml(txt, Html.FROM_HTML_MODE_LEGACY)
                                                                       : Html.fromHtml(txt)) : "");
                                        ll.setVisibility(tv_b ? View.GONE : View.VISIBLE);
                                        tvTop.setVisibility(tv_b ? View.VISIBLE : View.GONE);
                                        tvBottom.setVisibility(tv_b ? View.VISIBLE : View.GONE);
                                        editText1.requestFocus();
                return true;});

        pages.add(page2);

        View page3 = View.inflate(this, R.layout.page, null);
        pg2 = page3.findViewById(R.id.text_view);
        pg2.setText(TextNormalizer.joinLines(TextNormalizer.recentOutputs));
        pg2.setTextColor(0xFFFFFF00);
        pg2.setCustomSelectionActionModeCallback(new ActionMode.Callback()
        {
            @Override
            public void onDestroyActionMode(ActionMode mode)
            {
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode,
                                              Menu menu)
            {
                menu.removeItem(android.R.id.selectAll);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode,
                                               Menu menu)
            {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode,
                                               MenuItem item)
            {
                Runnable last = () ->
                {
                    String str = pg2.getText().subSequence(pg2.getSelectionStart(),
                                                           pg2.getSelectionEnd()).toString();
                    pager.setCurrentItem(1);
                    str = str.replace(prop, "");
                    editText1.setText(str);
                    editText1.setSelection(str.length());
                    clipboard.setPrimaryClip(ClipData.newPlainText("lbl",
                                                                   str));
                };
                new Handler(Looper.getMainLooper()).postDelayed(last, 100L);
                return true;
            }
        });
        pages.add(page3);
        VoicePagerAdapter pagerAdapter = new VoicePagerAdapter(pages);
        pager = new ViewPager(this);
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(1);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int p1, float p2, int p3) {}

            @Override
            public void onPageScrollStateChanged(int p1) {}

            @Override
            public void onPageSelected(int p)
            {
                // Page 1 is the editor and shows the menu and the entry count. Pages 0 and 2 are
                // the input and output logs, scrolled to the end one pixel at a time.
                if (p == 1)
                {
                    menu.setGroupVisible(0, true);
                    setTitle("" + exit);
                    pager.clearFocus();
                    editText1.requestFocus();
                } 
                else
                {
                    setTitle(p == 0 ? "Input" : "Output");
                    menu.setGroupVisible(0, false);
                    TextView pg = p == 0 ? pg1 : pg2;
                    while (pg.canScrollVertically(1)) pg.scrollBy(0, 1);
                }

                pg = p;
            }
        });

        setContentView(pager);

        loadEntries();

        editText1.requestFocus();

        // Shared text is trimmed. If it is not empty, it becomes the key and is put on the
        // clipboard.
        Intent is = getIntent();
        String lbl = is.getStringExtra(Intent.EXTRA_TEXT);

        if (lbl != null)
        {
            lbl = lbl.trim();
            if (lbl.length() > 0)
            {
                editText1.setText(lbl);
                editText1.setSelection(lbl.length());
                clipboard.setPrimaryClip(ClipData.newPlainText("lbl", lbl));
            }
        }
    }


    public void DOWN(MenuItem mi)
    {
        Runnable down = () -> forward();
        new Handler(Looper.getMainLooper()).postDelayed(down, 100L);
    }

    public void Right(View v)
    {
        Runnable tr = () -> right();
        new Thread(tr).start();
    }

    public void UpDown(View v)
    {
        Runnable next = () -> switchNet();
        new Handler(Looper.getMainLooper()).postDelayed(next, 100L);
    }

    public void UP(MenuItem mi)
    {
        Runnable back = () -> backward();
        new Handler(Looper.getMainLooper()).postDelayed(back, 100L);
    }

    public void DELETE(MenuItem mi)
    {
        // Fewer than three slots means only the frame lines remain, so there is nothing to delete.
        if (entries.length < 3)
        {
            toneGen.startTone(ToneGenerator.TONE_DTMF_0, 150);
            return;
        }

        // busy stays set until delete runs, so repeated taps during the 100 ms delay queue only
        // one deletion.
        if (busy) return;

        busy = true;

        Runnable del = () -> delete();
        new Handler(Looper.getMainLooper()).postDelayed(del, 100L);
    }

    public void Del(View v)
    {
        new Thread(() -> backSpace()).start();
    }

    public void Left(View v)
    {
        Runnable tl = () -> left();
        new Thread(tl).start();
    }

    public void Paste(View v)
    {
        Runnable pas = () -> paste();
        v.postDelayed(pas, 100L);
    }

    public void Quotes(View v)
    {
        Runnable q =  () ->
        {
            String tmp_s0, tmp_s1, tmp_s2;
            tmp_s0 = editText1.getText().toString().trim();
            if (tmp_s0.contains("regex")) return;
            boolean has_s;
            int q_int;

            // Quoting toggles. Plain text becomes `" text "` with the cursor at 2, just inside the
            // opening quote and space. Quoted text loses all its quotes, and the cursor goes to
            // its end.
            if ((has_s = tmp_s0.contains("\"")))
                tmp_s1 = tmp_s0.replace("\"", "").trim();

            else tmp_s1 = "\" " + tmp_s0 + " \"";

            editText1.setText(tmp_s1);
            tmp_s2 = tmp_s1;
            q_int = has_s ? tmp_s2.length() : 2;
            editText1.setSelection(q_int);
        };
        v.postDelayed(q, 100);
    }

    public void regex(View v)
    {
        Runnable rgx = () ->
        {
            String tmp_s3 = editText1.getText().toString();

            if (tmp_s3.isEmpty())
            {
                // Selection 6 puts the cursor between the two quotes that follow "regex".
                editText1.setText("regex\"\"");
                editText1.setSelection(6);
            }
        };
        v.postDelayed(rgx, 100L);
    }

    public void insertStress(View v)
    {
        Runnable my = () ->
        {
            if (editText2.isFocused())
            {
                int cp = editText2.getSelectionStart();
                // prop is the combining acute accent U+0301. It attaches to the character before
                // the cursor, and the cursor moves past it by one char.
                editText2.setText(editText2.getText().insert(cp, prop));
                editText2.setSelection(cp + 1);
            }
        };
        v.postDelayed(my, 100L);
    }

    public void lexSave(View v)
    {
        // busy stays set until saveEntry runs, so repeated taps queue only one save.
        if (busy) return;

        busy = true;
        Runnable svd = () -> saveEntry();
        v.postDelayed(svd,100L);
    }

    public void lowerCase(View v)
    {
        Runnable lc = () -> editText1.setText(editText1.getText().toString().toLowerCase());
        v.postDelayed(lc, 100L);
    }

    private Runnable red ()
    {
        return () ->
        {
            if (button != null) button.setBackgroundColor(0);
        };
    }

    public void lexSpeak(View v)
    {
        // Speech needs this activity's engine or Main's to be ready. A non-null tts is reported as
        // still waiting.
        if (!ttsReady
            && !Main.ready)
        {
            v.setBackgroundColor(0xFFFFFF00);
            v.postDelayed(() -> v.setBackgroundColor(0), 100L);
            TextNormalizer.showMessage(context,
                                       (tts != null ? 
                                        "Waiting for Google TTS" :
                                        "Google TTS Error"));
            return;
        }

        if (tts != null)
        {
            v.setBackgroundColor(0xFFFF0000);
            // s1 is queued after any speech already playing, and the button stays red until onDone
            // or onError.
            tts.speak(s1 + "", TextToSpeech.QUEUE_ADD, null, "sss");
        }
    }

    public void showKeyboard(View v)
    {
        InputMethodManager imm =
            (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText2.isFocused() ?
                          editText2 :
                          editText1, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_lex, menu);
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item0 = menu.findItem(R.id.item1);
        MenuItem item1 = menu.findItem(R.id.item2);
        MenuItem item2 = menu.findItem(R.id.item3);
        SpannableString ss0 = new SpannableString("UP");
        SpannableString ss1 = new SpannableString("DOWN");
        SpannableString ss2 = new SpannableString("DELETE");
        ss0.setSpan(new ForegroundColorSpan(0xFFFFFF00), 0, ss0.length(), 0);
        ss0.setSpan(new AbsoluteSizeSpan(18, true), 0, ss0.length(), 0);
        ss1.setSpan(new ForegroundColorSpan(0xFFFFFF00), 0, ss1.length(), 0);
        ss1.setSpan(new AbsoluteSizeSpan(18, true), 0, ss1.length(), 0);
        ss2.setSpan(new ForegroundColorSpan(0xFFFF0000), 0, ss2.length(), 0);
        ss2.setSpan(new AbsoluteSizeSpan(18, true), 0, ss2.length(), 0);
        item0.setTitle(ss0);
        item1.setTitle(ss1);
        item2.setTitle(ss2);

        return super.onPrepareOptionsMenu(menu);
    }

    private void loadEntries()
    {
        List<String> list = new ArrayList(0);
        StringBuilder sb = new StringBuilder();

        if (FF.exists()
            && FF.length() > 0)
        {
            try (BufferedReader br = new BufferedReader(new FileReader(FF.toString())))
            {
                String line;

                while ( (line = br.readLine()) != null )
                {
                    String str = line.trim();

                    // A line is kept only if its first '=' follows at least one character and the
                    // line does not end with '='. Other lines are dropped without notice.
                    if (str.indexOf('=') > 0
                        && !str.endsWith("=")) list.add(str);
                }
            }
            catch (Exception e)
            {
                mess(FN + " Error", e + "");
            }
        }
        else
            TextNormalizer.showMessage(context, FN + " not found");

        if (!list.isEmpty())
        {
            // exit is set to the number of kept lines, and entries gets two extra slots for the
            // frame lines. Example: 3 lines give exit 3 and 5 slots, with the entries at 1..3.
            String str[] = list.toArray(new String[exit = list.size()]);
            entries = new String[exit + 2];
            entries[0] = beginLine;
            entries[exit + 1] = endLine;
            int p0 = 0;
            boolean f = true;

            for (int i = 0; i < exit; i++)
            {
                p0++;
                entries[p0] = str[p0 - 1];

                // Duplicates are found only between adjacent lines, which covers a file written
                // sorted by saveEntries. The whole line of the first duplicate goes to pasteLabel.
                if (p0 > 1)
                {
                    if (entries[p0 - 1].substring(0, entries[p0 - 1].indexOf("="))
                        .equals(entries[p0].substring(0, entries[p0].indexOf("="))))
                    {
                        sb.append(entries[p0 - 1]);
                        sb.append('\n');
                        sb.append(entries[p0]);
                        sb.append('\n');

                        if (f)
                        {
                            pasteLabel = entries[p0 - 1];
                            f = false;
                        }
                    }
                }
            }

            if (sb.length() > 0) mess(" Double Entries ", sb.toString());
            sb.setLength(0);
            textView1.setText(entries[0]);
            textView2.setText(entries[1]);
            textView3.setText(entries[2]);
            s1 = entries[1];
            // idx 1 is the first entry. With no entries, idx is 0 and only the frame lines are
            // shown.
            idx = 1;
        }
        else
        {
            textView1.setText(entries[0]);
            textView3.setText(entries[1]);
            idx = 0;
        }
        setTitle("" + exit);
    }

    private void saveEntry()
    {
        // Saving works like delete: it needs two taps within 2000 ms, and the first tap only asks.
        if (2000 > System.currentTimeMillis() - lastTime)
        {
            lastTime = 0L;

            if (s2.trim().isEmpty()
                || s3.trim().isEmpty())
            {
                busy = false;
                return;
            }
            clipboard.setPrimaryClip(ClipData.newPlainText("lbl", s2.trim()));
            StringBuilder sb = new StringBuilder();
            // pLabel is used by Paste only together with a non-empty pasteLabel.
            pLabel = s3;
            // Collapse spaces in quoted entries, drop them otherwise
            if (s4.contains("\"")) s4 = s4.replaceAll("[ ]+", " ");
            else s4 = s4.replace(" ", "");
            // The new entry takes endLine's slot, so after sorting beginLine stays at 0 and the
            // exit + 1 entries fill 1..exit+1. Example with exit 2: [begin, a=1, c=3, end] becomes
            // [begin, a=1, c=3, b=2], sorts to [begin, a=1, b=2, c=3], and indices 1..3 are
            // written.
            entries[exit + 1] = s4;
            Arrays.sort(entries);
            for (int i = 1; i <= exit + 1; i++)
            {
                sb.append(entries[i]);
                sb.append('\n');
            }
            saveEntries(sb);
            resetEntryFields();
        }
        else
        {
            lastTime = System.currentTimeMillis(); 

            // The tone is a warning and does not block the save. It sounds when the key matches an
            // existing entry, when the entry has neither quotes nor a stress mark, or when a field
            // is empty. Empty fields are still refused on the second tap.
            if (clash
                || (!s4.contains("\"") && !s4.contains(prop))
                || s2.trim().isEmpty() 
                || s3.trim().isEmpty())
                toneGen.startTone(ToneGenerator.TONE_DTMF_0, 150);
            showStatus(areSure);
        }
        busy = false;
    }

    private void saveEntries(StringBuilder sb)
    {
        StringBuilder err = new StringBuilder();

        // Nothing is written for an empty builder. The caller's builder is cleared after a
        // successful write.
        if (sb.length() > 0) try
        {
            FileOutputStream out = new FileOutputStream(FF);
            out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
            err.append(beginLine);
            err.append('\n');
            err.append(sb);
            err.append(endLine);
            sb.setLength(0);
            // The written text is framed by beginLine and endLine and split back into entries, so
            // entries again has the entry count plus two slots. sb ends with '\n', so endLine
            // follows the last entry directly.
            entries = err.toString().split("\n");
            err.setLength(0);
            exit = entries.length - 2;
            boolean f = true;

            // The written list is sorted, so entries with the same key are neighbours, and
            // comparing each entry with the one before it finds every duplicate key.
            for (int i = 2; i <= exit; i++)
            {
                if (entries[i - 1].substring(0, entries[i - 1].indexOf("="))
                    .equals(entries[i].substring(0, entries[i].indexOf("="))))
                {
                    err.append(entries[i - 1]);
                    err.append('\n');
                    err.append(entries[i]);
                    err.append('\n');

                    if (f)
                    {
                        // Only the key of the first duplicate is kept here, so Paste refills just
                        // the key field.
                        pasteLabel = entries[i - 1].substring(0,
                                                              entries[i - 1].indexOf("="));
                        f = false;
                    }
                }
            }

            if (err.length() > 0)
                mess(" Double Entries ",
                     err.toString());
            else showStatus("    Ok!");
            err.setLength(0);
        }
        catch (Exception e)
        {
            mess("Write Error", e + "");
        }
    }

    private void resetEntryFields()
    {
        editText1.setText("");
        editText2.setText("");
        s4 = s3 = s2 = "";

        // After a save or delete, the view returns to the first entry.
        s1 = entries[1];
        idx = 1;
        matchFnd = false;
        clash = false;
        textView1.setTextColor(0xFF009999);
        textView2.setTextColor(0xFF55FF00);
        textView3.setTextColor(0xFF009999);
        textView1.setText(entries[idx - 1]);
        textView2.setText(entries[idx]);
        textView3.setText(entries[idx + 1]);
        editText1.requestFocus();
    }

    private void switchNet()
    {
        if (editText1.isFocused())
        {
            editText1.clearFocus();
            editText2.requestFocus();
            // The cursor in the value field takes the key field's position, clamped to the value's
            // length.
            editText2.setSelection(Math.min(editText1.getSelectionStart(),
                                            editText2.length()));
        }
        else
        {
            editText2.clearFocus();
            editText1.requestFocus();
        }
    }

    private void setVoice()
    {
        if (tts != null)
        {
            String lang, cntry;

            // Main.locale takes precedence over the system locale.
            if (Main.locale != null)
            {
                lang = Main.locale.getISO3Language().toLowerCase();
                cntry = Main.locale.getISO3Country().toUpperCase();
                tts.setLanguage(Main.locale);
            }
            else
            {
                lang = loc.getISO3Language().toLowerCase();
                cntry = loc.getISO3Country().toUpperCase();
                tts.setLanguage(loc);
            }

            // Voice names are stored under keys such as "rus-RUS" and "rus-RUS-Network". The
            // second is used when network speech is on.
            String alpha2AlphaOne = lang + "-" + cntry;
            String alpha2AlphaTwo = alpha2AlphaOne + "-Network";
            String preStr = prefs.getString(alpha2AlphaOne, "");
            String postStr = prefs.getString(alpha2AlphaTwo, "");

            if (Main.voices != null)
            {
                Voice vc = TextNormalizer.findVoice(net ? postStr : preStr);
                if (vc != null) tts.setVoice(vc);
            }

            // Completion and errors both reset the Speak button on the UI thread, since these
            // callbacks come from the engine's thread.
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener()
            {
                @Override
                public void onStart(String utteranceId)
                {
                }

                @Override
                public void onDone(String utteranceId)
                {
                    runOnUiThread(red());
                }

                @Override
                public void onError(String utteranceId)
                {
                    runOnUiThread(red());
                }

                @Override
                public void onError(String utteranceId, int errorCode)
                {
                    runOnUiThread(red());
                }
            });
        }
    }

    private void showStatus(String msg)
    {
        SpannableString ss = new SpannableString(msg);
        ss.setSpan(new StyleSpan(Typeface.ITALIC),
                   0, ss.length(), 0);
        ss.setSpan(new AbsoluteSizeSpan(18, true),
                   0, ss.length(), 0);
        ss.setSpan(new ForegroundColorSpan(msg.equals(areSure) ?
                                           0xFFFF00FF :
                                           0xFF00FF00),
                   0, ss.length(), 0);
        setTitle(ss);

        // The status stays in the title for 2.5 s, then the entry count returns. Each call uses
        // its own Timer, which cancels itself after firing.
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask()
        {
            private void reset()
            {
                setTitle("" + exit);
            }

            @Override
            public void run()
            {
                runOnUiThread(() -> reset());
                timer.cancel();
            }
        };
        timer.schedule(timerTask, 2500L);
    }

    @Override
    protected void onDestroy()
    {
        toneGen.release();
        // Main's engine stays Main's; only the one made here is shut down.
        if (tts != Main.tts) tts.shutdown();
        super.onDestroy();
    }

    private void init(int status)
    {
        if (status == TextToSpeech.SUCCESS)
        {
            // The voice list goes to Main.voices first, because setVoice applies a stored voice
            // only when that list is set.
            Main.voices = tts.getVoices();
            setVoice();
            ttsReady = true;
        }
        else TextNormalizer.showMessage(context,
                                        "Google TTS Error");
    }
}
