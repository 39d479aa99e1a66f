/*
 * Answers the text-to-speech voice-data check by returning CHECK_VOICE_DATA_PASS with an
 * "availableVoices" list. The list holds one ISO3 "language-COUNTRY" string for each
 * TextNormalizer.LOCALES_3 entry. The activity then finishes without any UI.
 */
package sia.netttsengine.ttslexx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.Locale;

public class Data extends Activity {
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        
        ArrayList<String> list = new ArrayList<>();
        for (Locale locale : TextNormalizer.LOCALES_3) {
            // A Russian locale gives "rus-RUS", the same key format Main uses to store voice
            // names.
            String voiceName = locale.getISO3Language() + "-" + locale.getISO3Country();
            list.add(voiceName);
        }
        
        // Создаём Intent с результатом
        Intent intent = new Intent();
        intent.putStringArrayListExtra("availableVoices", list);
        
        // Устанавливаем результат
        setResult(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, intent);
        
        // Завершаем активность
        finish();
    }
}
