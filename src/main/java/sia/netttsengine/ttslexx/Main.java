/*
 * Acts as an Android text-to-speech engine that renders no audio itself. Each request is processed
 * by TextNormalizer and queued on a Google TextToSpeech instance, and the synthesis callback stays
 * open until that instance stops speaking. Settings live in the app's SharedPreferences file and
 * are copied into static fields in onCreate. applyPreferences copies them again on every
 * preference change and language load, and also updates the notification and the chosen Google
 * voice. Static fields are shared with other classes in the package; NetW, for example, flips
 * useNetwork. Synthesis waits until the Google engine has initialized and lexiconLoading is false.
 */
package sia.netttsengine.ttslexx;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeechService;
import android.speech.tts.Voice;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class Main extends TextToSpeechService implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Defaults to Russian (ISO3 rus-RUS) until onLoadLanguage finds a match; applyPreferences
     * derives the stored-voice key from it.
     */
    static Locale locale = new Locale("rus", "RUS", "");
    static TextToSpeech tts;
    static File filesDir;
    /**
     * Volatile because onTtsInit sets it from the engine's init callback, while onSynthesizeText
     * polls it in its wait loop.
     */
    static volatile boolean ready;
    static Set<Voice> voices = null;
    
    /**
     * Both stamps are zeroed on every preference change, just before the lexicon is reloaded.
     */
    static long ttsLexxStamp = 0;
    static long netLexxStamp = 0;
    
    static boolean showDots = false;
    static boolean speakEe = false;
    static boolean lexiconLoading = false;
    static boolean useNetwork = false;
    static boolean netEnabled = false;
    static boolean ttsLexForNet = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * onStop posts this with a 200 ms delay, and a new synthesis request cancels it if it arrives
     * first.
     */
    private final Runnable stopRunnable = Main::stopSpeech;
    private final String CHANNEL_ID = "TTSLexx";
    private Context appContext;
    private SharedPreferences prefs;
    private NotificationManager notificationManager;
    private Voice voice;

    /**
     * Holds the last rate sent to the Google engine, so setSpeechRate runs only when a request's
     * rate differs.
     */
    private int lastRate = 0;
    /**
     * Counts 50 ms sleeps in the readiness loop and is reset after success or timeout.
     */
    private int waitCount = 0;
    private boolean stopRequested = false;
    
    private Notification buildNotification() {
        // Builds a key such as "rus-RUS"; a null locale gives an empty string, which selects the
        // English labels.
        String fullLang = (locale != null) ? locale.getISO3Language().toLowerCase() + "-" + locale.getISO3Country().toUpperCase() : "";
        boolean isRussian = fullLang.equals("rus-RUS");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, CHANNEL_ID);
        builder.setSmallIcon(R.drawable.nb)
            .setOngoing(false)
            .setAutoCancel(false)
            .setColor(useNetwork ? Color.MAGENTA : Color.GREEN);

        String editorText = isRussian ? "   Редактор" : "   Editor";
        Intent openApp = new Intent(this, Lexx.class);
        // Both actions use request code 0, but their intents target different activities, so they
        // yield separate PendingIntents.
        PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, openApp,  Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_IMMUTABLE : 0);
        
        builder.addAction(android.R.color.holo_green_dark, editorText, pendingIntent);

        if (netEnabled) {
            // The label names the mode a tap switches to: with useNetwork true it offers
            // Local/Офлайн, otherwise NetWork/Онлайн.
            String modeText = isRussian ? useNetwork ? "   Офлайн" : "   Онлайн" : useNetwork ? "   Local" : "   NetWork";


            Intent netIntent = new Intent(this, NetW.class);
            PendingIntent pendingIntentNetW = PendingIntent.getActivity(appContext, 0, netIntent, Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_IMMUTABLE: 0);
            builder.addAction(android.R.color.holo_orange_dark, modeText, pendingIntentNetW);
        }
        return builder.build();
    }
    
    private static void stopSpeech() {
        if (tts != null) {
            tts.stop();
        }
    }

    private void onTtsInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            // voices is filled only here. Preferences are applied before ready is set, so
            // synthesis never starts before the language and voice are chosen.
            voices = tts.getVoices();
            applyPreferences();
            ready = true;
        } else {
            TextNormalizer.showMessage(appContext, "Google TTS Error");
        }
    }

    private void applyPreferences() {
        if (prefs != null) {
            boolean showNotify = prefs.getBoolean("b_Show", false);
            showDots = prefs.getBoolean("b_Dot", true);
            speakEe = prefs.getBoolean("b_Ee", true);
            ttsLexForNet = prefs.getBoolean("b_TTSLexForNet", false);

            useNetwork = prefs.getBoolean("b_Network", false);
            netEnabled = prefs.getBoolean("b_EnableNet", true);
            // Network mode stays off while the network is disabled, whatever b_Network holds.
            if (!netEnabled) useNetwork = false;

            if (notificationManager != null) {
                if (showNotify) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Creating a channel again with the same id does not fail, so repeating
                        // this on each call is allowed.
                        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_LOW);
                        channel.setBypassDnd(false);
                        notificationManager.createNotificationChannel(channel);
                    }
                    // The fixed id 75 makes each call replace the previous notification instead of
                    // adding one.
                    notificationManager.notify(75, buildNotification());
                } else notificationManager.cancelAll();
            }

            if (locale != null) {
                // Voice names are stored per locale, for example "rus-RUS" for local mode and
                // "rus-RUS-Network" for network mode; an unset key passes an empty string to
                // findVoice.
                String localeKey = locale.getISO3Language().toLowerCase() + "-" + locale.getISO3Country().toUpperCase();
                String networkKey = localeKey + "-Network";
                String voiceLocal = prefs.getString(localeKey, "");
                String voiceNetwork = prefs.getString(networkKey, "");
                if (voices != null) {
                    // voices is null until the engine has initialized, so the voice is picked only
                    // after that.
                    voice = TextNormalizer.findVoice(useNetwork ? voiceNetwork : voiceLocal);
                    if (tts != null) {
                        tts.setLanguage(locale);
                        // When findVoice returns null, the engine keeps the voice setLanguage
                        // chose, and onSynthesizeText skips setVoice.
                        if (voice != null) tts.setVoice(voice);
                    }
                }
            }
        }
    }

    @Override
    public void onCreate() {
        // NetW writes to this same file, so its toggle reaches the listener registered below.
        prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
        // Reads the same flags as applyPreferences, but without touching notifications or the
        // voice, whose objects are created further down.
        showDots = prefs.getBoolean("b_Dot", true);
        speakEe = prefs.getBoolean("b_Ee", true);
        ttsLexForNet = prefs.getBoolean("b_TTSLexForNet", false);

        useNetwork = prefs.getBoolean("b_Network", false);
        netEnabled = prefs.getBoolean("b_EnableNet", true);
        if (!netEnabled) useNetwork = false;
        prefs.registerOnSharedPreferenceChangeListener(this);
        appContext = getApplicationContext();
        filesDir = getFilesDir();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Initialization is asynchronous: onTtsInit sets ready later, and onSynthesizeText waits
        // for it.
        tts = new TextToSpeech(appContext, this::onTtsInit, "com.google.android.tts");
        TextNormalizer.loadDataArchives(appContext.getResources());
        TextNormalizer.reloadLexicon();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (notificationManager != null) notificationManager.cancelAll();
        if (tts != null) tts.shutdown();
        if (prefs != null) prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public String onGetDefaultVoiceNameFor(String lang, String country, String variant) {
        // Inputs are lowercased, so "AUS" and "aus" match alike. For example, ("eng","AUS") gives
        // "en-au-x-TTSLexx", and unknown languages or English countries fall back to en-us.
        String l = lang.toLowerCase();
        String c = country.toLowerCase();
        switch (l) {
            case "rus": return "ru-ru-x-TTSLexx";
            case "eng":
                switch (c) {
                    case "usa": return "en-us-x-TTSLexx";
                    case "gbr": return "en-gb-x-TTSLexx";
                    case "aus": return "en-au-x-TTSLexx";
                    case "ind": return "en-in-x-TTSLexx";
                    default: return "en-us-x-TTSLexx";
                }
            case "deu": return "de-de-x-TTSLexx";
            case "fra": return c.equals("can") ? "fr-ca-x-TTSLexx" : "fr-fr-x-TTSLexx";
            case "spa": return c.equals("usa") ? "es-us-x-TTSLexx" : "es-es-x-TTSLexx";
            case "ita": return "it-it-x-TTSLexx";
            case "jpn": return "ja-jp-x-TTSLexx";
            case "kor": return "ko-kr-x-TTSLexx";
            case "ukr": return "uk-ua-x-TTSLexx";
            case "zho": return c.equals("twn") ? "zh-tw-x-TTSLexx" : "zh-cn-x-TTSLexx";
            case "hin": return "hi-in-x-TTSLexx";
            case "ben": return c.equals("ind") ? "bn-in-x-TTSLexx" : "bn-bd-x-TTSLexx";
            case "por": return c.equals("bra") ? "pt-br-x-TTSLexx" : "pt-pt-x-TTSLexx";
            case "urd": return "ur-pk-x-TTSLexx";
            case "ind": return "id-id-x-TTSLexx";
            case "gbr": return "en-gb-x-TTSLexx";
            case "usa": return "en-us-x-TTSLexx";
            case "tur": return "tr-tr-x-TTSLexx";
            case "tel": return "te-in-x-TTSLexx";
            case "tam": return "ta-in-x-TTSLexx";
            case "mar": return "mr-in-x-TTSLexx";
            case "guj": return "gu-in-x-TTSLexx";
            case "kan": return "kn-in-x-TTSLexx";
            case "mal": return "ml-in-x-TTSLexx";
            case "tha": return "th-th-x-TTSLexx";
            case "vie": return "vi-vn-x-TTSLexx";
            default: return "en-us-x-TTSLexx";
        }
    }
    @Override protected String[] onGetLanguage() { return new String[] {"eng", "USA", ""}; }
    @Override public List<Voice> onGetVoices() {
        List<Voice> output = new ArrayList<>();
        int i = 0;
        // Pairs LOCALES_3 with LOCALES_2 by index i, so LOCALES_2 needs at least as many entries,
        // in matching order.
        for (Locale locale : TextNormalizer.LOCALES_3) {
            String ll = locale.getISO3Language().toLowerCase();
            String cc = locale.getISO3Country().toUpperCase();
            String name = onGetDefaultVoiceNameFor(ll, cc, "");
            Set<String> feat = onGetFeaturesForLanguage(ll, cc, "");
            output.add(new Voice(name, TextNormalizer.LOCALES_2[i], Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, feat));
            i++;
        }
        return output;
    }
    
    @Override protected int onIsLanguageAvailable(String lang, String country, String variant) {
        // Every language is reported available; only whether a country is given changes the
        // answer.
        if (country.isEmpty()) return TextToSpeech.LANG_AVAILABLE;
        return TextToSpeech.LANG_COUNTRY_AVAILABLE;
    }
    
    @Override protected synchronized int onLoadLanguage(String lang, String country, String variant) {
        // When findLocale returns null, the current locale stays, yet the result still comes from
        // onIsLanguageAvailable.
        Locale loc = TextNormalizer.findLocale(lang.toLowerCase(), country.toLowerCase());
        if (loc != null) {
            locale = loc;
            // Before initialization, onTtsInit applies the new locale instead.
            if (ready) applyPreferences();
        }
        return this.onIsLanguageAvailable(lang, country, variant);
    }
    
    @Override public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Runs for any changed key, so even unrelated settings reapply the notification and voice
        // and reload the lexicon.
        applyPreferences();
        ttsLexxStamp = 0;
        netLexxStamp = 0;
        TextNormalizer.reloadLexicon();
    }

    @Override
    protected void onStop() {
        // The stop is delayed 200 ms so that a follow-up request can cancel it; the flag marks
        // that a stop is pending.
        stopRequested = true;
        handler.postDelayed(stopRunnable, 200);
    }

    @Override
    protected synchronized void onSynthesizeText(SynthesisRequest request, SynthesisCallback callback) {
        // A request inside the 200 ms window cancels the pending stop, so the speech it queues is
        // not cut off.
        if (stopRequested) {
            stopRequested = false;
            handler.removeCallbacks(stopRunnable);
        }
        TextNormalizer.reloadLexicon();
        // Ждём готовности движка (не более 2000 попыток по 50 мс)
        while (!ready || lexiconLoading) {
            try {
                Thread.sleep(50);
            } catch (Exception ignored) {
            }
            // On timeout the callback is finished without start, so the request produces no audio.
            if (++waitCount > 2000) {
                waitCount = 0;
                callback.done();
                return;
            }
        }
        waitCount = 0;

        String text = TextNormalizer.processText(request.getCharSequenceText().toString());
        int rate = request.getSpeechRate();
        if (rate != lastRate) {
            lastRate = rate;
            // Worked values: 100 gives 1.0, 250 gives 2.5, 30 gives 0.3 raised to 0.5, and 600
            // gives 6.0 capped at 4.0.
            float fRate = rate / 100.0f;
            if (fRate > 4) fRate = 4.0f;
            if (rate == 100) {
                fRate = 1.0f;
            } else if (fRate < 0.5f) fRate = 0.5f;
            tts.setSpeechRate(fRate);
        }
        if (voice != null) tts.setVoice(voice);

        // Делим текст по точкам после строчных кириллических букв и вставляем между частями паузы
        if (showDots && text.contains(".")) {
            text = text.replaceAll("([а-я,ё])[.]", "$1\u200b");
            if (text.contains("\u200b")) {
                String[] parts = text.split("\u200b");
                int last = parts.length - 1;
                for (int i = 0; i <= last; i++) {
                    tts.speak(parts[i], TextToSpeech.QUEUE_ADD, null, null);
                    // Each pause lasts 30000 / rate ms: 300 ms at rate 100 and 150 ms at 200, so
                    // faster speech gets shorter pauses.
                    if (i < last) tts.playSilentUtterance(30000 / rate, TextToSpeech.QUEUE_ADD, null);
                }
            } else tts.speak(text, TextToSpeech.QUEUE_ADD, null, null);
        } else tts.speak(text, TextToSpeech.QUEUE_ADD, null, null);
        // Opens the callback as 32 kHz 16-bit mono but passes no audio through it; the sound comes
        // from the Google engine's own playback.
        callback.start(32000, AudioFormat.ENCODING_PCM_16BIT, 1);
        // speak только ставит текст в очередь: ждём начала воспроизведения (не более 1000 попыток
        // по 1 мс), затем его окончания
        for (int i = 0; i < 1000 && !tts.isSpeaking(); i++) {
            try {
                Thread.sleep(1);
            } catch (Exception ignored) {
            }
        }
        // The do-while sleeps at least once, even if speaking never began within the 1 s window.
        do {
            try {
                Thread.sleep(1);
            } catch (Exception ignored) {
            }
        } while (tts.isSpeaking());
        // Runs only after isSpeaking turns false, so the request lasts as long as the Google
        // playback.
        callback.done();
    }
}
