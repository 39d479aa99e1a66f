/*
 * Tests the Main TTS service through its framework callbacks, using Engine.start to get a clean,
 * bound and ready instance. The synthesis tests pass requests with a set rate and a callback that
 * logs each call in a StringBuilder, then compare that log and what the GoogleTts shadow recorded.
 * Other tests cover locale and voice matching, stored voice choices, and how the notification and
 * network mode follow preference changes.
 */
package sia.netttsengine.ttslexx;

import android.app.Notification;
import android.graphics.Color;
import android.media.AudioFormat;
import android.os.Bundle;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private static final Locale RUSSIAN = new Locale("rus", "RUS", "");

    @Test
    public void startReadsSettingsLoadsDataAndGetsReadyOnInit() {
        // The preference is committed before start so that onCreate reads it.
        Engine.prefs().edit().putBoolean("b_Dot", false).commit();
        Engine.start();
        assertFalse(Main.showDots);
        assertTrue(TextNormalizer.dataLoaded);
        assertTrue(Main.ready);
        assertEquals(7, Main.voices.size());
    }

    @Test
    public void speakNormalisesSplitsAtDotsAndBracketsTheCallback() {
        Main main = Engine.start();
        // Loading Russian means the text is normalised for rus-RUS.
        main.onLoadLanguage("rus", "RUS", "");
        StringBuilder calls = new StringBuilder();
        long began = System.currentTimeMillis();
        // "да. нет" is split at the dot into two capitalised parts with a 150 ms silence between
        // them. A rate of 200 becomes a speech rate of 2.0, the request rate divided by 100.
        main.onSynthesizeText(request("да. нет", 200), callback(calls));
        // Google's engine starts a moment after speak returns; done() waits until it has played
        // both parts and the 150 ms pause between them.
        assertTrue(System.currentTimeMillis() - began >= 150);
        assertEquals(Arrays.asList("Да", " Нет"), Engine.google().getSpokenTextList());
        assertEquals(Arrays.asList(150L), Engine.google().getSilences());
        assertEquals(2.0f, Engine.google().getSpeechRate(), 0);
        // Audio is announced as 32000 Hz, 16-bit PCM and mono, and done follows once playback is
        // over.
        assertEquals("start " + 32000 + " " + AudioFormat.ENCODING_PCM_16BIT + " 1; done; ", calls.toString());
    }

    @Test
    public void speakGivesUpWithDoneAloneWhenTheEngineNeverGetsReady() throws Exception {
        Main main = Engine.start();
        // With ready false, synthesis keeps waiting for the engine on its own thread.
        Main.ready = false;
        StringBuilder calls = new StringBuilder();
        Thread synthesis = new Thread(() -> main.onSynthesizeText(request("да", 100), callback(calls)));
        synthesis.start();
        // Each interrupt ends one of the 2000 waits of 50 ms at once.
        long until = System.currentTimeMillis() + 20000;
        while (synthesis.isAlive() && System.currentTimeMillis() < until) synthesis.interrupt();
        assertFalse(synthesis.isAlive());
        // If it gives up, done is sent without start and nothing reaches the engine.
        assertEquals("done; ", calls.toString());
        assertTrue(Engine.google().getSpokenTextList().isEmpty());
    }

    @Test
    public void rateIsBoundedAndSentOnlyWhenItChanges() {
        Main main = Engine.start();
        StringBuilder calls = new StringBuilder();
        main.onSynthesizeText(request("fast", 500), callback(calls));
        // 500 would give 5.0, which is clamped to the upper bound 4.0.
        assertEquals(4.0f, Engine.google().getSpeechRate(), 0);
        main.onSynthesizeText(request("slow", 30), callback(calls));
        // 30 would give 0.3, which is raised to the lower bound 0.5.
        assertEquals(0.5f, Engine.google().getSpeechRate(), 0);
        main.onSynthesizeText(request("normal", 100), callback(calls));
        assertEquals(1.0f, Engine.google().getSpeechRate(), 0);
        // The rate is changed behind Main's back. Main last sent 1.0, the same value that the next
        // request gives, so it sends nothing and 3.0 stays.
        Main.tts.setSpeechRate(3.0f);
        main.onSynthesizeText(request("same", 100), callback(calls));
        assertEquals(3.0f, Engine.google().getSpeechRate(), 0);
        // All four requests were spoken, whatever happened to the rate.
        assertEquals(4, Engine.google().getSpokenTextList().size());
    }

    @Test
    public void languagesAndVoicesPairEachLocaleWithItsOwn() {
        Main main = Engine.start();
        List<Voice> voices = main.onGetVoices();
        assertEquals(TextNormalizer.LOCALES_3.length, voices.size());
        for (Voice voice : voices) {
            Locale locale = voice.getLocale();
            // Names are built from the two-letter language, the lower-cased country and "-x-".
            assertTrue(voice.getName(), voice.getName().startsWith(locale.getLanguage() + "-" + locale.getCountry().toLowerCase() + "-x-"));
        }
        assertEquals("uk-ua-x-TTSLexx", main.onGetDefaultVoiceNameFor("ukr", "UKR", ""));
        // A language without a country gives language-only availability.
        assertEquals(TextToSpeech.LANG_AVAILABLE, main.onIsLanguageAvailable("rus", "", ""));
        // The lower-case country still matches RUS, and the match becomes both Main's locale and
        // the engine's language.
        assertEquals(TextToSpeech.LANG_COUNTRY_AVAILABLE, main.onLoadLanguage("rus", "rus", ""));
        assertEquals(RUSSIAN, Main.locale);
        assertEquals(RUSSIAN, Engine.google().getCurrentLanguage());
        // An unknown locale leaves the current locale in place.
        main.onLoadLanguage("xxx", "YYY", "");
        assertEquals(RUSSIAN, Main.locale);
        // French with no country resolves to fra-CAN.
        main.onLoadLanguage("fra", "", "");
        assertEquals(new Locale("fra", "CAN", ""), Main.locale);
    }

    @Test
    public void storedVoiceOfTheLocaleIsSetOnGoogle() {
        // Voice choices are stored under the locale tag, and under the tag plus "-Network" for
        // network mode. In local mode only the first applies.
        Engine.prefs().edit().putString("eng-USA", "en-us-x-iob-local").putString("eng-USA-Network", "en-us-x-sfg-network").commit();
        Engine.start();
        assertEquals("en-us-x-iob-local", Engine.google().getCurrentVoice().getName());
    }

    @Test
    public void notificationFollowsSettingsLocaleAndMode() {
        Main main = Engine.start();
        // apply after start shows that Main reacts to preference changes while it runs.
        Engine.prefs().edit().putBoolean("b_Show", true).apply();
        // Notification id 75, green in local mode, with an Editor action for Lexx and a network
        // action for NetW.
        Notification notification = Engine.notifications().getNotification(75);
        assertEquals("TTSLexx", notification.getChannelId());
        assertEquals(Color.GREEN, notification.color);
        assertEquals("   Editor", notification.actions[0].title.toString());
        assertEquals(Lexx.class.getName(), shadowOf(notification.actions[0].actionIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("   NetWork", notification.actions[1].title.toString());
        assertEquals(NetW.class.getName(), shadowOf(notification.actions[1].actionIntent).getSavedIntent().getComponent().getClassName());
        main.onLoadLanguage("rus", "RUS", "");
        notification = Engine.notifications().getNotification(75);
        // The action titles follow the engine locale and switch to Russian here.
        assertEquals("   Редактор", notification.actions[0].title.toString());
        assertEquals("   Онлайн", notification.actions[1].title.toString());
        Engine.prefs().edit().putBoolean("b_EnableNet", false).apply();
        // With the network disabled, only the Editor action remains.
        assertEquals(1, Engine.notifications().getNotification(75).actions.length);
        Engine.prefs().edit().putBoolean("b_Show", false).apply();
        // Turning b_Show off cancels the notification.
        assertEquals(0, Engine.notifications().size());
    }

    @Test
    public void netWFlipsModeAndMainFollowsWithVoiceNotificationAndLexicon() throws Exception {
        Engine.prefs().edit().putBoolean("b_Show", true).putString("rus-RUS-Network", "ru-ru-x-ruf-network").commit();
        Engine.file("NET.lexx", "кот=пёс\n");
        Main main = Engine.start();
        main.onLoadLanguage("rus", "RUS", "");
        // NetW only flips the mode and closes.
        assertTrue(Robolectric.buildActivity(NetW.class).create().get().isFinishing());
        assertTrue(Main.useNetwork);
        assertTrue(Engine.prefs().getBoolean("b_Network", false));
        // Main now applies the stored network voice of the current locale.
        assertEquals("ru-ru-x-ruf-network", Engine.google().getCurrentVoice().getName());
        Notification notification = Engine.notifications().getNotification(75);
        // Network mode turns the notification magenta, and its second action offers going offline.
        assertEquals(Color.MAGENTA, notification.color);
        assertEquals("   Офлайн", notification.actions[1].title.toString());
        // The mode switch loads NET.lexx in the background, so the test waits before using it.
        Engine.awaitLexicon();
        // The NET.lexx entry applies and the result is capitalised.
        assertEquals("Пёс", TextNormalizer.processText("кот"));
    }

    private static SynthesisRequest request(String text, int rate) {
        SynthesisRequest request = new SynthesisRequest(text, new Bundle());
        // setSpeechRate is not public on SynthesisRequest, so it is called through reflection.
        ReflectionHelpers.callInstanceMethod(request, "setSpeechRate", ClassParameter.from(int.class, rate));
        return request;
    }

    private static SynthesisCallback callback(StringBuilder calls) {
        return new SynthesisCallback() {
            @Override public int getMaxBufferSize() { return 8192; }
            @Override public int start(int rate, int format, int channels) { calls.append("start " + rate + " " + format + " " + channels + "; "); return TextToSpeech.SUCCESS; }
            @Override public int audioAvailable(byte[] buffer, int offset, int length) { return TextToSpeech.SUCCESS; }
            @Override public int done() { calls.append("done; "); return TextToSpeech.SUCCESS; }
            @Override public void error() { calls.append("error; "); }
            @Override public void error(int errorCode) { calls.append("error; "); }
            // hasStarted reports true after any call, even done alone.
            @Override public boolean hasStarted() { return calls.length() > 0; }
            @Override public boolean hasFinished() { return calls.indexOf("done") >= 0; }
        };
    }
}
