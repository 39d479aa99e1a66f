/*
 * Settings screen for the speech engine. It lists the installed voices that match the ISO3
 * language and country of Main.locale, in either local or network mode, and saves the picked voice
 * name in shared preferences under a key for that locale and mode. A second screen built by
 * menuSet holds switches that write boolean preferences, and some of them also set static fields
 * on Main. Import and export copy the lexicon file between the app's files directory and a
 * document picked in the system picker, with results routed through onActivityResult by request
 * code. menuDepth lets the back key rebuild the voice list through loadVoices.
 */
package sia.netttsengine.ttslexx;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class Sett extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private SharedPreferences prefs;
    /**
     * Keys are built from the ISO3 codes: a Main.locale of en_US gives localeKey "eng-USA" and
     * networkLocaleKey "eng-USA-Network", so each locale keeps one local and one network choice.
     */
    private String language, country, localeKey, networkLocaleKey, localVoice = "", networkVoice = "";
    /**
     * menuDepth counts the settings screens opened by menuSet, and onBackPressed lowers it.
     * selectedIndex is the list row drawn in green.
     */
    private int menuDepth = 0, selectedIndex = 0;
    /**
     * voiceChosen is false when the saved voice name is not in the current list, so no row is
     * highlighted. ignorePrefEvent suppresses one listener callback.
     */
    private boolean networkMode, showNotifications, iconEnabled, ttsLexForNet, ignorePrefEvent, voiceChosen = true, enableNet = true;
    private ListView voiceList;
    private ArrayAdapter<String> voiceAdapter;
    private ArrayList<String> voices;
    private String policyButtonText, policyBodyText;


    private void showAlert(String title, String message) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(title).setMessage(message).setCancelable(true);
        b.create().show();
    }

    /**
     * Only the preference is written here; the enableNet field and the visibility of the network
     * row change when loadVoices next reads the preference.
     */
    private void onEnableNetToggled(final CompoundButton b, boolean isChecked) {
        prefs.edit().putBoolean("b_EnableNet", isChecked).apply();
    }

    private void onShowToggled(final CompoundButton b, boolean isChecked) {
        showNotifications = isChecked;
        prefs.edit().putBoolean("b_Show", isChecked).apply();
    }

    /**
     * The preference is written before the component change, so it is kept even when
     * setComponentEnabledSetting throws and the exception is swallowed.
     */
    private void onIconToggled(final CompoundButton b, boolean isChecked) {
        iconEnabled = isChecked;
        prefs.edit().putBoolean("b_Icon", iconEnabled).apply();
        try {
            // When the switch is on, the Open launcher component is disabled
            getPackageManager().setComponentEnabledSetting(new ComponentName(this, Open.class), iconEnabled ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        } catch (Exception ignored) {
        }
    }

    /**
     * Main.showDots is static, so other code that reads it sees the change before this activity
     * closes.
     */
    private void onDotToggled(final CompoundButton b, boolean isChecked) {
        Main.showDots = isChecked;
        prefs.edit().putBoolean("b_Dot", isChecked).apply();
    }

    /**
     * The ttsLexForNet field is not updated here; loadVoices reads the preference again when the
     * voice list is rebuilt.
     */
    private void onTtsLexToggled(final CompoundButton b, boolean isChecked) {
        prefs.edit().putBoolean("b_TTSLexForNet", isChecked).apply();
    }

    private void onEeToggled(final CompoundButton b, boolean isChecked) {
        Main.speakEe = isChecked;
        prefs.edit().putBoolean("b_Ee", isChecked).apply();
    }


    /**
     * The pick is saved under networkLocaleKey in network mode and under localeKey otherwise, and
     * the matching in-memory name is updated so a later loadVoices highlights it.
     */
    private void onVoiceClick(AdapterView<?> parent, View v, int position, long id) {
        voiceChosen = true;
        String voiceName = voices.get(position);
        prefs.edit().putString(networkMode ? networkLocaleKey : localeKey, voiceName).apply();
        if (networkMode) networkVoice = voiceName;
        else localVoice = voiceName;

        // Without an engine the choice is only saved. When findVoice returns null the voice is
        // left unchanged, but the sample still plays.
        if (Main.tts != null) {
            Voice voice = TextNormalizer.findVoice(voiceName);
            if (voice != null) Main.tts.setVoice(voice);
            // The sample digits let the user hear the voice just picked.
            Main.tts.speak(" 1 2 3 4 5 ", TextToSpeech.QUEUE_ADD, null, null);
        }
        // The adapter is redrawn so that getView colours the new row green and the old one white.
        selectedIndex = position;
        voiceAdapter.notifyDataSetChanged();
    }

    private void scrollToSelectedVoice() {
        // An offset of 0 puts the row at the top of the list, scrolled over 2000 ms.
        voiceList.smoothScrollToPositionFromTop(selectedIndex, 0, 2000);
    }

    /**
     * Rebuilds the whole voice screen from the preferences and the engine's voice set. It is
     * called from onCreate, btn_Network, the preference listener and onBackPressed when it returns
     * from settings.
     */
    private void loadVoices() {
        int selectedPosition = 0;

        ttsLexForNet = prefs.getBoolean("b_TTSLexForNet", false);
        networkMode = prefs.getBoolean("b_Network", false);
        enableNet = prefs.getBoolean("b_EnableNet", true);
        // Network mode is forced off for display only; b_Network itself is not rewritten.
        if (!enableNet) networkMode = false;

        // Matching names are collected here, and index counts how many were found.
        String[] avoices = new String[10000];

        // Setting the layout again replaces every view, so the buttons, the list and the adapter
        // are created anew on each call.
        setContentView(R.layout.stt);
        Button btn_Lex = findViewById(R.id.btn_Lex);
        Button btn_Local = findViewById(R.id.btn_Local);
        Button btn_Network = findViewById(R.id.btn_Network);
        // The file is called NET.lexx only in network mode with TTS.lexx not shared for network
        // voices; Export and onActivityResult use the same rule.
        btn_Lex.setText(networkMode && !ttsLexForNet ? "NET.lexx" : "TTS.lexx");
        btn_Local.setTextColor(networkMode ? Color.parseColor("#999999") : Color.GREEN);
        btn_Network.setTextColor(networkMode ? Color.GREEN : Color.parseColor("#999999"));
        Button btn_Load = findViewById(R.id.btn_Load);
        LinearLayout ll_Network = findViewById(R.id.ll_Network);
        ll_Network.setVisibility(enableNet ? View.VISIBLE : View.GONE);

        voices = new ArrayList<>();

        int index = 0;

        // The language is set before the voices are read, and Main.voices is refreshed. Without an
        // engine, any previously cached Main.voices is used.
        if (Main.tts != null) {
            Main.tts.setLanguage(Main.locale);
            Main.voices = Main.tts.getVoices();
        }

        if (Main.voices != null) {
            if (networkMode)
                for (Voice tmpVoice : Main.voices) {
                    String name = tmpVoice.getName();
                    Locale locale = tmpVoice.getLocale();
                    // A voice is kept when its name contains "network", it lacks the
                    // "notInstalled" feature, and its locale's ISO3 codes equal language and
                    // country; for en_US that means "eng" and "USA".
                    if (name.contains("network") && !tmpVoice.getFeatures().contains("notInstalled") && locale.getISO3Language().toLowerCase().equals(language) && locale.getISO3Country().toUpperCase().equals(country))
                        avoices[index++] = name;
                }
            else {
                for (Voice tmpVoice : Main.voices) {
                    String name = tmpVoice.getName();
                    Locale locale = tmpVoice.getLocale();
                    // Same filter for local mode, except that the name must contain "local".
                    if (name.contains("local") && !tmpVoice.getFeatures().contains("notInstalled") && locale.getISO3Language().toLowerCase().equals(language) && locale.getISO3Country().toUpperCase().equals(country))
                        avoices[index++] = name;
                }
            }
        }

        // This local array shadows the field; later code reaches the field through this.voices.
        String[] voices = new String[index];

        if (index > 0) {
            System.arraycopy(avoices, 0, voices, 0, index);
            // Sorting by name keeps the list order stable between rebuilds, so the saved name is
            // found by position.
            Arrays.sort(voices);

            int i = 0;
            while (i < index && !voices[i].equals(networkMode ? networkVoice : localVoice)) i++;
            if (i == index) voiceChosen = false;
            else {
                voiceChosen = true;
                selectedPosition = i;
            }

            // The install button shows only when no voice matched; the list is then left without
            // an adapter.
            btn_Load.setVisibility(View.GONE);
            this.voices.addAll(Arrays.asList(voices));

            voiceList = findViewById(R.id.list_voices);
            voiceList.setOnItemClickListener((parent, v, position, id) -> this.onVoiceClick(parent, v, position, id));

            // Each row is coloured at draw time, green only for selectedIndex while voiceChosen
            // holds, so notifyDataSetChanged is enough to move the highlight.
            voiceAdapter = new ArrayAdapter<String>(this, R.layout.spv, R.id.tv, this.voices) {
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    ((TextView) v.findViewById(R.id.tv)).setTextColor(position == selectedIndex && voiceChosen ? Color.GREEN : Color.WHITE);
                    return v;
                }
            };
            voiceList.setAdapter(voiceAdapter);
            // selectedIndex is taken from the search after the adapter is set, and the redraw
            // applies it.
            selectedIndex = selectedPosition;
            voiceAdapter.notifyDataSetChanged();
            // Posting delays the scroll until the list has been laid out.
            voiceList.post(() -> scrollToSelectedVoice());
        } else btn_Load.setVisibility(View.VISIBLE);
    }

    /**
     * Request code 200 routes the picked document to the export branch of onActivityResult; the
     * suggested name follows the current mode.
     */
    public void Export(View v) {
        Intent showFolderIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        showFolderIntent.addCategory(Intent.CATEGORY_OPENABLE);
        showFolderIntent.setType("text/lexx");
        showFolderIntent.putExtra(Intent.EXTRA_TITLE, networkMode && !ttsLexForNet ? "NET.lexx" : "TTS.lexx");
        startActivityForResult(showFolderIntent, 200);
    }

    /**
     * Request code 100 routes the picked document to the import branch.
     */
    public void Import(View v) {
        Intent intentImport = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intentImport.addCategory(Intent.CATEGORY_OPENABLE);
        intentImport.setType("application/octet-stream");
        startActivityForResult(intentImport, 100);
    }

    public void Lex(View v) {
        startActivity(new Intent(this, Lexx.class));
    }

    /**
     * Both the Local and the Network buttons share this handler; the clicked view's id decides the
     * mode.
     */
    public void btn_Network(View v) {
        // Writing b_Network below fires onSharedPreferenceChanged. The flag makes that callback
        // skip its own reload, because loadVoices is called directly here.
        ignorePrefEvent = true;
        networkMode = v.getId() == R.id.btn_Network;
        prefs.edit().putBoolean("b_Network", networkMode).apply();
        selectedIndex = 0;
        loadVoices();
    }

    /**
     * Looks in the package named in the call for the first activity whose name contains the
     * voice-data install suffix, starts it and closes this screen. If the package is absent or
     * anything else fails, nothing happens.
     */
    public void load(View v) {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo("com.google.android.tts", PackageManager.GET_ACTIVITIES);
            for (ActivityInfo ai : pi.activities) {
                String s = ai.name;
                if (s.contains(".local.voicepack.ui.VoiceDataInstallActivity")) {
                    try {
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName("com.google.android.tts", s));
                        startActivity(intent);
                        finish();
                    } catch (Exception ignored) {
                    }
                    break;
                }
            }
        } catch (Exception ignored) {
        }
    }

    public void menuSet(MenuItem item) {
        Switch sw_EnableNet;
        // Russian labels are used only when the locale is Russian/Russia; every other locale gets
        // English.
        boolean ru = localeKey.equals("rus-RUS");
        ActionBar ab = getActionBar();
        if (ab != null) ab.hide();
        setContentView(R.layout.sttm);
        sw_EnableNet = findViewById(R.id.sw_EnableNet);
        sw_EnableNet.setChecked(enableNet);
        sw_EnableNet.setOnCheckedChangeListener((b, b_c) -> onEnableNetToggled(b, b_c));
        sw_EnableNet.setText(ru ? "Онлайн голоса" : "Network voices");
        Switch sw_Show = findViewById(R.id.sw_Show);
        sw_Show.setChecked(showNotifications);
        sw_Show.setOnCheckedChangeListener((b, b_c) -> onShowToggled(b, b_c));
        sw_Show.setText(ru ? "Уведомление" : "Notification");
        Switch sw_Icon = findViewById(R.id.sw_Icon);
        sw_Icon.setChecked(iconEnabled);
        sw_Icon.setOnCheckedChangeListener((b, b_c) -> onIconToggled(b, b_c));
        sw_Icon.setText(ru ? "Иконка\nприложения" : "App's icon");
        Switch sw_Dot = findViewById(R.id.sw_Dot);
        sw_Dot.setChecked(Main.showDots);
        sw_Dot.setOnCheckedChangeListener((b, b_c) -> onDotToggled(b, b_c));
        sw_Dot.setText(ru ? "Удаление точек" : "Delete dots at the end");
        Switch sw_TTSLex = findViewById(R.id.sw_TTSLexForNet);
        sw_TTSLex.setChecked(ttsLexForNet);
        sw_TTSLex.setOnCheckedChangeListener((b, b_c) -> onTtsLexToggled(b, b_c));
        sw_TTSLex.setText(ru ? "TTS.lexx\nдля онлайн голосов" : "TTS.lexx\nfor network voices");
        Switch sw_Ee = findViewById(R.id.sw_Ee);
        View v_Ee = findViewById(R.id.v_Ee);
        sw_Ee.setChecked(Main.speakEe);
        sw_Ee.setOnCheckedChangeListener((b, b_c) -> onEeToggled(b, b_c));
        // The Ee switch and its divider view appear only for the Russian locale.
        sw_Ee.setVisibility(ru ? View.VISIBLE : View.GONE);
        v_Ee.setVisibility(ru ? View.VISIBLE : View.GONE);
        Button btn_pp = findViewById(R.id.btn_pp);
        // The texts are stored in fields because viewPP builds the policy page from them.
        policyButtonText = policyTitle(ru);
        policyBodyText = policyBody(ru);
        btn_pp.setText(policyButtonText);
        // Each call adds one level, which onBackPressed later removes.
        menuDepth += 1;
    }

    static String policyTitle(boolean ru) {
        return ru ? "Политика\nконфиденциальности" : "Privacy Policy";
    }

    static String policyBody(boolean ru) {
        return ru ? " – Приложение TTSLexx не требует от пользователя предоставления какой-либо личной или конфиденциальной информации.\n\n" +
                " – Оно не собирает никакой информации во время своей работы.\n\n" +
                " – Оно никаких данных никуда не отправляет."
                : " – The TTSLexx application does not require the user to provide any personal or confidential information.\n\n" +
                " – It does not collect any information during the use of the application.\n\n" +
                " – It does not send any data anywhere.";
    }

    /**
     * Cancelled or failed picker results are ignored. Both branches use the same NET.lexx or
     * TTS.lexx name as the current mode, and any exception is shown in an alert with its text.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            if (resultData != null) {
                try {
                    Uri uri = resultData.getData();
                    if (uri != null) {
                        try (InputStream inputStream = getContentResolver().openInputStream(uri);
                             FileOutputStream fos = new FileOutputStream(new File(getFilesDir(), networkMode && !ttsLexForNet ? "NET.lexx" : "TTS.lexx"))) {
                            if (inputStream != null) {
                                // A provider's stream may report less than it holds, so it is
                                // read to its end.
                                byte[] buffer = new byte[8192];
                                int length;
                                while ((length = inputStream.read(buffer)) != -1)
                                    fos.write(buffer, 0, length);
                                inputStream.close();
                                fos.close();
                                TextNormalizer.showMessage(getApplicationContext(), (networkMode && !ttsLexForNet ? "NET.lexx" : "TTS.lexx") + " Import Ok");
                            }
                        } catch (Exception e) {
                            showAlert("Import Error", "" + e);
                        }
                    }
                } catch (Exception e) {
                    showAlert("Import Error", "" + e);
                }
            }
        }

        if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            if (resultData != null) {
                Uri uri = resultData.getData();
                if (uri != null) {
                    try (OutputStream outputStream = getContentResolver().openOutputStream(uri);
                         FileInputStream fis = new FileInputStream(new File(getFilesDir(), networkMode && !ttsLexForNet ? "NET.lexx" : "TTS.lexx"))) {
                        if (outputStream != null) {
                            // The whole file is read in one call into a buffer sized by
                            // available(). An empty file writes nothing but still reports Export
                            // Ok, and a missing file raises an exception that ends in the alert.
                            byte[] buffer = new byte[fis.available()];
                            if (fis.read(buffer) > 0)
                                outputStream.write(buffer);
                            fis.close();
                            outputStream.close();
                            TextNormalizer.showMessage(getApplicationContext(), (networkMode && !ttsLexForNet ? "NET.lexx" : "TTS.lexx") + " Export Ok");
                        }
                    } catch (Exception e) {
                        showAlert("Export Error", "" + e);
                    }
                }
            }
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The screen depends on Main's engine state and locale; without them it closes and prefs
        // stays null, which onDestroy checks.
        if (!Main.ready || Main.locale == null) finish();
        else {
            // Same file name as the default shared preferences.
            prefs = getSharedPreferences(this.getPackageName() + "_preferences", MODE_PRIVATE);
            prefs.registerOnSharedPreferenceChangeListener(this);

            // The current orientation is locked, so the screen stays in it while the activity is
            // shown.
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            SpannableString s = new SpannableString(" Settings");
            s.setSpan(new StyleSpan(Typeface.ITALIC), 0, s.length(), 0);
            s.setSpan(new ForegroundColorSpan(0xFFAAAAAA), 0, s.length(), 0);
            setTitle(s);

            ActionBar ab = getActionBar();
            if (ab != null) ab.setIcon(android.R.color.transparent);

            language = Main.locale.getISO3Language().toLowerCase();
            country = Main.locale.getISO3Country().toUpperCase();
            localeKey = language + "-" + country;
            networkLocaleKey = localeKey + "-Network";
            localVoice = prefs.getString(localeKey, "");
            networkVoice = prefs.getString(networkLocaleKey, "");
            // The notification and icon switches default to off, while dots and Ee below default
            // to on.
            showNotifications = prefs.getBoolean("b_Show", false);
            iconEnabled = prefs.getBoolean("b_Icon", false);
            Main.showDots = prefs.getBoolean("b_Dot", true);
            Main.speakEe = prefs.getBoolean("b_Ee", true);
            loadVoices();
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sett, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public void onDestroy() {
        // prefs is null when onCreate finished early, and then no listener was registered.
        if (prefs != null) prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A suppressed callback only clears the flag, whatever key changed. After that, only a
        // change to b_Network resets the highlight and rebuilds the list.
        if (ignorePrefEvent) ignorePrefEvent = false;
        else {
            if (key.equals("b_Network")) {
                selectedIndex = 0;
                loadVoices();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // From settings, depth 1 drops to 0: the action bar and the voice list come back. On the
        // voice list, depth 0 becomes -1 and the default back action runs.
        menuDepth -= 1;
        if (menuDepth == 0) {
            ActionBar ab = getActionBar();
            if (ab != null) ab.show();
            loadVoices();
        } else super.onBackPressed();
    }

    /**
     * viewPP does not raise menuDepth, so back from the policy page goes straight to the voice
     * list. The texts come from fields set by menuSet.
     */
    public void viewPP(View v) {
        setContentView(R.layout.pp);
        TextView tv_pp = findViewById(R.id.tv_pp);
        TextView tv_ppp = findViewById(R.id.tv_ppp);
        tv_pp.setText(policyButtonText);
        tv_ppp.setText(policyBodyText);
    }
}
