/*
 * Drives the Lexx lexicon editor through its views and options menu against real TTS.lexx files in
 * the files directory. open writes the lexicon, starts the engine and shows Lexx, and each tap or
 * menu call then settles the main looper so that posted and delayed UI work finishes before the
 * asserts. The tests pin the parsing rules, the sorted preview between neighbours, the two-tap
 * confirmation for Save and DELETE, navigation tones, the field-editing keys, speaking and the log
 * pager.
 */
package sia.netttsengine.ttslexx;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.Selection;
import android.text.Spannable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LexxTest {
    private Lexx lexx;

    /**
     * A null lexicon writes no file, so Lexx opens on whatever the files directory already holds.
     */
    private Lexx open(String lexicon) throws Exception {
        if (lexicon != null) Engine.file("TTS.lexx", lexicon);
        Engine.start();
        // visible() attaches the window, which the focus and click checks below need.
        return lexx = Robolectric.buildActivity(Lexx.class).setup().visible().get();
    }

    private String text(int id) {
        return ((TextView) lexx.findViewById(id)).getText().toString();
    }

    private EditText field(int id) {
        return lexx.findViewById(id);
    }

    private void tap(int id) {
        lexx.findViewById(id).performClick();
        settle();
    }

    private void menu(int id) {
        shadowOf(lexx).getOptionsMenu().performIdentifierAction(id, 0);
        settle();
    }

    private static void settle() {
        // 100 ms of looper time also runs short postDelayed work, not just work that is already
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private String lexicon() throws Exception {
        return new String(Files.readAllBytes(new File(lexx.getFilesDir(), "TTS.lexx").toPath()), StandardCharsets.UTF_8);
    }

    private String clipboard() {
        return ((ClipboardManager) lexx.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    private ViewPager pager() {
        // The pager is the first child of the content view, so Lexx places it at the root of its
        // layout.
        return (ViewPager) ((android.view.ViewGroup) lexx.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void openingKeepsValidLinesCountsThemAndShowsNeighbouringDuplicates() throws Exception {
        // Five lines give three entries: "плохо" has no "=" and "в=" has an empty value, so the
        // title count is 3. The two "а" keys sit next to each other after sorting and are reported
        // together.
        open("а=1\nа=3\nб=2\nплохо\nв=\n");
        assertEquals("3", lexx.getTitle().toString());
        assertEquals("а=1", text(R.id.textview2));
        AlertDialog duplicates = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(" Double Entries ", shadowOf(duplicates).getTitle().toString());
        assertEquals("а=1\nа=3\n", shadowOf(duplicates).getMessage().toString());
    }

    @Test
    public void withoutALexiconSaysSoAndSharedTextBecomesTheKey() {
        Engine.start();
        // The padded text checks that the shared string is trimmed before it becomes the key.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "  слово ");
        assertEquals(Lexx.class.getName(), share.resolveActivityInfo(RuntimeEnvironment.getApplication().getPackageManager(), 0).name);
        lexx = Robolectric.buildActivity(Lexx.class, share).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("TTS.lexx not found"));
        assertEquals("0", lexx.getTitle().toString());
        assertEquals("слово", field(R.id.edittext1).getText().toString());
        // With the value field empty, the preview uses the key as its own value, and the key is
        // also copied to the clipboard.
        assertEquals("слово=слово", text(R.id.textview2));
        assertEquals("слово", clipboard());
    }

    @Test
    public void typingAKeyPreviewsItBetweenItsNeighboursAndMarksAClash() throws Exception {
        open("аб=1\nав=2\nаг=3\n");
        field(R.id.edittext1).setText("ав");
        // The empty value falls back to the key, as in the shared-text case.
        assertEquals("ав=ав", text(R.id.textview2));
        assertEquals("аб=1", text(R.id.textview1));
        assertEquals("ав=2", text(R.id.textview3));
        // textview3 shows the entry that already has this key, in red, so saving would clash with
        // it.
        assertEquals(0xFFFF6666, ((TextView) lexx.findViewById(R.id.textview3)).getCurrentTextColor());
        field(R.id.edittext2).setText(" Два ");
        // " Два " is trimmed and lower-cased before it is previewed.
        assertEquals("ав=два", text(R.id.textview2));
        field(R.id.edittext1).setText("аа");
        // "аа" sorts before every entry, so the previous slot shows the start marker and the next
        // slot shows the first entry in teal, with no clash.
        assertEquals(" ★ Beginning of TTS.lexx ★", text(R.id.textview1));
        assertEquals("аб=1", text(R.id.textview3));
        assertEquals(0xFF009999, ((TextView) lexx.findViewById(R.id.textview3)).getCurrentTextColor());
    }

    @Test
    public void saveAsksFirstThenWritesTheSortedFileAndRefusesEmptyFields() throws Exception {
        open("а=1\nв=3\n");
        field(R.id.edittext1).setText("б");
        field(R.id.edittext2).setText("2");
        tap(R.id.btn_Save);
        // The first tap only asks, sounding one tone and leaving the file untouched.
        assertEquals("Are you sure?", lexx.getTitle().toString());
        assertEquals("а=1\nв=3\n", lexicon());
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        tap(R.id.btn_Save);
        // The second tap inserts "б" in sorted position between "а" and "в".
        assertEquals("а=1\nб=2\nв=3\n", lexicon());
        assertEquals("    Ok!", lexx.getTitle().toString());
        assertEquals("б", clipboard());
        field(R.id.edittext2).setText("");
        // With an empty value, neither tap changes the file.
        tap(R.id.btn_Save);
        tap(R.id.btn_Save);
        assertEquals("а=1\nб=2\nв=3\n", lexicon());
    }

    @Test
    public void deleteAsksFirstThenRemovesTheEntryAndTheLastOneTakesTheFile() throws Exception {
        open("а=1\nб=2\n");
        // A Save tap just before does not stand in for DELETE's first tap.
        tap(R.id.btn_Save);
        // DELETE needs its own first tap: the earlier Save tap does not count, so this one only
        // asks.
        menu(R.id.item3);
        assertEquals("а=1\nб=2\n", lexicon());
        assertEquals("Are you sure?", lexx.getTitle().toString());
        // The entry about to go is shown in a stronger red while the confirmation is pending.
        assertEquals(0xFFFF3333, ((TextView) lexx.findViewById(R.id.textview2)).getCurrentTextColor());
        menu(R.id.item3);
        // The shown entry, the first one, is removed and the view moves on to the next.
        assertEquals("б=2\n", lexicon());
        assertEquals("б=2", text(R.id.textview2));
        menu(R.id.item3);
        menu(R.id.item3);
        // Deleting the only entry left removes the file itself, not just its contents, and a toast
        // follows once the looper runs.
        assertFalse(new File(lexx.getFilesDir(), "TTS.lexx").exists());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("TTS.lexx has been deleted"));
    }

    @Test
    public void upAndDownWalkTheEntriesWithAToneAtEitherEnd() throws Exception {
        open("а=1\nб=2\n");
        // item1 moves up, and at the first entry it can only sound the edge tone.
        menu(R.id.item1);
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        menu(R.id.item2);
        assertEquals("б=2", text(R.id.textview2));
        assertEquals("а=1", text(R.id.textview1));
        // item2 moves down, and on the last entry a second edge tone is played.
        menu(R.id.item2);
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
        menu(R.id.item1);
        assertEquals("а=1", text(R.id.textview2));
    }

    @Test
    public void editKeysChangeTheFields() throws Exception {
        open("а=1\n");
        EditText key = field(R.id.edittext1);
        EditText value = field(R.id.edittext2);
        ((ClipboardManager) lexx.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("l", "Сло\u0301во"));
        lexx.Paste(key);
        settle();
        assertEquals("Слово", key.getText().toString());
        lexx.lowerCase(key);
        settle();
        assertEquals("слово", key.getText().toString());
        // Quotes wraps the text in quotes with inner spaces and puts the cursor after the opening
        // quote and space, at 2. A second call strips them again.
        lexx.Quotes(key);
        settle();
        assertEquals("\" слово \"", key.getText().toString());
        assertEquals(2, key.getSelectionStart());
        lexx.Quotes(key);
        settle();
        assertEquals("слово", key.getText().toString());
        key.setText("");
        // On an empty key, regex inserts regex"" with the cursor between the quotes, at 6.
        lexx.regex(key);
        settle();
        assertEquals("regex\"\"", key.getText().toString());
        assertEquals(6, key.getSelectionStart());

        key.setText("вода");
        key.requestFocus();
        key.setSelection(2);
        // UpDown moves focus to the value field at the same cursor column, 2. The assertion after
        // insertStress shows that the value field then holds "вода".
        lexx.UpDown(key);
        settle();
        assertTrue(value.isFocused());
        assertEquals(2, value.getSelectionStart());
        // The stress mark U+0301 is inserted at the cursor, after the second character.
        lexx.insertStress(value);
        settle();
        assertEquals("во\u0301да", value.getText().toString());

        value.setSelection(0);
        // The cursor is at the start, so moving left can only sound the edge tone.
        lexx.Left(value);
        awaitTones(1);
        value.setSelection(value.length());
        lexx.Right(value);
        awaitTones(2);
    }

    /** Left and Right run on threads of their own; at either end of the field they sound the tone. */
    private static void awaitTones(int count) {
        // The 5-second deadline keeps a missing tone from hanging the test.
        long until = System.currentTimeMillis() + 5000;
        while (ShadowToneGenerator.getPlayedTones().size() < count && System.currentTimeMillis() < until) Thread.yield();
        assertEquals(count, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void speakSaysTheShownEntryRedUntilDoneAndWaitsForTheEngine() throws Exception {
        open("кот=пёс\n");
        Button speak = lexx.findViewById(R.id.btn_Speak);
        // The Lexx button is red from the speak call until the utterance finishes, and the finish
        // is handled on the main looper.
        speak.performClick();
        // The shown entry is spoken as the raw "key=value" line.
        assertEquals(Arrays.asList("кот=пёс"), Engine.google().getSpokenTextList());
        assertEquals(0xFFFF0000, ((ColorDrawable) speak.getBackground()).getColor());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((ColorDrawable) speak.getBackground()).getColor());

        // With the engine not ready, lexSpeak only posts a waiting toast. A new Lexx and a fresh
        // button are enough here.
        Main.ready = false;
        Lexx waiting = Robolectric.buildActivity(Lexx.class).create().get();
        waiting.lexSpeak(new Button(waiting));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("Waiting for Google TTS"));
    }

    @Test
    public void logPagesSelectionAndHelpToggle() throws Exception {
        open("а=1\n");
        TextNormalizer.processText("вход");
        // A long click on Save opens the log pager at page 2, the Output page.
        assertTrue(lexx.findViewById(R.id.btn_Save).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager().getCurrentItem());
        assertEquals("Output", lexx.getTitle().toString());

        pager().setCurrentItem(0, false);
        assertEquals("Input", lexx.getTitle().toString());
        TextView input = pager().findViewById(R.id.text_view);
        // The Input page lists recent inputs one per line, each led by a space.
        assertEquals(" вход\n", input.getText().toString());
        // Characters 1 to 5 select "вход" without the leading space.
        Selection.setSelection((Spannable) input.getText(), 1, 5);
        // The custom action copies the selection into the key field and the clipboard and returns
        // to the editor page, 1.
        input.getCustomSelectionActionModeCallback().onActionItemClicked(null, null);
        settle();
        assertEquals(1, pager().getCurrentItem());
        assertEquals("вход", field(R.id.edittext1).getText().toString());
        assertEquals("вход", clipboard());

        assertEquals(View.GONE, lexx.findViewById(R.id.ll_keys).getVisibility());
        // The long click on the help text stores b_tv as false, shows the key row and empties the
        // help text.
        assertTrue(lexx.findViewById(R.id.tv).performLongClick());
        assertFalse(Engine.prefs().getBoolean("b_tv", true));
        assertEquals(View.VISIBLE, lexx.findViewById(R.id.ll_keys).getVisibility());
        assertEquals("", text(R.id.tv));
    }
}
