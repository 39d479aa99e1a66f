/*
 * Tests the smaller screens: the Sttt settings switches and the preference writes that Main
 * follows, the path from Sttt to PP, and the launcher. The engine is started first in each test,
 * because the screens read Main's statics and the tests assert on the notification Main keeps and
 * the flags Main sets.
 */
package sia.netttsengine.ttslexx;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private static final String PACKAGE = "sia.netttsengine.ttslexx";

    @Test
    public void stttSwitchesAreSavedAndFollowedByMain() {
        Engine.start().onLoadLanguage("rus", "RUS", "");
        Sttt sttt = Robolectric.buildActivity(Sttt.class, new Intent().setClassName(PACKAGE, Sttt.class.getName())).setup().get();
        ((Switch) sttt.findViewById(R.id.sw_Show)).setChecked(true);
        assertTrue(Engine.prefs().getBoolean("b_Show", false));
        assertEquals(1, Engine.notifications().size());
        assertNull(shadowOf(sttt).getNextStartedActivity());
        ((Switch) sttt.findViewById(R.id.sw_Dot)).setChecked(false);
        assertFalse(Engine.prefs().getBoolean("b_Dot", true));
        // The Dot switch both stores b_Dot and updates Main.showDots at once.
        assertFalse(Main.showDots);
        Switch ee = sttt.findViewById(R.id.sw_Ee);
        // With Russian loaded, the Ee switch is shown.
        assertEquals(View.VISIBLE, ee.getVisibility());
        ee.setChecked(false);
        assertFalse(Engine.prefs().getBoolean("b_Ee", true));
        assertFalse(Main.speakEe);
        // Writing the preference directly still updates Main.useNetwork, so Main listens to the
        // store and not to the switch.
        Engine.prefs().edit().putBoolean("b_Network", true).commit();
        assertTrue(Main.useNetwork);
        ((Switch) sttt.findViewById(R.id.sw_EnableNet)).setChecked(false);
        assertFalse(Engine.prefs().getBoolean("b_EnableNet", true));
        assertFalse(Engine.prefs().getBoolean("b_Network", true));
        assertFalse(Main.useNetwork);
        sttt.findViewById(R.id.iv_StttBack).performClick();
        assertTrue(sttt.isFinishing());
    }

    @Test
    public void stttOpensNotificationSettingsWhileNotificationsAreOff() {
        Engine.start();
        Engine.notifications().setNotificationsEnabled(false);
        Sttt sttt = Robolectric.buildActivity(Sttt.class).setup().get();
        Switch show = sttt.findViewById(R.id.sw_Show);
        // With notifications blocked, Show appears off whatever is stored.
        assertFalse(show.isChecked());
        assertEquals(View.GONE, sttt.findViewById(R.id.sw_Ee).getVisibility());
        // Checking Show then opens the app's details settings instead of posting a notification.
        show.setChecked(true);
        Intent settings = shadowOf(sttt).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + PACKAGE, settings.getDataString());
    }

    @Test
    public void privacyPolicyOpensFromStttInTheEngineLanguage() {
        Engine.start().onLoadLanguage("rus", "RUS", "");
        Sttt sttt = Robolectric.buildActivity(Sttt.class).setup().get();
        // viewPP does not use its view argument, so null is enough to start PP.
        sttt.viewPP(null);
        Intent policy = shadowOf(sttt).getNextStartedActivity();
        // PP is built from the intent Sttt started, so the policy language comes from the engine
        // locale.
        Activity pp = Robolectric.buildActivity(PP.class, policy).setup().get();
        assertEquals("Политика\nконфиденциальности", ((TextView) pp.findViewById(R.id.tv_pp)).getText().toString());
        assertTrue(((TextView) pp.findViewById(R.id.tv_ppp)).getText().toString().startsWith(" – Приложение TTSLexx"));
    }

    @Test
    public void launcherOpensTheEditor() {
        // The package's launch intent resolves to Open, not to Lexx.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(PACKAGE);
        assertEquals(Open.class.getName(), launch.getComponent().getClassName());
        Engine.start();
        Activity open = Robolectric.buildActivity(Open.class, launch).setup().get();
        assertEquals(Lexx.class.getName(), shadowOf(open).getNextStartedActivity().getComponent().getClassName());
        assertTrue(open.isFinishing());
    }
}
