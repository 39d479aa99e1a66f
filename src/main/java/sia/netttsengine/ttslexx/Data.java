package sia.netttsengine.ttslexx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Locale;

public class Data extends Activity {
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        
        ArrayList<String> list = new ArrayList<>();
        for (Locale locale : TextNormalizer.LOCALES_3) {
            // Names use three-letter ISO codes, e.g. a Russian locale gives "rus-RUS", listed in
            // LOCALES_3 order.
            String voiceName = locale.getISO3Language() + "-" + locale.getISO3Country();
            list.add(voiceName);
        }
        
        // Создаём Intent с результатом
        Intent intent = new Intent();
        // The result code set below is 1, not RESULT_OK.
        intent.putStringArrayListExtra("availableVoices", list);
        
        // Устанавливаем результат
        setResult(1, intent);
        
        // Завершаем активность
        finish();
    }
}
