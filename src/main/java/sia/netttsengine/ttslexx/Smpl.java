/*
 * Answers a sample-text request at once with result LANG_AVAILABLE and the digit string under the
 * "sampleText" extra, then closes itself.
 */
package sia.netttsengine.ttslexx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

public class Smpl extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent();
        intent.putExtra("sampleText", " 1 2 3 4 5 ");
        setResult(TextToSpeech.LANG_AVAILABLE, intent);
        finish(); // Close the activity
    }
}
