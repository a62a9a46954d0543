/*
 * Drives ControlActivity's two list tabs, fragment 0 for the list tab and fragment 1 for the
 * storage tab, against a media table filled through Host and against the RingtoneDatabase of saved
 * tones. Each test copies one generated 2 s tone to paths under Host.storage() with media rows,
 * starts the activity, and reads list contents straight from each adapter's cursor. Rows are then
 * driven through their play, menu and edit buttons and the dialogs these open, and media row flags
 * are read back by path. AsyncTasks run inline, so each load has finished once the looper idles.
 * Two provider subclasses mimic platforms that refuse updates or the artist column.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.oblabex.makers.ringtones.ChooseContactActivity;
import com.oblabex.makers.ringtones.EditSimpleActivity;
import com.oblabex.makers.ringtones.R;
import com.oblabex.makers.ringtones.RingtoneEditActivity;
import com.oblabex.makers.ringtones.viewpager.ControlActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import unnamed.host.Host;
import unnamed.host.MediaProviderStub;

/** The main screen's two lists, driven through ControlActivity. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The 2 s tone that every placed file is copied from.
     */
    private File tone;
    /**
     * Kept so tests can pause and resume the activity.
     */
    private ActivityController<ControlActivity> controller;
    private ControlActivity activity;

    /** The media table, refusing changes as the platform does without the write-settings grant. */
    public static class RefusingMedia extends MediaProviderStub {
        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Every update throws, so setting a type or a default reaches the write-settings
            // handling.
            throw new SecurityException("no WRITE_SETTINGS");
        }
    }

    /** The media table, rejecting the artist and album columns as some platforms do. */
    public static class NoArtistMedia extends MediaProviderStub {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Only queries whose projection names artist fail, so a load that retries without that
            // column still succeeds.
            if (projection != null && Arrays.asList(projection).contains("artist"))
                throw new IllegalArgumentException("Invalid column artist");
            return super.query(uri, projection, selection, args, sort);
        }
    }

    @Before
    public void setUp() {
        Host.setUp();
        // AsyncTasks execute at once on the calling thread, so list loads are done before the test
        // reads them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        tone = Host.makeTone(new File(tmp.getRoot(), "tone.mp3"), 2.0);
    }

    private File place(String path) throws Exception {
        File f = new File(Host.storage(), path);
        f.getParentFile().mkdirs();
        // Files.copy throws if the target already exists, so each path can be placed once per
        // test.
        Files.copy(tone.toPath(), f.toPath());
        Host.addMediaRow(f);
        return f;
    }

    private static void set(File f, String column, Object value) {
        ContentValues v = new ContentValues();
        // The value is stored as a string and matched to the file's row through its _data path.
        v.put(column, value.toString());
        app().getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v,
                "_data=?", new String[]{f.getPath()});
    }

    /** The media row of the file: _id, is_ringtone, is_alarm, is_notification, is_music; null without one. */
    private static int[] row(File f) {
        try (Cursor c = app().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "is_ringtone", "is_alarm", "is_notification", "is_music"},
                "_data=?", new String[]{f.getPath()}, null)) {
            // No row for the path gives null, as after a delete.
            if (!c.moveToFirst()) return null;
            return new int[]{c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3), c.getInt(4)};
        }
    }

    private static android.app.Application app() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    private void start() {
        controller = Robolectric.buildActivity(ControlActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View tab(int tab) {
        // Index 0 is the list tab and 1 the storage tab, matching the tab_list and tab_sdcard
        // clicks.
        return activity.getFragmentManager().getFragments().get(tab).getView();
    }

    private ListView list(int tab) {
        return tab(tab).findViewById(R.id.list_view);
    }

    private static List<String> titles(ListView lv) {
        List<String> out = new ArrayList<>();
        Cursor c = ((CursorAdapter) lv.getAdapter()).getCursor();
        // Reads column 2 of every cursor row, so the result follows the adapter's filtered query
        // rather than the rows on screen.
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) out.add(c.getString(2));
        return out;
    }

    private static View item(ListView lv, int position) {
        idle();
        // Idles first so the list has laid out its rows, then turns the adapter position into a
        // child index by subtracting the first visible position.
        return lv.getChildAt(position - lv.getFirstVisiblePosition());
    }

    /** Opens the row menu of the list tab's row and returns the menu dialog. */
    private Dialog menu(int tab, int position) {
        item(list(tab), position).findViewById(R.id.row_menu).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void listTabListsMediaAndSavedTonesAndSearches() throws Exception {
        // Of the files that follow, only Cafe, b and the saved tone are meant to list: the scratch
        // file, the .txt, the file deleted after its row was added and the record with no file are
        // all left out.
        place("Music/Cafe.mp3");
        set(place("Music/b.wav"), "artist", "Ann");
        place("espeak-data/scratch/s.mp3");
        place("Music/notes.txt");
        place("Music/gone.mp3").delete();
        File saved = place("ReRingtoneEditor/ringtones/made.mp3");
        RingtoneDatabase db = RingtoneDatabase.getInstance(app());
        db.insert(new RingtoneInfo(0, saved.getPath(), "Café", "me", "cuts", 1, 0, 0, 0, 1));
        db.insert(new RingtoneInfo(0, Host.storage() + "/missing.mp3", "Lost", "", "", 1, 0, 0, 0, 1));
        start();

        ListView lv = list(0);
        // The saved tone's file also has a media row, yet it appears once, under its database
        // title Café.
        assertEquals(Arrays.asList("b", "Cafe", "Café"), titles(lv));
        assertEquals(View.VISIBLE, tab(0).findViewById(R.id.tv_please).getVisibility());
        EditText search = tab(0).findViewById(R.id.search_filter_main_ui);
        search.setText("Café");   // the typed text, then its accent-free form
        // Both Cafe and Café match, and the typed search is stored in the search_history
        // preferences.
        assertEquals(Arrays.asList("Cafe", "Café"), titles(lv));
        assertTrue(app().getSharedPreferences("search_history", Context.MODE_PRIVATE)
                .getStringSet("searches", null).contains("Café"));
        search.setText("ann");
        // "ann" matches b only through its artist column.
        assertEquals(Arrays.asList("b"), titles(lv));
        tab(0).findViewById(R.id.btn_delete_search).performClick();
        // Clearing the search brings all three rows back.
        assertEquals(3, titles(lv).size());
    }

    @Test
    public void sdCardTabListsStorageAndReloads() throws Exception {
        place("Music/a.mp3");
        place("ReRingtoneEditor/x.mp3");
        place("Music/notes.txt");
        File outside = new File(tmp.getRoot(), "out.mp3");
        Files.copy(tone.toPath(), outside.toPath());
        // out.mp3 has a media row but lies outside Host.storage(), so the storage tab must leave
        // it out, along with the .txt.
        Host.addMediaRow(outside);
        start();
        activity.findViewById(R.id.tab_sdcard).performClick();
        idle();

        // Switching tabs hides the list fragment.
        assertTrue(activity.getFragmentManager().getFragments().get(0).isHidden());
        ListView lv = list(1);
        assertEquals(Arrays.asList("a", "x"), titles(lv));
        place("Music/c.mp3");
        tab(1).findViewById(R.id.tv_scan).performClick();
        // c.mp3 was placed after start and shows once the scan link reloads the tab.
        assertEquals(Arrays.asList("a", "c", "x"), titles(lv));
        EditText search = tab(1).findViewById(R.id.search_filter_main_ui);
        // The hint gives the file count, 3, with a trailing space.
        assertEquals("Found audio files: 3 ", search.getHint().toString());
        search.setText("x");
        assertEquals(Arrays.asList("x"), titles(lv));
    }

    @Test
    public void previewPlaysSeeksAndStops() throws Exception {
        place("Music/a.mp3");
        start();
        ListView lv = list(0);
        item(lv, 0).findViewById(R.id.row_play).performClick();
        // The preview plays through the activity's shared mediaPlayer.
        assertTrue(activity.mediaPlayer.isPlaying());

        View row = item(lv, 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.row_preview).getVisibility());
        // The 2 s tone's length shows as 00:02.
        assertEquals("00:02", ((TextView) row.findViewById(R.id.time_size_preview)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        // After 1.6 s of looper time, the current-time text reads 00:01.
        assertEquals("00:01", ((TextView) row.findViewById(R.id.timer_current_preview)).getText().toString());
        SeekBar bar = row.findViewById(R.id.seekbar_preview);
        // Progress 200 is taken as milliseconds: releasing the bar seeks the player to 200.
        bar.setProgress(200);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle();
        assertEquals(200, activity.mediaPlayer.getCurrentPosition());

        row.findViewById(R.id.btn_stop_preview).performClick();
        assertFalse(activity.mediaPlayer.isPlaying());
        // Stopping hides the preview controls of the row.
        assertEquals(View.GONE, item(lv, 0).findViewById(R.id.row_preview).getVisibility());
        lv.performItemClick(item(lv, 0), 0, 0);   // tapping the row plays, tapping again stops
        assertTrue(activity.mediaPlayer.isPlaying());
        lv.performItemClick(item(lv, 0), 0, 0);
        assertFalse(activity.mediaPlayer.isPlaying());
    }

    @Test
    public void pauseEndsBothListsProgressUpdates() throws Exception {
        place("Music/a.mp3");
        start();
        item(list(0), 0).findViewById(R.id.row_play).performClick();
        activity.findViewById(R.id.tab_sdcard).performClick();   // the tab change stops the preview
        idle();
        item(list(1), 0).findViewById(R.id.row_play).performClick();
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Pausing must drop the progress updates of both tabs; an empty queue after another second
        // shows none of them rescheduled itself.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void firstLoadFallsBackToTheLightColumns() throws Exception {
        // The first load asks for artist and is refused; both tabs must still list a.
        Robolectric.setupContentProvider(NoArtistMedia.class, MediaStore.AUTHORITY);
        place("Music/a.mp3");
        start();
        assertEquals(Arrays.asList("a"), titles(list(0)));
        assertEquals(Arrays.asList("a"), titles(list(1)));
    }

    @Test
    public void unplayableFileGivesThePlayError() throws Exception {
        File bad = new File(Host.storage(), "Music/bad.m4a");
        bad.getParentFile().mkdirs();
        // Three bytes named .m4a cannot be played, so the m4a error toast shows and the row's
        // preview stays hidden.
        Files.write(bad.toPath(), new byte[]{1, 2, 3});
        Host.addMediaRow(bad);
        start();
        item(list(0), 0).findViewById(R.id.row_play).performClick();
        assertEquals(activity.getString(R.string.play_error_m4a), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, item(list(0), 0).findViewById(R.id.row_preview).getVisibility());
    }

    @Test
    public void rowMenuSetsTypesAndDefaults() throws Exception {
        File a = place("Music/a.mp3");
        start();
        menu(0, 0).findViewById(R.id.dialog_set_ringtone).performClick();
        int id = row(a)[0];
        Uri own = Uri.parse("content://media/internal/audio/media/" + id);
        assertEquals(Arrays.toString(new int[]{id, 1, 0, 0, 0}), Arrays.toString(row(a)));
        assertEquals(own, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

        menu(0, 0).findViewById(R.id.dialog_settings).performClick();   // the type dialog
        Dialog types = ShadowDialog.getLatestDialog();
        RadioGroup group = types.findViewById(R.id.rad_group_set_file);
        // The type dialog opens with the ringtone button checked, from the row's flags.
        assertEquals(R.id.rad_button_ringtone, group.getCheckedRadioButtonId());
        group.check(R.id.rad_button_alarm);
        types.findViewById(R.id.btn_ok).performClick();
        // Choosing alarm and OK clears is_ringtone, sets is_alarm and makes the same URI the alarm
        // default.
        assertEquals(Arrays.toString(new int[]{id, 0, 1, 0, 0}), Arrays.toString(row(a)));
        assertEquals(own, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));

        menu(0, 0).findViewById(R.id.dialog_info).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Format: MP3", ((TextView) info.findViewById(R.id.type_file)).getText().toString());
        // The info dialog's path text ends with the file's full path.
        assertTrue(((TextView) info.findViewById(R.id.path_file)).getText().toString().endsWith(a.getPath()));

        menu(0, 0).findViewById(R.id.dialog_share).performClick();
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Share goes through a chooser wrapping an intent whose stream is that same internal URI.
        assertEquals(own, share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void typeDialogOkKeepsThePreselectedType() throws Exception {
        File a = place("Music/a.mp3");
        set(a, "is_ringtone", 1);
        start();
        for (int tab = 0; tab < 2; tab++) {
            activity.findViewById(tab == 0 ? R.id.tab_list : R.id.tab_sdcard).performClick();
            idle();
            menu(tab, 0).findViewById(R.id.dialog_settings).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
            // With is_ringtone already 1, OK without touching the radio buttons must leave it set,
            // from either tab's menu.
            assertEquals(1, row(a)[1]);
        }
    }

    @Test
    public void withoutWriteSettingsTheSystemScreenOpens() throws Exception {
        Robolectric.setupContentProvider(RefusingMedia.class, MediaStore.AUTHORITY);
        place("Music/a.mp3");
        start();
        Dialog menu = menu(0, 0);
        menu.findViewById(R.id.dialog_set_notification).performClick();
        // With updates refused, a toast explains, the system write-settings screen is requested,
        // and the menu dialog stays open.
        assertEquals(activity.getString(R.string.txt_write_settings), ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started().getAction());
        assertTrue(menu.isShowing());
    }

    @Test
    public void savedTonesHideTheSetAsEntries() throws Exception {
        place("Music/a.mp3");
        File saved = new File(Host.storage(), "ReRingtoneEditor/ringtones/made.mp3");
        saved.getParentFile().mkdirs();
        Files.copy(tone.toPath(), saved.toPath());
        RingtoneDatabase.getInstance(app()).insert(
                new RingtoneInfo(0, saved.getPath(), "made", "", "", 1, 0, 0, 0, 1));
        start();
        int[] setAs = {R.id.dialog_set_ringtone, R.id.dialog_set_notification, R.id.dialog_alarm,
                R.id.dialog_contact, R.id.dialog_settings};
        // Position 0 is the media file and position 1 the saved tone, whose menu hides all five
        // set-as entries but keeps share.
        Dialog media = menu(0, 0), own = menu(0, 1);
        for (int id : setAs) {
            assertEquals(View.VISIBLE, media.findViewById(id).getVisibility());
            assertEquals(View.GONE, own.findViewById(id).getVisibility());
        }
        assertEquals(View.VISIBLE, own.findViewById(R.id.dialog_share).getVisibility());
    }

    @Test
    public void deleteRemovesFileAndRowOrRefuses() throws Exception {
        File a = place("Music/a.mp3");
        set(a, "is_ringtone", 1);
        File dir = new File(Host.storage(), "Music/z.mp3");   // a folder with a file: delete fails
        // z.mp3 is a folder holding a file, so deleting it fails; it still has a media row and
        // therefore lists.
        new File(dir, "keep").mkdirs();
        Host.addMediaRow(dir);
        start();

        menu(0, 0).findViewById(R.id.dialog_delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.del_ring),
                ((TextView) confirm.findViewById(R.id.dialog_title)).getText().toString());
        // OK in the del_ring confirmation removes both the file and its media row, leaving only z
        // listed.
        confirm.findViewById(R.id.btn_ok).performClick();
        assertFalse(a.exists());
        assertNull(row(a));
        assertEquals(Arrays.asList("z"), titles(list(0)));

        menu(0, 0).findViewById(R.id.dialog_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // The folder survives and an alert shows del_failed.
        assertTrue(dir.exists());
        assertEquals(activity.getString(R.string.del_failed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void contactNeedsThePermissionThenOpensThePicker() throws Exception {
        File a = place("Music/a.mp3");
        shadowOf(app()).denyPermissions(Manifest.permission.WRITE_CONTACTS);
        start();
        Dialog menu = menu(0, 0);
        menu.findViewById(R.id.dialog_contact).performClick();
        // Without WRITE_CONTACTS the entry requests the permission, leaves the menu open and does
        // not touch the row's flags.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started().getAction());
        assertTrue(menu.isShowing());
        assertEquals(0, row(a)[1]);

        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        menu.findViewById(R.id.dialog_contact).performClick();
        Intent pick = started();
        assertEquals(ChooseContactActivity.class.getName(), pick.getComponent().getClassName());
        // Once granted, the chooser opens on the row's external content URI and the row is flagged
        // as a ringtone before any contact is picked.
        assertEquals("content://media/external/audio/media/" + row(a)[0], pick.getDataString());
        assertEquals(Arrays.toString(new int[]{row(a)[0], 1, 0, 0, 0}), Arrays.toString(row(a)));
    }

    private Intent edit(int tab, int position, int choice) {
        // Opens the row's edit dialog, clicks one choice and returns the intent that started.
        item(list(tab), position).findViewById(R.id.row_edit).performClick();
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
        return started();
    }

    @Test
    public void editOpensEitherEditorAndFeedbackMailOnce() throws Exception {
        File a = place("Music/a.mp3"), b = place("Music/b.mp3");
        start();
        // Position 1 on the list tab is b, and the full editor receives its file path as the data
        // string.
        Intent full = edit(0, 1, R.id.tv_interface);
        assertEquals(RingtoneEditActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(b.getPath(), full.getDataString());
        // Pausing and resuming stands for coming back from the editor, which must start one SENDTO
        // mail intent.
        controller.pause().resume();   // back from the editor: the feedback mail, once
        assertEquals(Intent.ACTION_SENDTO, started().getAction());

        activity.findViewById(R.id.tab_sdcard).performClick();
        idle();
        // On the storage tab, position 0 is a; the quick editor gets its path too.
        Intent quick = edit(1, 0, R.id.tv_rapid);
        assertEquals(EditSimpleActivity.class.getName(), quick.getComponent().getClassName());
        assertEquals(a.getPath(), quick.getDataString());
        full = edit(1, 0, R.id.tv_interface);
        assertEquals(RingtoneEditActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(a.getPath(), full.getDataString());
        controller.pause().resume();
        // The second return starts nothing, so the feedback mail is requested only once.
        assertNull(started());
    }
}
