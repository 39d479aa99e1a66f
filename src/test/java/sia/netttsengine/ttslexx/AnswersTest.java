/*
 * Robolectric tests for the activities and the provider that other apps reach. Each test first
 * resolves the framework action against the manifest, then builds the activity and reads the
 * result it sets before finishing. The Cnct test needs Engine.start to reset the recent-output
 * ring, so that only the two texts processed here appear. The provider test writes TTS.lexx into
 * the app's files directory and then reads and overwrites it through a content URI.
 */
package sia.netttsengine.ttslexx;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnswersTest {
    @Test
    public void dataListsTheVoicesInLocaleOrder() {
        Intent intent = new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        // This proves that the manifest filter sends ACTION_CHECK_TTS_DATA to Data, and not only
        // that Data works when it is started directly.
        assertEquals(Data.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        Activity data = Robolectric.buildActivity(Data.class, intent).create().get();
        // 1 is TextToSpeech.Engine.CHECK_VOICE_DATA_PASS.
        assertEquals(1, shadowOf(data).getResultCode());
        List<String> voices = shadowOf(data).getResultIntent().getStringArrayListExtra("availableVoices");
        // There is one voice per entry of TextNormalizer.LOCALES_3, and the first and last entries
        // pin the order at both ends.
        assertEquals(TextNormalizer.LOCALES_3.length, voices.size());
        assertEquals("ben-BGD", voices.get(0));
        assertEquals("ben-IND", voices.get(1));
        assertEquals("zho-TWN", voices.get(voices.size() - 1));
        assertTrue(data.isFinishing());
    }

    @Test
    public void sampleTextAnswersAvailable() {
        Intent intent = new Intent(TextToSpeech.Engine.ACTION_GET_SAMPLE_TEXT);
        assertEquals(Smpl.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        Activity smpl = Robolectric.buildActivity(Smpl.class, intent).create().get();
        assertEquals(TextToSpeech.LANG_AVAILABLE, shadowOf(smpl).getResultCode());
        // The sample text keeps its leading and trailing spaces, and Sett speaks the same string
        // when a voice is tapped.
        assertEquals(" 1 2 3 4 5 ", shadowOf(smpl).getResultIntent().getStringExtra("sampleText"));
    }

    @Test
    public void connectAnswersWithItsIntentAndTheRecentOutputs() {
        // This resets recentOutputs, so the ring holds only the two outputs below.
        Engine.start();
        TextNormalizer.processText("one.");
        TextNormalizer.processText("two.");
        Activity cnct = Robolectric.buildActivity(Cnct.class, new Intent().putExtra("Caller", "app")).create().get();
        Intent result = shadowOf(cnct).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(cnct).getResultCode());
        assertEquals("app", result.getStringExtra("Caller"));
        // Outputs come oldest first, one per line, each led by a space, and the trailing dot of
        // each input is gone.
        assertEquals(" one\n two\n", result.getStringExtra("Connect"));
    }

    @Test
    public void providerLetsAnotherAppReadAndReplaceTheLexicon() throws Exception {
        File lexicon = Engine.file("TTS.lexx", "кот=пёс\n");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The authority is the package name and the path is the file name inside the files
        // directory.
        Uri uri = Uri.parse("content://sia.netttsengine.ttslexx/TTS.lexx");
        try (InputStream in = resolver.openInputStream(uri)) {
            assertEquals("кот=пёс\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        try (OutputStream out = resolver.openOutputStream(uri, "w")) {
            out.write("дом=дым\n".getBytes(StandardCharsets.UTF_8));
        }
        // After the provider write, the file holds exactly the new bytes and none of the old
        // content remains.
        assertEquals("дом=дым\n", new String(Files.readAllBytes(lexicon.toPath()), StandardCharsets.UTF_8));
    }
}
