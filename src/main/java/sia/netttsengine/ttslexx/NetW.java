/*
 * Flips Main.useNetwork and saves it under b_Network in the preferences file Main listens to.
 * Main's change listener then reapplies all settings. The activity closes at once.
 */
package sia.netttsengine.ttslexx;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

public class NetW extends Activity {
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        // Переключение состояния
        Main.useNetwork = !Main.useNetwork;

        // Сохраняем новое значение
        SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
        prefs.edit()
                .putBoolean("b_Network", Main.useNetwork)
                .apply();

        finish();
    }
}
