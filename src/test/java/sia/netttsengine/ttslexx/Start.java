/*
 * Drives the app once on Robolectric with no assertions, so it fails only if a step throws.
 * Engine.start brings the engine up and its ready flag, 3-letter locale and voice count are
 * printed. Then Open is set up, and the intent it fires is used to set up Lexx, whose class and
 * title are printed.
 */
package sia.netttsengine.ttslexx;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs TTSLexx in its host, Robolectric. The TTS framework binds Main, Google's engine
 * (the stand-in of stubs/) reports, and the launcher Open is tapped. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Engine.start();
        System.out.println("Engine: ready=" + Main.ready + ", locale=" + Main.locale.getISO3Language() + "-"
                + Main.locale.getISO3Country() + ", voices=" + Main.voices.size());
        Activity open = Robolectric.buildActivity(Open.class).setup().get();
        // Robolectric records intents started during setup instead of running them, so the one
        // Open fired is taken here.
        Intent next = shadowOf(open).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Lexx.class, next).setup().get();
        System.out.println("Screen: " + screen.getClass().getSimpleName() + ", title \"" + screen.getTitle() + "\"");
    }
}
