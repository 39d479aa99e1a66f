/*
 * Lets the user browse and edit a lexicon of key=value lines kept in the app's files directory as
 * TTS.lexx or NET.lexx, and hear entries through a TextToSpeech engine. loadEntries reads the file
 * into entries, framed by beginLine at index 0 and endLine at the last index, and idx picks the
 * entry shown in the middle of three text views, with its neighbours above and below. Typing a key
 * in editText1 searches the array and mirrors the key into editText2, whose watcher builds
 * newEntry. Save and DELETE need a second tap within two seconds; they then rebuild the text, sort
 * it, rewrite the file through saveEntries and reload entries from what was written. A three-page
 * ViewPager puts the editor between read-only pages of recent inputs and outputs, and most button
 * handlers post their work to run 100 ms later.
 */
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
import android.media.AudioManager;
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
    private File lexiconFile;
    private String lexiconName;
    private String beginLine;
    private String endLine;
    private ViewPager pager;
    private Menu menu;
    private Button speakButton;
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
    /**
     * Slot 0 is beginLine and slot entryCount + 1 is endLine, with the entries at 1..entryCount in
     * between; the array is sorted on every save or delete.
     */
    private String[] entries;
    /**
     * Time of the first Save tap; a second tap within 2000 ms performs the write.
     */
    private long lastTime;
    /**
     * Time of the first DELETE tap; a second tap within 2000 ms performs the removal.
     */
    private long lastDeleteTime;
    /**
     * Set by a key search: idx then points at the entry just before the typed key rather than at a
     * centred entry, and forward, backward and delete adjust for that.
     */
    private boolean matchFnd;
    /**
     * Set when a neighbour shown by the key search has exactly the typed key; the first Save tap
     * then beeps.
     */
    private boolean clash;
    // Guards against running a save or delete twice at once
    private boolean busy;
    /**
     * True once the engine created in onCreate reports success; Main's engine is checked through
     * Main.ready instead.
     */
    private boolean ttsReady;

    /**
     * Text that Speak voices: either the centred entry or the entry being typed.
     */
    private String shownEntry = "=";
    private String keyText = "";
    private String valueText = "";

    /**
     * Entry built from the two fields as key=value, rebuilt on every change of the value field.
     */
    private String newEntry = "";
    private final String areSure = "Are you sure?";
    private final String stressMark  = "\u0301";

    private String helpText = "";
    /**
     * Filled by a delete or by duplicate detection; the next Paste uses these before the
     * clipboard.
     */
    private String pasteLabel = "";
    private String pasteValue = "";

    /**
     * Network mode flag; it picks NET.lexx (unless b_TTSLexForNet is set) and the network voice in
     * setVoice.
     */
    private boolean net;
    private boolean helpShown = true;
    /**
     * Number of real entries, excluding the two frame lines; it is also shown as the title on the
     * editor page.
     */
    private int entryCount;
    /**
     * Index of the centred entry; it is 0 only when the lexicon is empty.
     */
    private int idx;
    /**
     * Current pager page: 0 inputs, 1 editor, 2 outputs.
     */
    private int pg = 1;

    private SharedPreferences prefs;

    private void showAlert(String title, String message)
    {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(true).show();
    }

    private void delete()
    {
        // A second tap within 2000 ms confirms the deletion; the first tap only marks the entry in
        // red and asks. lastDeleteTime is zeroed so that a further tap starts over.
        if (2000 > System.currentTimeMillis() - lastDeleteTime)
        {
            lastDeleteTime = 0L;

            // Three slots means one entry plus the two frame lines, so removing it resets the view
            // to the bare frame and deletes the file instead of writing an empty one.
            if (entries.length == 3)
            {
                editText1.setText("");
                editText2.setText("");
                entries = new String[] {beginLine, endLine};

                shownEntry = newEntry = valueText = keyText = "";
                idx = 0;
                entryCount = idx;
                matchFnd = false;
                clash = false;
                textView1.setTextColor(0xFF009999);
                textView2.setTextColor(0xFF55FF00);
                textView3.setTextColor(0xFF009999);
                textView1.setText(entries[0]);
                textView3.setText(entries[1]);

                editText1.requestFocus();

                if (lexiconFile.delete()) TextNormalizer.showMessage(context,
                                                            lexiconName + " has been deleted");

                busy = false;
                return;
            }

            // The removed entry's key and value go to pasteLabel and pasteValue so Paste can
            // restore them. Its slot becomes a single space, which sorts before beginLine because
            // beginLine starts with a space and is longer. After sorting, index 0 is the space and
            // 1 is beginLine, and the loop writes indices 2..entryCount. Example: [begin, a=1,
            // b=2, end] with b=2 removed sorts to [" ", begin, a=1, end], and only a=1 is written.
            StringBuilder sb = new StringBuilder();
            String keyValue[] = entries[idx].split("=");
            pasteLabel = keyValue[0];
            pasteValue = keyValue[1];
            entries[idx] = " ";
            --idx;
            Arrays.sort(entries);
            for (int i = 2; i <= entryCount; i++)
            {
                sb.append(entries[i]);
                sb.append('\n');
            }
            saveEntries(sb);
            resetEntryFields();
        }

        else
        {
            // After a search, the candidate is the entry below the typed key, so idx steps on to
            // it. When idx is already the last entry there is no such entry: it beeps, recentres
            // there and skips the timestamp, so the next tap starts over instead of confirming.
            if (matchFnd)
            {
                matchFnd = false;

                if (idx >= entryCount)
                {
                    toneGen.startTone(ToneGenerator.TONE_DTMF_0, 150);

                    textView1.setText(entries[idx - 1]);
                    textView2.setText(entries[idx]);
                    textView3.setText(entries[idx + 1]);
                    shownEntry = entries[idx];
                    busy = false;
                    return;
                }

                idx++;
            }

            // First tap: record the time, show the candidate centred in red and put the
            // confirmation prompt in the title.
            lastDeleteTime = System.currentTimeMillis();
            textView1.setText(entries[idx - 1]);
            textView2.setText(entries[idx]);
            textView3.setText(entries[idx + 1]);
            shownEntry = entries[idx];
            textView2.setTextColor(0xFFFF3333);
            showStatus(areSure);
        }
        // Clearing busy lets DELETE and Save accept the next tap.
        busy = false;
    }

    private void forward()
    {
        // After a search idx is the entry before the typed key, so the plain increment below lands
        // on the entry after it.
        if (matchFnd) matchFnd = false;
        busy = false;
        textView2.setTextColor(0xFF55FF00);
        textView3.setTextColor(0xFF009999);

        // idx < entryCount keeps idx + 1 within endLine's slot.
        if (idx < entryCount)
        {
            ++idx;
            textView1.setText(entries[idx - 1]);
            textView2.setText(entries[idx]);
            textView3.setText(entries[idx + 1]);
            shownEntry = entries[idx];
        }
        else toneGen.startTone(ToneGenerator.TONE_DTMF_0, 150);
    }

    /**
     * Injects a backspace key press into the focused view. Instrumentation's synchronous key
     * injection refuses to run on the main thread, which is why Del calls this from a new Thread.
     */
    private static void backSpace()
    {
        new Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_DEL);
    }

    /**
     * Injects a forward-delete key press; like backSpace, it is run from a new Thread by the Del
     * long-click.
     */
    private static void deleteRight()
    {
        new Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_FORWARD_DEL);
    }

    /**
     * Beeps instead of moving when the focused field's cursor is already at its start; otherwise
     * it injects a left-arrow key press. Left runs it on a worker thread because of the injection.
     */
    private void left()
    {
        if ((editText1.isFocused() && editText1.getSelectionStart() == 0)
            || (editText2.isFocused() && editText2.getSelectionStart() == 0))

            toneGen.startTone(ToneGenerator.TONE_DTMF_0, 150);

        else new Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_DPAD_LEFT);
    }

    /**
     * Beeps when the focused field's cursor is already at its end; otherwise it injects a
     * right-arrow key press from the worker thread started by Right.
     */
    private void right()
    {
        if ((editText1.isFocused()
             && editText1.getSelectionStart() == editText1.getText().length())
            || (editText2.isFocused()
                && editText2.getSelectionStart() == editText2.getText().length()))

            toneGen.startTone(ToneGenerator.TONE_DTMF_0, 150);

        else new Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_DPAD_RIGHT);
    }

    /**
     * After a search idx is the entry before the typed key. The increment here and the decrement
     * below cancel, so that entry itself becomes centred. Index 1 is the first entry, so nothing
     * moves below it and the call beeps instead.
     */
    private void backward()
    {
        if (matchFnd)
        {
            idx++;
            matchFnd = false;
        }

        busy = false;
        textView2.setTextColor(0xFF55FF00);
        textView3.setTextColor(0xFF009999);

        if (idx > 1)
        {
            --idx;
            textView1.setText(entries[idx - 1]);
            textView2.setText(entries[idx]);
            textView3.setText(entries[idx + 1]);
            shownEntry = entries[idx];
        }
        else toneGen.startTone(ToneGenerator.TONE_DTMF_0, 150);
    }

    /**
     * Back from either history page returns to the editor page; only on the editor does it leave
     * the activity.
     */
    @Override
    public void onBackPressed()
    {
        if (pg != 1) pager.setCurrentItem(1);
        else super.onBackPressed();
    }

    /**
     * Prefers the key and value saved by a delete, or the duplicate recorded when the file was
     * loaded or saved, and clears each once used so the next Paste falls back to the clipboard.
     * The clipboard path strips stress marks and fills only the key field.
     */
    private void paste()
    {
        editText1.requestFocus();

        if (!pasteLabel.isEmpty())
        {
            editText1.setText(pasteLabel);
            editText1.setSelection(pasteLabel.length());
            pasteLabel = "";

            // Setting editText1 ran its watcher, which copied the key into editText2, so the
            // stored value has to be written after it.
            if (!pasteValue.isEmpty())
            {
                editText1.clearFocus();
                editText2.requestFocus();
                editText2.setText(pasteValue);
                editText2.setSelection(pasteValue.length());
                pasteValue = "";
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
                    str = str.replace(stressMark, "");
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

        // This is the file name of the app's default shared preferences, so the network and
        // lexicon flags are read from the same store as the rest of the app.
        prefs = getSharedPreferences(getPackageName() + "_preferences",
                                     MODE_PRIVATE);
        boolean ttsLexForNet = prefs.getBoolean("b_TTSLexForNet", false);
        net = prefs.getBoolean("b_Network",false);
        // NET.lexx is chosen only when network mode is on and b_TTSLexForNet is off; every other
        // combination uses TTS.lexx.
        lexiconName = (net && !ttsLexForNet) ? "NET.lexx" : "TTS.lexx";
        beginLine = " ★ Beginning of " + lexiconName + " ★";
        endLine = "★ End of " + lexiconName + " ★";
        lexiconFile = new File(getFilesDir(), lexiconName);

        // Main's engine is reused when it is ready, and setVoice configures it now. Otherwise a
        // new engine bound to the Google TTS package is created, and init configures it once it
        // reports its status.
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

        // Locks the orientation the activity started in, so rotating the device does not recreate
        // it and lose the edit state.
        int orientation = getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        toneGen = new ToneGenerator(AudioManager.STREAM_DTMF, 75);

        // Without a stored b_tv the help text is shown.
        if (prefs.contains("b_tv")) helpShown = prefs.getBoolean("b_tv", true);

        int sdkInt = Build.VERSION.SDK_INT;
        // The system configuration is read rather than the app's; loc also serves as the speech
        // locale fallback in setVoice.
        Configuration config = Resources.getSystem().getConfiguration();

        if (sdkInt >= Build.VERSION_CODES.N) loc = config.getLocales().get(0);
        else loc = config.locale;

        // The Russian help text is used only when the system language's three-letter code contains
        // "rus".
        String systemLanguage = loc.getISO3Language().toLowerCase();

        if (systemLanguage.contains("rus"))
            helpText = "• <font color='#ffff00'>UP, DOWN</font> — перемещение по словарю"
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
            helpText = "• <font color='#ffff00'>UP, DOWN</font> — moving through the dictionary"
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

        // Until loadEntries runs, entries holds only the two frame lines, with idx and entryCount
        // at 0.
        entries = new String[] {beginLine, endLine};
        List<View> pages = new ArrayList<>();

        // Page 0 lists recent inputs. Selecting text and tapping any item of the selection menu
        // copies the selection, without stress marks, into the key field and the clipboard, then
        // jumps to the editor.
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
                // Select all is dropped from the selection menu; onPrepareActionMode returning
                // false reports that the menu needs no update.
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
                // Every action item, copy included, gets this same handling, and returning true
                // marks the item as handled.
                Runnable last = () ->
                {
                    CharSequence text =
                        pg1.getText().subSequence(pg1.getSelectionStart(),
                                                  pg1.getSelectionEnd());
                    pager.setCurrentItem(1);
                    String str = text.toString().replace(stressMark, "");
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
        speakButton = page2.findViewById(R.id.btn_Speak);
        editText1 = page2.findViewById(R.id.edittext1);
        editText2 = page2.findViewById(R.id.edittext2);
        textView1 = page2.findViewById(R.id.textview1);
        textView2 = page2.findViewById(R.id.textview2);
        textView3 = page2.findViewById(R.id.textview3);
        LinearLayout ll = page2.findViewById(R.id.ll_keys);
        // The key row and the help text take turns: ll is visible only while help is hidden.
        ll.setVisibility(helpShown ? View.GONE : View.VISIBLE);

        Button btn_Save = page2.findViewById(R.id.btn_Save);
        ImageButton btn_Left = page2.findViewById(R.id.btn_Left); 
        ImageButton btn_Right = page2.findViewById(R.id.btn_Right); 
        ImageButton btn_Del = page2.findViewById(R.id.btn_Del);

        // A long press on Save refreshes both history pages and opens the output page.
        btn_Save.setOnLongClickListener(v ->
        {
            pg1.setText(TextNormalizer.joinLines(TextNormalizer.recentInputs));
            pg2.setText(TextNormalizer.joinLines(TextNormalizer.recentOutputs));
            pager.setCurrentItem(2);
            return true;
        });

        // A long press moves the focused field's cursor to its start.
        btn_Left.setOnLongClickListener(v ->
        {
            if (editText1.isFocused()) editText1.setSelection(0);
            if (editText2.isFocused()) editText2.setSelection(0);
            return true;
        });

        // A long press moves the focused field's cursor to its end.
        btn_Right.setOnLongClickListener(v ->
        {
            if (editText1.isFocused()) editText1.setSelection(editText1.getText().length());
            if (editText2.isFocused()) editText2.setSelection(editText2.getText().length());
            return true;
        });

        // A long press on Del deletes the character right of the cursor, using a worker thread
        // because the key is injected.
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
                    keyText = e.toString();

                    // A key containing "regex" leaves the value field alone, only seeding it with
                    // an empty pair of quotes. Any other key is copied into the value field, whose
                    // watcher then rebuilds newEntry.
                    if (keyText.contains("regex"))
                    {
                        if (editText2.getText().toString().isEmpty()) editText2.setText("\"\"");
                    }
                    else editText2.setText(keyText);

                    // Editing the key clears busy and undoes the red delete marking on the centre
                    // view.
                    busy = false;
                    textView2.setTextColor(0xFF55FF00);

                    if (!keyText.equals(""))
                    {
                        if (entryCount > 0)
                        {
                            // For each prefix of the key, fnd counts the entries scanned; the
                            // first entry sorting after the prefix sets pos to the index before it
                            // and restarts fnd, and fnd > 0 keeps pos from going below 0. Example:
                            // with [begin, apple=x, banana=y, end] and the key "ba", both "b" and
                            // "ba" stop at banana=y after two entries, so pos is 1: apple=x is
                            // shown above and banana=y below.
                            int pos = 0;
                            int fnd = 0;

                            // Find the entry that precedes each prefix of the input
                            for (int l = 1; l <= keyText.length(); l++)
                            {
                                String s = keyText.substring(0, l);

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
                            // idx now marks the entry before the typed key, and matchFnd tells
                            // forward, backward and delete to read it that way.
                            idx = pos;
                            matchFnd = true;

                            // A neighbour whose text before its first = equals the typed key is
                            // tinted red and sets clash. The lower neighbour is checked last, so
                            // clash ends up holding the result of that check.
                            if (s.contains(keyText + "=")
                                && s.indexOf("=") == keyText.length())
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

                            if (s.contains(keyText + "=")
                                && s.indexOf("=") == keyText.length())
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
                        // With the key cleared, the view recentres on idx, or shows only the frame
                        // lines when idx is 0.
                        if (idx > 0)
                        {
                            textView1.setText(entries[idx - 1]);
                            textView2.setText(entries[idx]);
                            textView3.setText(entries[idx + 1]);
                            shownEntry = entries[idx];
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

                    valueText = e.toString();
                    // Both sides are trimmed, and an entry without a double quote is lowercased
                    // whole, so quoted entries keep their case. Example: the key "Hello" and the
                    // value " World " give "hello=world".
                    newEntry = keyText.trim() + "=" + valueText.trim();
                    if (!newEntry.contains("\"")) newEntry = newEntry.toLowerCase();
                    shownEntry = newEntry;
                    textView2.setText(newEntry);
                }
            }
        });

        tv = page2.findViewById(R.id.tv);
        View tvTop = page2.findViewById(R.id.tv_Top);
        View tvBottom = page2.findViewById(R.id.tv_Bottom);
        tvTop.setVisibility(helpShown ? View.VISIBLE : View.GONE);
        tvBottom.setVisibility(helpShown ? View.VISIBLE : View.GONE);
        // Help is rendered from HTML, with the legacy mode flag on API 24 and up and the
        // one-argument call below that.
        tv.setText(helpShown ? (sdkInt >= Build.VERSION_CODES.N ? Html.fromHtml(helpText, Html.FROM_HTML_MODE_LEGACY)
                       : Html.fromHtml(helpText)) : "");

        // A long press on the help text toggles it, stores the choice under b_tv, and swaps the
        // help with the key row.
        tv.setOnLongClickListener(v -> {helpShown = !helpShown; prefs.edit().putBoolean("b_tv", helpShown).apply();
                                        tv.setText(helpShown ? (sdkInt >= Build.VERSION_CODES.N ? Html.fromHtml(helpText, Html.FROM_HTML_MODE_LEGACY)
                                                                       : Html.fromHtml(helpText)) : "");
                                        ll.setVisibility(helpShown ? View.GONE : View.VISIBLE);
                                        tvTop.setVisibility(helpShown ? View.VISIBLE : View.GONE);
                                        tvBottom.setVisibility(helpShown ? View.VISIBLE : View.GONE);
                                        editText1.requestFocus();
                return true;});

        pages.add(page2);

        // Page 2 mirrors page 0 for the recent outputs list, with the same selection handling.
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
                    str = str.replace(stressMark, "");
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
        // Pages 0, 1 and 2 are inputs, editor and outputs, and the pager opens on the editor.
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

            // Menu group 0 and the entry-count title belong to the editor only. On a history page
            // the title names the page and the text is scrolled to its bottom one pixel per step,
            // so the latest lines show. The page number is kept in pg for onBackPressed.
            @Override
            public void onPageSelected(int p)
            {
                if (p == 1)
                {
                    menu.setGroupVisible(0, true);
                    setTitle("" + entryCount);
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

        // loadEntries runs only after the pager views exist, because it writes into the three text
        // views.
        loadEntries();

        editText1.requestFocus();

        // Text shared into the activity becomes the key and is also put on the clipboard.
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
        new Handler(Looper.getMainLooper()).postDelayed(() -> forward(), 100L);
    }

    public void Right(View v)
    {
        new Thread(() -> right()).start();
    }

    /**
     * Switches focus between the key and value fields after 100 ms.
     */
    public void UpDown(View v)
    {
        new Handler(Looper.getMainLooper()).postDelayed(() -> switchNet(), 100L);
    }

    public void UP(MenuItem mi)
    {
        new Handler(Looper.getMainLooper()).postDelayed(() -> backward(), 100L);
    }

    /**
     * Fewer than three slots means only the frame lines remain, so there is nothing to delete.
     * busy blocks a second DELETE or a Save while one is pending; delete and saveEntry clear it.
     */
    public void DELETE(MenuItem mi)
    {
        if (entries.length < 3)
        {
            toneGen.startTone(ToneGenerator.TONE_DTMF_0, 150);
            return;
        }

        if (busy) return;

        busy = true;

        new Handler(Looper.getMainLooper()).postDelayed(() -> delete(), 100L);
    }

    public void Del(View v)
    {
        new Thread(() -> backSpace()).start();
    }

    public void Left(View v)
    {
        new Thread(() -> left()).start();
    }

    public void Paste(View v)
    {
        v.postDelayed(() -> paste(), 100L);
    }

    /**
     * Toggles quotes around the key; regex keys are left alone. Example: "abc" becomes "\" abc \""
     * with the cursor at 2, just before a; a quoted key loses all its quotes, is trimmed, and gets
     * the cursor at its end.
     */
    public void Quotes(View v)
    {
        Runnable q =  () ->
        {
            String key, newKey;
            key = editText1.getText().toString().trim();
            if (key.contains("regex")) return;
            boolean quoted;

            if ((quoted = key.contains("\"")))
                newKey = key.replace("\"", "").trim();

            else newKey = "\" " + key + " \"";

            editText1.setText(newKey);
            editText1.setSelection(quoted ? newKey.length() : 2);
        };
        v.postDelayed(q, 100);
    }

    /**
     * Only an empty key is replaced; cursor 6 falls between the two quotes of regex"", ready for
     * the pattern.
     */
    public void regex(View v)
    {
        Runnable rgx = () ->
        {
            String tmp_s3 = editText1.getText().toString();

            if (tmp_s3.isEmpty())
            {
                editText1.setText("regex\"\"");
                editText1.setSelection(6);
            }
        };
        v.postDelayed(rgx, 100L);
    }

    /**
     * Acts only while the value field has focus, inserting the mark at the cursor.
     */
    public void insertStress(View v)
    {
        Runnable my = () ->
        {
            if (editText2.isFocused())
            {
                int cp = editText2.getSelectionStart();
                // stressMark is the combining acute accent U+0301. It attaches to the character
                // before the cursor, and the cursor moves past it by one char.
                editText2.setText(editText2.getText().insert(cp, stressMark));
                editText2.setSelection(cp + 1);
            }
        };
        v.postDelayed(my, 100L);
    }

    /**
     * Shares busy with DELETE, so a save cannot be queued while a delete is pending, or the other
     * way round.
     */
    public void lexSave(View v)
    {
        if (busy) return;

        busy = true;
        v.postDelayed(() -> saveEntry(),100L);
    }

    /**
     * Lowercases the key field; its watcher then mirrors the result into the value field unless
     * the key contains "regex".
     */
    public void lowerCase(View v)
    {
        v.postDelayed(() -> editText1.setText(editText1.getText().toString().toLowerCase()), 100L);
    }

    /**
     * Builds the task that clears the speak button's red background; the TTS progress callbacks
     * run it on the UI thread.
     */
    private Runnable resetSpeakButton()
    {
        return () ->
        {
            if (speakButton != null) speakButton.setBackgroundColor(0);
        };
    }

    /**
     * Speech needs either this activity's own engine initialised or Main's engine ready. Otherwise
     * the button flashes yellow for 100 ms and a toast says whether an engine object exists but is
     * still starting, or none was created.
     */
    public void lexSpeak(View v)
    {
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
            // shownEntry is queued after any speech already playing, and the button stays red until
            // onDone or onError.
            tts.speak(shownEntry + "", TextToSpeech.QUEUE_ADD, null, "sss");
        }
    }

    /**
     * Shows the soft keyboard for the value field if it has focus, otherwise for the key field.
     */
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

    /**
     * Restyles the three item titles each time the menu is prepared: yellow UP and DOWN, red
     * DELETE, all at 18 dp.
     */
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

    /**
     * Fills entries from the lexicon file, or leaves the bare frame when the file is missing,
     * empty or has no usable lines. Lines keep their file order, so duplicate detection compares
     * neighbours only.
     */
    private void loadEntries()
    {
        List<String> list = new ArrayList<>();
        StringBuilder sb = new StringBuilder();

        if (lexiconFile.exists()
            && lexiconFile.length() > 0)
        {
            try (BufferedReader br = new BufferedReader(new FileReader(lexiconFile.toString())))
            {
                String line;

                while ( (line = br.readLine()) != null )
                {
                    String str = line.trim();

                    // A line is kept only if its key and value are both non-empty: "a=b" stays,
                    // while "=b" and "a=" are dropped.
                    if (str.indexOf('=') > 0
                        && !str.endsWith("=")) list.add(str);
                }
            }
            catch (Exception e)
            {
                // A read error is shown in a dialog; lines read before the error remain in list
                // and are still used.
                showAlert(lexiconName + " Error", e + "");
            }
        }
        else
            TextNormalizer.showMessage(context, lexiconName + " not found");

        if (!list.isEmpty())
        {
            // entryCount is set to the number of kept lines, and entries gets two extra slots for
            // the frame lines. Example: 3 lines give entryCount 3 and 5 slots, with the entries at
            // 1..3.
            String str[] = list.toArray(new String[entryCount = list.size()]);
            entries = new String[entryCount + 2];
            entries[0] = beginLine;
            entries[entryCount + 1] = endLine;
            int p0 = 0;
            boolean f = true;

            for (int i = 0; i < entryCount; i++)
            {
                p0++;
                entries[p0] = str[p0 - 1];

                if (p0 > 1)
                {
                    // Neighbours with equal keys are collected for the Double Entries dialog, and
                    // the first such line, whole, goes into pasteLabel so Paste can bring it up.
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

            if (sb.length() > 0) showAlert(" Double Entries ", sb.toString());
            sb.setLength(0);
            // The first entry is centred at idx 1; with a single entry, textView3 shows endLine at
            // index 2.
            textView1.setText(entries[0]);
            textView2.setText(entries[1]);
            textView3.setText(entries[2]);
            shownEntry = entries[1];
            idx = 1;
        }
        else
        {
            // Empty lexicon: only the frame lines are shown, idx is 0 and entryCount stays at its
            // initial 0.
            textView1.setText(entries[0]);
            textView3.setText(entries[1]);
            idx = 0;
        }
        setTitle("" + entryCount);
    }

    /**
     * Save needs two taps within 2000 ms. The first tap stamps lastTime and beeps as a warning on
     * a key clash, on an entry with neither a double quote nor a stress mark, or on a blank key or
     * value, then asks for confirmation. The second tap saves anyway unless the key or value is
     * blank.
     */
    private void saveEntry()
    {
        if (2000 > System.currentTimeMillis() - lastTime)
        {
            lastTime = 0L;

            if (keyText.trim().isEmpty()
                || valueText.trim().isEmpty())
            {
                busy = false;
                return;
            }
            // The saved key goes to the clipboard.
            clipboard.setPrimaryClip(ClipData.newPlainText("lbl", keyText.trim()));
            StringBuilder sb = new StringBuilder();
            // pasteValue is used by Paste only together with a non-empty pasteLabel.
            pasteValue = valueText;
            // Collapse spaces in quoted entries, drop them otherwise
            if (newEntry.contains("\"")) newEntry = newEntry.replaceAll("[ ]+", " ");
            else newEntry = newEntry.replace(" ", "");
            // The new entry takes endLine's slot, so after sorting beginLine stays at 0 and the
            // entryCount + 1 entries fill 1..entryCount+1. Example with entryCount 2: [begin, a=1,
            // c=3, end] becomes [begin, a=1, c=3, b=2], sorts to [begin, a=1, b=2, c=3], and
            // indices 1..3 are written.
            entries[entryCount + 1] = newEntry;
            Arrays.sort(entries);
            for (int i = 1; i <= entryCount + 1; i++)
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

            if (clash
                || (!newEntry.contains("\"") && !newEntry.contains(stressMark))
                || keyText.trim().isEmpty() 
                || valueText.trim().isEmpty())
                toneGen.startTone(ToneGenerator.TONE_DTMF_0, 150);
            showStatus(areSure);
        }
        busy = false;
    }

    /**
     * Writes sb to the lexicon file as UTF-8, replacing its contents, then rebuilds entries from
     * the same text framed by beginLine and endLine, so the array matches what was just written.
     * sb ends with a newline, so split leaves endLine as the last element. Example: "a=1\nb=2\n"
     * gives [begin, a=1, b=2, end] and entryCount 2. An empty sb writes and changes nothing.
     */
    private void saveEntries(StringBuilder sb)
    {
        StringBuilder err = new StringBuilder();

        if (sb.length() > 0) try
        {
            FileOutputStream out = new FileOutputStream(lexiconFile);
            out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
            err.append(beginLine);
            err.append('\n');
            err.append(sb);
            err.append(endLine);
            sb.setLength(0);
            entries = err.toString().split("\n");
            err.setLength(0);
            entryCount = entries.length - 2;
            boolean f = true;

            for (int i = 2; i <= entryCount; i++)
            {
                // Adjacent entries with equal keys are listed in the dialog, and the key alone of
                // the first pair goes into pasteLabel; with no duplicates the title shows Ok!
                // instead.
                if (entries[i - 1].substring(0, entries[i - 1].indexOf("="))
                    .equals(entries[i].substring(0, entries[i].indexOf("="))))
                {
                    err.append(entries[i - 1]);
                    err.append('\n');
                    err.append(entries[i]);
                    err.append('\n');

                    if (f)
                    {
                        pasteLabel = entries[i - 1].substring(0,
                                                              entries[i - 1].indexOf("="));
                        f = false;
                    }
                }
            }

            if (err.length() > 0)
                showAlert(" Double Entries ",
                     err.toString());
            else showStatus("    Ok!");
            err.setLength(0);
        }
        catch (Exception e)
        {
            showAlert("Write Error", e + "");
        }
    }

    /**
     * Clears both fields, whose watchers then run on empty text, and recentres on the first entry
     * at index 1 after a save or delete, removing any red or clash marking.
     */
    private void resetEntryFields()
    {
        editText1.setText("");
        editText2.setText("");
        newEntry = valueText = keyText = "";

        shownEntry = entries[1];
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

    /**
     * Moves focus between the key and value fields. Going to the value field puts its cursor at
     * the key field's cursor position, clamped to the value's length. Example: cursor 5 in the key
     * and a 3-char value give cursor 3.
     */
    private void switchNet()
    {
        if (editText1.isFocused())
        {
            editText1.clearFocus();
            editText2.requestFocus();
            editText2.setSelection(Math.min(editText1.getSelectionStart(),
                                            editText2.length()));
        }
        else
        {
            editText2.clearFocus();
            editText1.requestFocus();
        }
    }

    /**
     * Sets the language from Main.locale, or else the system locale. Once Main.voices is filled,
     * it looks up the voice name saved under the locale key, made of the ISO3 language and country
     * joined by "-", with "-Network" appended in network mode.
     */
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

            String localeKey = lang + "-" + cntry;
            String networkKey = localeKey + "-Network";
            String voiceLocal = prefs.getString(localeKey, "");
            String voiceNetwork = prefs.getString(networkKey, "");

            if (Main.voices != null)
            {
                Voice voice = TextNormalizer.findVoice(net ? voiceNetwork : voiceLocal);
                if (voice != null) tts.setVoice(voice);
            }

            // Progress callbacks can arrive off the main thread, so the button reset is posted to
            // the UI thread.
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener()
            {
                @Override
                public void onStart(String utteranceId)
                {
                }

                @Override
                public void onDone(String utteranceId)
                {
                    runOnUiThread(resetSpeakButton());
                }

                @Override
                public void onError(String utteranceId)
                {
                    runOnUiThread(resetSpeakButton());
                }

                @Override
                public void onError(String utteranceId, int errorCode)
                {
                    runOnUiThread(resetSpeakButton());
                }
            });
        }
    }

    /**
     * Shows msg in the title, magenta and italic for the confirmation prompt and green otherwise,
     * and after 2500 ms restores the entry count. The timer cancels itself after its single run so
     * its thread ends.
     */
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

        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask()
        {
            private void reset()
            {
                setTitle("" + entryCount);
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

    /**
     * Status callback of the engine created in onCreate. On success it publishes the engine's
     * voices to Main.voices so setVoice can find the saved voice, then marks this engine ready for
     * lexSpeak.
     */
    private void init(int status)
    {
        if (status == TextToSpeech.SUCCESS)
        {
            Main.voices = tts.getVoices();
            setVoice();
            ttsReady = true;
        }
        else TextNormalizer.showMessage(context,
                                        "Google TTS Error");
    }
}
