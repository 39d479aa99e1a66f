/*
 * Shared setup helpers for the Robolectric tests. start clears Main's and TextNormalizer's static
 * state, binds Main with the TTS service intent, drains the main looper so that queued
 * initialisation runs, and then spins until the background lexicon load ends. Every test that
 * needs the engine calls start first. The other helpers reach the GoogleTts shadow behind
 * Main.tts, the notification shadow, the default preferences and files in the app's files
 * directory.
 */
package sia.netttsengine.ttslexx;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import google.GoogleTts;

import static org.robolectric.Shadows.shadowOf;

/** Starts Main as the TTS framework binds it, after clearing the statics an earlier test left. */
final class Engine {
    static Main start() {
        // Statics outlive each test in the same JVM, so readiness, the bound engine, the voices
        // and both lexicon stamps are cleared first. Zeroed stamps make Main load TTS.lexx and
        // NET.lexx again.
        Main.ready = false;
        Main.tts = null;
        Main.voices = null;
        Main.ttsLexxStamp = Main.netLexxStamp = 0;
        // Fresh 15-slot rings, so tests that read recent inputs or outputs see only their own
        // text.
        TextNormalizer.recentInputs = new String[15];
        TextNormalizer.recentOutputs = new String[15];
        // create().bind() follows the order the framework uses, with onCreate and then onBind for
        // the TTS service action.
        Main main = Robolectric.buildService(Main.class, new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE)).create().bind().get();
        // This runs the callbacks that Main posted while starting, which is where Main.ready
        // becomes true.
        shadowOf(Looper.getMainLooper()).idle();
        awaitLexicon();
        return main;
    }

    static GoogleTts google() {
        // Main.tts is backed by the GoogleTts shadow, which records spoken text, silences, the
        // rate, the language and the voice.
        return Shadow.extract(Main.tts);
    }

    static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    static SharedPreferences prefs() {
        // This is the default-preferences file name, the package name plus "_preferences", so
        // tests write the same store that the screens and Main read.
        return RuntimeEnvironment.getApplication().getSharedPreferences("sia.netttsengine.ttslexx_preferences", Context.MODE_PRIVATE);
    }

    static File file(String name, String text) throws IOException {
        // Main and Lexx read TTS.lexx and NET.lexx from this directory, so writing here before
        // start sets what gets loaded.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /** The lexicon loads on a thread of its own while Main.lexiconLoading is set. */
    static void awaitLexicon() {
        while (Main.lexiconLoading) Thread.yield();
    }
}
