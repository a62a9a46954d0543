/*
 * Drives the scan screen and the contact chooser under Robolectric, launching each from the intent
 * its opener actually fired, so each test also checks how the screen is reached. The scan test
 * writes two audio files and a text file into Host.storage(), clicks the list tab's scan link,
 * runs ScanActivity from the recorded intent and waits for it to finish. The contact tests reach
 * the chooser from a row menu or from the editor's save dialog and hand the recorded intent to
 * pickContact. customRingtone then reads the picked contact's CUSTOM_RINGTONE column back. await
 * bridges work on real threads and the paused main looper.
 */
package com.oblabex.makers.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.oblabex.makers.ringtones.activitys.ScanActivity;
import com.oblabex.makers.ringtones.viewpager.ControlActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import unnamed.AudioListFragment;
import unnamed.ChoiceDialog;
import unnamed.host.Host;

/** The scan screen and the contact chooser, opened as the list and the editors open them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void setUp() {
        // Host.setUp runs before every test, ahead of any file, media row or contact the test
        // adds.
        Host.setUp();
    }

    /** Idles the main looper until the condition holds (work on real threads posts back to it). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of idling plus a 10 ms sleep, about five seconds in all; the sleep
        // gives real threads time to post their results back.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checked once more after the loop, so a timeout fails here and not later on a less
        // telling assertion.
        assertTrue(done.getAsBoolean());
    }

    private static View listTab(ControlActivity main) {
        // Finds the list tab by its type rather than by its position among the activity's
        // fragments, and fails the test if none is there.
        for (Fragment f : main.getFragmentManager().getFragments())
            if (f instanceof AudioListFragment) return f.getView();
        throw new AssertionError("no list tab");
    }

    /** Opens the chooser with the intent its opener started, picks the named contact. */
    private static Activity pickContact(Intent started, String name) {
        // The opener must have targeted ChooseContactActivity; that same intent, data included,
        // then builds the chooser.
        assertEquals(ChooseContactActivity.class.getName(), started.getComponent().getClassName());
        Activity chooser = Robolectric.buildActivity(ChooseContactActivity.class, started).setup().get();
        ListView list = chooser.findViewById(android.R.id.list);
        // populateItems lays out the list's rows so that the click below can find the row holding
        // the name.
        shadowOf(list).populateItems();
        shadowOf(list).clickFirstItemContainingText(name);
        // A successful pick both sets RESULT_OK and finishes the chooser.
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertTrue(chooser.isFinishing());
        return chooser;
    }

    private static String customRingtone(long contact) {
        // Queries the single contact by appending its id to Contacts.CONTENT_URI, projecting only
        // CUSTOM_RINGTONE, which is why column 0 is read.
        try (Cursor c = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.withAppendedPath(Contacts.CONTENT_URI, "" + contact),
                new String[]{Contacts.CUSTOM_RINGTONE}, null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void scanLinkHandsTheAudioFilesToTheScanner() throws Exception {
        // Two audio files, one at the storage root and one in a subfolder, and a .txt file that
        // must not be handed on; 64 zero bytes are enough because only paths and the count are
        // checked.
        File a = new File(Host.storage(), "a.mp3");
        File b = new File(Host.storage(), "Music/b.wav");
        File text = new File(Host.storage(), "Music/notes.txt");
        // Creates Music before writing into it, since Files.write does not create parent folders.
        b.getParentFile().mkdirs();
        for (File f : new File[]{a, b, text}) Files.write(f.toPath(), new byte[64]);

        ControlActivity main = Robolectric.buildActivity(ControlActivity.class).setup().get();
        listTab(main).findViewById(R.id.tv_scan).performClick();
        // The click only starts ScanActivity through an intent, which Robolectric records; the
        // test then builds the activity from it.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), started.getComponent().getClassName());
        Activity scan = Robolectric.buildActivity(ScanActivity.class, started).setup().get();
        // The scan screen finishes itself once the scan is done, and await keeps the main looper
        // running meanwhile.
        await(scan::isFinishing);

        // Exactly the two audio paths reach the media scanner, and the toast reports the same
        // count, 2.
        assertEquals(new HashSet<>(Arrays.asList(a.getPath(), b.getPath())),
                ShadowMediaScannerConnection.getSavedPaths());
        assertEquals("Audio files found: 2", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowMenuContactEntryGivesThePickedContactTheRowsTone() throws Exception {
        File song = new File(Host.storage(), "Music/song.mp3");
        song.getParentFile().mkdirs();
        Files.write(song.toPath(), new byte[64]);
        Uri row = Host.addMediaRow(song);
        // Two contacts are added, so the pick has to match by name; Anna's id is kept to read her
        // ringtone back.
        Host.addContact("Zoe");
        long anna = Host.addContact("Anna");

        ControlActivity main = Robolectric.buildActivity(ControlActivity.class).setup().get();
        ListView list = listTab(main).findViewById(R.id.list_view);
        // The list fills in asynchronously, so the test waits until at least one row view exists.
        await(() -> list.getChildCount() > 0);
        list.getChildAt(0).findViewById(R.id.row_menu).performClick();
        // The contact entry of the row's menu dialog starts the chooser from the main activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_contact).performClick();

        pickContact(shadowOf(main).getNextStartedActivity(), "Anna");
        // The picked contact's CUSTOM_RINGTONE holds the media row's URI as a string.
        assertEquals(row.toString(), customRingtone(anna));
    }

    @Test
    public void editorClosesAfterTheContactIsPicked() throws Exception {
        File song = Host.makeTone(new File(Host.storage(), "Music/song.mp3"), 1);
        Uri row = Host.addMediaRow(song);
        long anna = Host.addContact("Anna");
        // The editor is opened with ACTION_EDIT and the file's path as its data URI.
        EditSimpleActivity editor = Robolectric.buildActivity(EditSimpleActivity.class,
                new Intent(Intent.ACTION_EDIT, Uri.parse(song.getPath()))).setup().get();
        // The dialog the editor shows once a ringtone is saved.
        new ChoiceDialog(editor, Message.obtain(editor.new UriMessageHandler(row))).show();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_choose_contact).performClick();
        // Idling lets the message sent through the editor's handler run before the started intent
        // is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(editor).getNextStartedActivity();
        Activity chooser = pickContact(started, "Anna");
        assertEquals(row.toString(), customRingtone(anna));
        // Delivers the chooser's result code to the editor as an activity result with no data
        // intent; the editor must then be finishing.
        shadowOf(editor).receiveResult(started, shadowOf(chooser).getResultCode(), null);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void chooserWithoutContactsSaysSo() {
        // No contacts are added, so the list is empty and the android.R.id.empty view must show
        // its text.
        Activity chooser = Robolectric.buildActivity(ChooseContactActivity.class,
                new Intent(Intent.ACTION_EDIT, Uri.parse("content://media/external/audio/media/1")))
                .setup().get();
        TextView empty = chooser.findViewById(android.R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No contacts", empty.getText().toString());
    }
}
