/*
 * Tests Sett, the voice and settings screen. Most tests first load rus-RUS so that the voice list
 * holds the two installed Russian local voices. They cover choosing and colouring voices,
 * switching between local and network modes, export and import through the document picker, the
 * Google installer button, the options page with its switches and policy text, and the button that
 * opens the editor. Sett reads Main.ready and Main.locale when it is created, so the engine state
 * is set up before each build.
 */
package sia.netttsengine.ttslexx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import google.GoogleTts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettTest {
    private static Sett open() {
        // The Russian locale is loaded before Sett is created, because Sett lists voices for the
        // locale current at that moment.
        Engine.start().onLoadLanguage("rus", "RUS", "");
        return Robolectric.buildActivity(Sett.class).setup().get();
    }

    private static List<String> voices(Sett sett) {
        ListView list = sett.findViewById(R.id.list_voices);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add((String) list.getAdapter().getItem(i));
        return names;
    }

    private static int rowColor(Sett sett, int position) {
        ListView list = sett.findViewById(R.id.list_voices);
        // A fresh row view is built through the adapter, so its colour reflects the adapter's
        // current state.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv)).getCurrentTextColor();
    }

    @Test
    public void listsInstalledVoicesOfTheEngineLocaleWithTheStoredOneGreen() {
        Engine.prefs().edit().putString("rus-RUS", "ru-ru-x-ruf-local").commit();
        Sett sett = open();
        // The list is in name order, and the voice stored for rus-RUS is painted green.
        assertEquals(Arrays.asList("ru-ru-x-dfc-local", "ru-ru-x-ruf-local"), voices(sett));
        assertEquals(Color.WHITE, rowColor(sett, 0));
        assertEquals(Color.GREEN, rowColor(sett, 1));
        // Load stays hidden for Russian, which has installed voices here.
        assertEquals(View.GONE, sett.findViewById(R.id.btn_Load).getVisibility());
    }

    @Test
    public void closesAtOnceWhileTheEngineIsNotReady() {
        Engine.start();
        Main.ready = false;
        // A Sett created while the engine is not ready finishes at once.
        assertTrue(Robolectric.buildActivity(Sett.class).setup().get().isFinishing());
    }

    @Test
    public void tappingAVoiceStoresSetsSpeaksAndPaintsIt() {
        Sett sett = open();
        // Tapping a voice stores it under the locale tag, applies it to the engine, speaks the
        // sample text and repaints its row.
        shadowOf((ListView) sett.findViewById(R.id.list_voices)).performItemClick(0);
        assertEquals("ru-ru-x-dfc-local", Engine.prefs().getString("rus-RUS", ""));
        assertEquals("ru-ru-x-dfc-local", Engine.google().getCurrentVoice().getName());
        assertEquals(" 1 2 3 4 5 ", Engine.google().getLastSpokenText());
        assertEquals(Color.GREEN, rowColor(sett, 0));
    }

    @Test
    public void localAndNetworkButtonsSwitchTheModeAndHideWhileNetworkIsOff() {
        Sett sett = open();
        sett.findViewById(R.id.btn_Network).performClick();
        assertTrue(Engine.prefs().getBoolean("b_Network", false));
        // Network mode lists only network voices, and the Lex button names NET.lexx.
        assertEquals(Arrays.asList("ru-ru-x-ruf-network"), voices(sett));
        assertEquals("NET.lexx", ((TextView) sett.findViewById(R.id.btn_Lex)).getText().toString());
        sett.findViewById(R.id.btn_Local).performClick();
        assertFalse(Engine.prefs().getBoolean("b_Network", true));
        // Local mode brings back the two local voices.
        assertEquals(2, voices(sett).size());
        Engine.prefs().edit().putBoolean("b_EnableNet", false).commit();
        Sett offline = Robolectric.buildActivity(Sett.class).setup().get();
        // Sett reads b_EnableNet when it is created, so a new instance hides the network row.
        assertEquals(View.GONE, offline.findViewById(R.id.ll_Network).getVisibility());
    }

    @Test
    public void exportAndImportTheLexiconThroughTheDocumentPicker() throws Exception {
        Sett sett = open();
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.lexx");
        click(sett, "Export");
        Intent export = shadowOf(sett).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, export.getAction());
        assertEquals("TTS.lexx", export.getStringExtra(Intent.EXTRA_TITLE));
        // There is no TTS.lexx yet, so export reports an error instead of writing the picked file.
        shadowOf(sett).receiveResult(export, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Export Error", shadowOf(error).getTitle().toString());

        Engine.file("TTS.lexx", "кот=пёс\n");
        // The same export result, now with the file present, copies it byte for byte.
        shadowOf(sett).receiveResult(export, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals("кот=пёс\n", new String(Files.readAllBytes(picked.toPath()), StandardCharsets.UTF_8));

        Files.write(picked.toPath(), "дом=дым\n".getBytes(StandardCharsets.UTF_8));
        click(sett, "Import");
        Intent imports = shadowOf(sett).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, imports.getAction());
        shadowOf(sett).receiveResult(imports, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        shadowOf(Looper.getMainLooper()).idle();
        // Import replaces TTS.lexx with the picked document and confirms with a toast.
        assertEquals("TTS.lexx Import Ok", ShadowToast.getTextOfLatestToast());
        assertEquals("дом=дым\n", new String(Files.readAllBytes(new File(sett.getFilesDir(), "TTS.lexx").toPath()), StandardCharsets.UTF_8));

        // A document provider's stream may report nothing available before it is read.
        Uri document = Uri.parse("content://documents/lexx");
        // available() returns 0 here, and the import still copies all the bytes, so it reads until
        // the end of the stream.
        shadowOf(sett.getContentResolver()).registerInputStream(document, new ByteArrayInputStream("сад=сыр\n".getBytes(StandardCharsets.UTF_8)) {
            @Override public synchronized int available() { return 0; }
        });
        shadowOf(sett).receiveResult(imports, Activity.RESULT_OK, new Intent().setData(document));
        assertEquals("сад=сыр\n", new String(Files.readAllBytes(new File(sett.getFilesDir(), "TTS.lexx").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void loadOpensGooglesInstallerAndDoesNothingWithoutIt() {
        // French needs an engine download here, so Load is visible.
        Engine.start().onLoadLanguage("fra", "FRA", "");
        Sett sett = Robolectric.buildActivity(Sett.class).setup().get();
        View load = sett.findViewById(R.id.btn_Load);
        assertEquals(View.VISIBLE, load.getVisibility());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(GoogleTts.PACKAGE);
        // With the Google package gone, Load starts nothing and Sett stays open.
        load.performClick();
        assertNull(shadowOf(sett).getNextStartedActivity());
        assertFalse(sett.isFinishing());
        Engine.start();
        // After Engine.start has run again, Load opens GoogleTts.INSTALLER and closes Sett.
        load.performClick();
        assertEquals(GoogleTts.INSTALLER, shadowOf(sett).getNextStartedActivity().getComponent().getClassName());
        assertTrue(sett.isFinishing());
    }

    @Test
    public void optionsSaveTheirKeysIconSwitchDisablesOpenAndBackReturnsToTheList() {
        Sett sett = open();
        Menu menu = shadowOf(sett).getOptionsMenu();
        // The first options item switches Sett to its settings page, where these switches live.
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        ((Switch) sett.findViewById(R.id.sw_Dot)).setChecked(false);
        assertFalse(Engine.prefs().getBoolean("b_Dot", true));
        ((Switch) sett.findViewById(R.id.sw_Show)).setChecked(true);
        assertTrue(Engine.prefs().getBoolean("b_Show", false));
        ((Switch) sett.findViewById(R.id.sw_TTSLexForNet)).setChecked(true);
        assertTrue(Engine.prefs().getBoolean("b_TTSLexForNet", false));
        ((Switch) sett.findViewById(R.id.sw_EnableNet)).setChecked(false);
        assertFalse(Engine.prefs().getBoolean("b_EnableNet", true));
        Switch ee = sett.findViewById(R.id.sw_Ee);
        assertEquals(View.VISIBLE, ee.getVisibility());
        ee.setChecked(false);
        assertFalse(Engine.prefs().getBoolean("b_Ee", true));
        ((Switch) sett.findViewById(R.id.sw_Icon)).setChecked(true);
        assertTrue(Engine.prefs().getBoolean("b_Icon", false));
        // The icon switch disables the Open launcher component through the PackageManager.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, sett.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(sett, Open.class)));

        // The policy is shown inside Sett in the engine language.
        sett.findViewById(R.id.btn_pp).performClick();
        assertEquals("Политика\nконфиденциальности", ((TextView) sett.findViewById(R.id.tv_pp)).getText().toString());
        assertTrue(((TextView) sett.findViewById(R.id.tv_ppp)).getText().toString().startsWith(" – Приложение TTSLexx"));
        // Back from the settings page returns to the voice list instead of finishing.
        sett.onBackPressed();
        assertEquals(2, voices(sett).size());
    }

    @Test
    public void lexButtonOpensTheEditor() {
        Sett sett = open();
        sett.findViewById(R.id.btn_Lex).performClick();
        assertEquals(Lexx.class.getName(), shadowOf(sett).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Finds a view by its visible text and clicks the first match, so the text must be unique on
     * screen.
     */
    private static void click(Sett sett, String text) {
        ArrayList<View> found = new ArrayList<>();
        sett.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }
}
