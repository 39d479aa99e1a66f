/*
 * Checks TextNormalizer.processText on fixed Russian and English input while setting the shared
 * static flags in Main directly. Every test starts from Engine.start with a 3-letter rus-RUS
 * locale. Lexicon tests write TTS.lexx through Engine.file, then call reload, which waits on
 * Engine.awaitLexicon before asserting.
 */
package sia.netttsengine.ttslexx;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class TextNormalizerTest {
    @Before
    public void russianEngine() {
        Engine.start();
        Main.locale = new Locale("rus", "RUS", "");
    }

    @Test
    public void russianCleanUpAndTheLastPeriodWithDotRemoval() {
        // With showDots off the closing period stays; the last assert of this test shows it
        // dropped once showDots is on.
        Main.showDots = false;
        assertEquals("Это — тест — проверка. То есть. 3.14 и так далее.",
                TextNormalizer.processText("Это &amp; «тест» -- проверка... т. е. 3 . 14 и т. д."));
        assertEquals("Привет мир — ну — тоже", TextNormalizer.processText("Привeт *мир* (ну) тoже"));
        // Zero-width spaces are removed, joining the word parts, and ", ?!" collapses to one
        // question mark before a capitalised word.
        assertEquals("Zerowidth в слове? Нет", TextNormalizer.processText("zero\u200bwidth в сло\u200bве, ?! нет"));
        assertEquals("Чёрно-белый кот.", TextNormalizer.processText("черно-белый кот."));
        Main.showDots = true;
        assertEquals("Чёрно-белый кот", TextNormalizer.processText("черно-белый кот."));
    }

    @Test
    public void builtInDictionaryGivesYoWhenOn() {
        // The dictionary form replaces the whole word, so all-caps ЖЕЛТЫЙ comes out as lower-case
        // жёлтый; with speakEe off the words pass unchanged.
        Main.speakEe = true;
        assertEquals("Ещё чёрные жёлтый, жёлтая её", TextNormalizer.processText("ЕЩЕ черные ЖЕЛТЫЙ, Желтая ее"));
        Main.speakEe = false;
        assertEquals("Еще черные", TextNormalizer.processText("Еще черные"));
    }

    @Test
    public void lexiconRegexThenPhrasesThenWordsAndOnlyUsableLines() throws Exception {
        // Lines that have an empty side or no = are ignored, so "Плохо без знака" later passes
        // unchanged.
        Engine.file("TTS.lexx", "regex\"(\\d+) руб\"=\"$1 рублей\"\n\"Новый Год\"=\"праздник\"\n\"новый год\"=\"ёлка\"\n"
                + "\"мир\"=\"свет\"\n\"мир, дом\"=\"покой\"\nкот=пёс\n=плохо\nплохо=\nбез знака\n\"hello world\"=\"hi all\"\n");
        reload();
        // Phrase keys match case-sensitively (Новый Год versus новый год), and the regex line
        // turns 5 руб into 5 рублей.
        assertEquals("Праздник и ёлка, 5 рублей за пёс", TextNormalizer.processText("Новый Год и новый год, 5 руб за кот"));
        assertEquals("Покой. Плохо без знака", TextNormalizer.processText("мир, дом. Плохо без знака"));
        Main.locale = new Locale("eng", "USA", "");
        assertEquals("hi all, 5 рублей", TextNormalizer.processText("hello world, 5 руб."));
    }

    @Test
    public void lexiconReloadsOnlyWhenTheFileTimeChanges() throws Exception {
        File lexicon = Engine.file("TTS.lexx", "кот=пёс\n");
        lexicon.setLastModified(1_000_000L);
        reload();
        // The file is rewritten with the old timestamp, so reload keeps the cached пёс; only the
        // later time change loads лев.
        Engine.file("TTS.lexx", "кот=лев\n").setLastModified(1_000_000L);
        reload();
        assertEquals("Пёс", TextNormalizer.processText("кот"));
        lexicon.setLastModified(2_000_000L);
        reload();
        assertEquals("Лев", TextNormalizer.processText("кот"));
    }

    @Test
    public void historyKeepsTheLastFifteenOldestFirst() {
        TextNormalizer.processText("0");
        // The history arrays fill from the end: after one call slot 13 is still null, and after 16
        // calls the first input, 0, has been shifted out.
        assertNull(TextNormalizer.recentInputs[13]);
        for (int i = 1; i <= 15; i++) TextNormalizer.processText("" + i);
        assertEquals("1", TextNormalizer.recentInputs[0]);
        assertEquals("15", TextNormalizer.recentInputs[14]);
        assertEquals("15", TextNormalizer.recentOutputs[14]);
    }

    private static void reload() {
        TextNormalizer.reloadLexicon();
        Engine.awaitLexicon();
    }
}
