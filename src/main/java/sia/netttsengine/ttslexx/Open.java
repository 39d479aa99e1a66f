/*
 * Forwards straight to Lexx, then finishes, so this launcher activity never stays on the back
 * stack under the editor.
 */
package sia.netttsengine.ttslexx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher: opens the lexicon editor and closes. Sett's icon switch disables this component.
 */
public class Open extends Activity {
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        startActivity(new Intent(this, Lexx.class));
        finish();
    }
}
