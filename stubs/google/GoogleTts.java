/*
 * Stand-in for Google's TTS engine ("com.google.android.tts"), another program that is not here.
 * It is a Robolectric shadow of TextToSpeech, named in robolectric.properties. A client made
 * for the engine gets init SUCCESS on the main looper, as the bound engine reports it; the
 * engine's installed voices carry Google's names ("local" or "network", one "notInstalled");
 * its package is registered with the voice-data installer activity that Sett.load opens; the
 * speech rate and silent pauses are kept beside the spoken texts that ShadowTextToSpeech keeps.
 * As the bound engine does, it starts playing a moment after speak returns and then plays its
 * queue, texts and silences, for as long as they last; isSpeaking() answers while it plays.
 */
package google;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

@Implements(TextToSpeech.class)
public class GoogleTts extends ShadowTextToSpeech {
    public static final String PACKAGE = "com.google.android.tts";
    public static final String INSTALLER = PACKAGE + ".local.voicepack.ui.VoiceDataInstallActivity";

    private static final long START_MS = 20, MS_PER_CHAR = 10;

    private float speechRate = 1.0f;
    private final List<Long> silences = new ArrayList<>();
    private long playFrom, playUntil;

    @Implementation
    @Override
    protected void __constructor__(Context context, TextToSpeech.OnInitListener listener, String engine,
                                   String packageName, boolean useFallback) {
        super.__constructor__(context, listener, engine, packageName, useFallback);
        install(context);
        addVoice("ru-ru-x-ruf-local", new Locale("ru", "RU"), false);
        addVoice("ru-ru-x-dfc-local", new Locale("ru", "RU"), false);
        addVoice("ru-ru-x-ruc-local", new Locale("ru", "RU"), true);
        addVoice("ru-ru-x-ruf-network", new Locale("ru", "RU"), false);
        addVoice("en-us-x-sfg-local", Locale.US, false);
        addVoice("en-us-x-iob-local", Locale.US, false);
        addVoice("en-us-x-sfg-network", Locale.US, false);
        new Handler(Looper.getMainLooper()).post(() -> listener.onInit(TextToSpeech.SUCCESS));
    }

    private static void addVoice(String name, Locale locale, boolean notInstalled) {
        Set<String> features = notInstalled ? Collections.singleton("notInstalled") : Collections.emptySet();
        addVoice(new Voice(name, locale, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, name.endsWith("network"), features));
    }

    private static void install(Context context) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        ActivityInfo installer = new ActivityInfo();
        installer.packageName = PACKAGE;
        installer.name = INSTALLER;
        installer.applicationInfo = info.applicationInfo;
        info.activities = new ActivityInfo[] {installer};
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    @Implementation
    protected int setSpeechRate(float rate) {
        // Any rate is stored and SUCCESS is returned, even for zero or a negative rate, where
        // TextToSpeech returns ERROR for a rate that is not above zero.
        speechRate = rate;
        return TextToSpeech.SUCCESS;
    }

    @Implementation
    @Override
    protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
        // Playing time is 10 ms per character whatever the rate, and QUEUE_FLUSH still appends
        // instead of dropping the queue as the engine does; for example, 12 characters on an idle
        // stub play from 20 to 140 ms.
        play(MS_PER_CHAR * text.length());
        return super.speak(text, queueMode, params, utteranceId);
    }

    @Implementation
    protected int playSilentUtterance(long durationInMs, int queueMode, String utteranceId) {
        // Always SUCCESS, and queueMode is ignored the same way.
        silences.add(durationInMs);
        play(durationInMs);
        return TextToSpeech.SUCCESS;
    }

    @Implementation
    protected boolean isSpeaking() {
        long now = System.currentTimeMillis();
        return now >= playFrom && now < playUntil;
    }

    /** Queues playback of the given length; an idle engine starts it START_MS from now. */
    private void play(long durationInMs) {
        long now = System.currentTimeMillis();
        if (playUntil <= now) playFrom = playUntil = now + START_MS;
        playUntil += durationInMs;
    }

    public float getSpeechRate() {
        return speechRate;
    }

    public List<Long> getSilences() {
        return silences;
    }
}
