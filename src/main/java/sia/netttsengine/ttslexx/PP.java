/*
 * Fills the two policy text views with the title and body that Sett returns for the language
 * chosen from the engine's current locale.
 */
package sia.netttsengine.ttslexx;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.util.Locale;

/**
 * Privacy policy screen opened from Sttt. Texts are Russian for the engine's rus-RUS locale.
 */
public class PP extends Activity {
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // This is an exact match on the three-letter language, the country and an empty variant,
        // so every other locale, including other Russian variants, gets ru false.
        boolean ru = Main.locale.equals(new Locale("rus", "RUS", ""));
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.pp);
        ((TextView) findViewById(R.id.tv_pp)).setText(Sett.policyTitle(ru));
        ((TextView) findViewById(R.id.tv_ppp)).setText(Sett.policyBody(ru));
    }
}
