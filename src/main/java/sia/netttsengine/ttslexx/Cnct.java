/*
 * Sends its own launch intent back to the caller with RESULT_OK. The intent carries the extra
 * "Connect", set to TextNormalizer.joinLines applied to TextNormalizer.recentOutputs. The activity
 * then finishes without showing anything.
 */
package sia.netttsengine.ttslexx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Cnct extends Activity {
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Intent intent = getIntent();
        
        // Добавляем результат в Intent
        intent.putExtra("Connect", TextNormalizer.joinLines(TextNormalizer.recentOutputs));
        
        // Устанавливаем результат
        setResult(RESULT_OK, intent);
        
        // Завершаем активность
        finish();
    }
}
