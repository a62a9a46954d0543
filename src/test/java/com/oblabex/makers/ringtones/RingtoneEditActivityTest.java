/*
 * Robolectric tests open RingtoneEditActivity with ACTION_EDIT on tones that Host writes into
 * Music/. Loading runs in the background behind a LoadingDialog, and the info text stays empty
 * until it ends, so the tests wait on that text or on the latest dialog while idling the main
 * looper. The save tests compare the output byte for byte with the source's MP3 frames between the
 * markers. They also check the saved list, the success count, the media row and the default set
 * from the follow-up dialog. Other tests cover the read, too-small and write errors, and
 * cancelling during the load.
 */
package com.oblabex.makers.ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import unnamed.AppState;
import unnamed.ChoiceDialog;
import unnamed.LoadingDialog;
import unnamed.RingtoneDatabase;
import unnamed.SoundFile;
import unnamed.host.Host;

/** The full editor's loading and saving, opened as the lists open it. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneEditActivityTest {

    /**
     * Replaced by each open; earlier activities are not torn down.
     */
    RingtoneEditActivity activity;

    @Before
    public void setUp() {
        Host.setUp();
    }

    static File tone(String name, double seconds) {
        // Each tone is written under Music/ and registered through Host before the editor opens
        // it.
        File f = Host.makeTone(new File(Host.storage(), "Music/" + name), seconds);
        Host.addMediaRow(f);
        return f;
    }

    void open(File f) {
        activity = Robolectric.buildActivity(RingtoneEditActivity.class,
                new Intent(Intent.ACTION_EDIT, Uri.parse(f.getPath()))).setup().get();
    }

    /**
     * At most 1000 rounds of 20 ms, about 20 s; each round idles the looper so that results from
     * the loading or saving thread are handled.
     */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 1000);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    String info() {
        return ((TextView) activity.findViewById(R.id.info)).getText().toString();
    }

    void load(File f) throws InterruptedException {
        open(f);
        // The info text is empty until loading ends, so non-empty text means the file has loaded.
        waitUntil(() -> !info().isEmpty());
    }

    WaveformView wave() {
        return activity.findViewById(R.id.waveform);
    }

    void click(int... ids) {
        // No idle between clicks, so each button's marker move has to happen at once.
        for (int id : ids) activity.findViewById(id).performClick();
    }

    /** The frame the editor cuts at for a marker pixel. */
    int frameAt(int pixel) {
        return wave().secondsToFrame(wave().pixelToSeconds(pixel));
    }

    /** Saves through the save dialog; returns where the tone goes. */
    File save(String name, int typeId, String folder) {
        // No idle runs here, so callers wait on a dialog for the save's result.
        click(R.id.btn_save);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.save_name)).setText(name);
        d.findViewById(typeId).performClick();
        d.findViewById(R.id.save_ok).performClick();
        // The path is built from the typed name, so callers pass names that are only letters.
        return new File(Host.storage(), "ReRingtoneEditor/" + folder + "/" + name + ".mp3");
    }

    void waitForAlert(int messageId) throws InterruptedException {
        String text = activity.getString(messageId);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && text.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    static byte[] bytes(File f, int from, int to) throws Exception {
        byte[] all = Files.readAllBytes(f.toPath());
        // A negative to means the end of the file.
        return java.util.Arrays.copyOfRange(all, from, to < 0 ? all.length : to);
    }

    /** The saved tone is in the saved list and was counted; returns its media row. */
    Uri assertPublished(File out) {
        assertTrue(RingtoneDatabase.getInstance(activity).getRingtones().stream()
                .anyMatch(r -> r.getPath().equals(out.getPath())));
        // One success per test: each test that calls this makes a single successful save.
        assertEquals(1, activity.getPreferences(Context.MODE_PRIVATE).getInt("success_count", 0));
        Uri table = MediaStore.Audio.Media.getContentUriForPath(out.getPath());
        try (Cursor c = activity.getContentResolver().query(table, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{out.getPath()}, null)) {
            // Exactly one audio row for the path, so the save did not add a duplicate.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return Uri.withAppendedPath(table, c.getString(0));
        }
    }

    @Test
    public void opensMp3AndWav() throws Exception {
        open(tone("song.mp3", 19.98));  // 766 frames once encoded: 20.01 s
        // The loading dialog was shown, with a progress bar.
        LoadingDialog loading = (LoadingDialog) ShadowDialog.getLatestDialog();
        // Read right after open, while loading still runs.
        assertEquals(ProgressDialog.STYLE_HORIZONTAL, shadowOf(loading).getProgressStyle());
        waitUntil(() -> !info().isEmpty());
        assertFalse(loading.isShowing());
        assertEquals("MP3, 44100 Hz, 64 kbps, 20.0 seconds", info());
        assertEquals(0, wave().getStart());
        // For files longer than 15 s the end marker starts at 15 s.
        assertEquals(15.0, wave().pixelToSeconds(wave().getEnd()), 0.05);
        // Shorter than 15 s: the end marker sits at the end.
        load(tone("short.wav", 10));
        assertEquals("WAV, 44100 Hz, 705 kbps, 10.0 seconds", info());
        assertEquals(wave().getMaxPos(), wave().getEnd());
    }

    @Test
    public void decodesM4aAndConvertsOpus() throws Exception {
        load(tone("song.m4a", 12));
        assertEquals("WAV, 44100 Hz, 705 kbps, 12.0 seconds", info());
        // 88200 bytes a second matches the 705 kbps shown (705600 bits / 8), so the WAV holds more
        // than the 12 s.
        assertTrue(new File(AppState.tempWavPath).length() > 12 * 88200);
        // Not load: the convert message is checked before waiting.
        open(tone("voice.opus", 6));
        assertEquals(activity.getString(R.string.convert_opus),
                shadowOf((LoadingDialog) ShadowDialog.getLatestDialog()).getMessage());
        waitUntil(() -> !info().isEmpty());
        assertTrue(info(), info().startsWith("MP3, 48000 Hz, "));
        assertTrue(info(), info().endsWith(" 6.0 seconds"));
        assertTrue(new File(AppState.tempMp3Path).exists());
    }

    @Test
    public void savesTrimAsRingtone() throws Exception {
        File src = tone("song.mp3", 20);
        load(src);
        // 2 + 2 + 0.5 + 0.5 moves the start to 5 s; the end stays at 15.
        click(R.id.start_right_2, R.id.start_right_2, R.id.start_right_05, R.id.start_right_05);
        int start = frameAt(wave().getStart());
        int end = frameAt(wave().getEnd());
        File out = save("CutOne", R.id.save_type_ringtone, "ringtones");
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ChoiceDialog);
        // The source's frames of 5..15 s: a 10 s MP3.
        SoundFile source = SoundFile.create(src.getPath(), f -> true);
        // The frames are copied, not re-encoded: the output equals the source bytes from the start
        // frame's offset to the end frame's offset.
        assertArrayEquals(bytes(src, source.getByteOffset(start), source.getByteOffset(end)), bytes(out, 0, -1));
        // Each MP3 frame holds 1152 samples, so frames × 1152 / 44100 gives seconds.
        assertEquals(10.0, SoundFile.create(out.getPath(), f -> true).getNumFrames() * 1152 / 44100.0, 0.1);
        Uri row = assertPublished(out);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_make_default).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(row, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savesMiddleCutAsNotification() throws Exception {
        File src = tone("song.mp3", 20);
        load(src);
        // Middle mode is chosen first, so the same 5..15 becomes the removed part.
        click(R.id.tv_middle, R.id.start_right_2, R.id.start_right_2, R.id.start_right_05, R.id.start_right_05);
        int start = frameAt(wave().getStart());
        int end = frameAt(wave().getEnd());
        int last = frameAt(wave().getMaxPos());
        File out = save("Middle", R.id.save_type_notification, "notifications");
        waitForAlert(R.string.default_noti_toast);
        // All but 5..15 s: 0..5 s then 15..20 s.
        SoundFile source = SoundFile.create(src.getPath(), f -> true);
        byte[] head = bytes(src, source.getByteOffset(0), source.getByteOffset(start));
        byte[] tail = bytes(src, source.getByteOffset(end), source.getByteOffset(last));
        byte[] saved = bytes(out, 0, -1);
        // The output is the head and the tail joined, with nothing else in it.
        assertEquals(head.length + tail.length, saved.length);
        assertArrayEquals(head, java.util.Arrays.copyOf(saved, head.length));
        assertArrayEquals(tail, java.util.Arrays.copyOfRange(saved, head.length, saved.length));
        assertEquals(10.0, SoundFile.create(out.getPath(), f -> true).getNumFrames() * 1152 / 44100.0, 0.1);
        Uri row = assertPublished(out);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(row, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void errors() throws Exception {
        File junk = new File(Host.storage(), "junk.mp3");
        // 5000 zero bytes with an .mp3 name cannot be read.
        Files.write(junk.toPath(), new byte[5000]);
        open(junk);
        waitForAlert(R.string.read_error);

        load(tone("song.mp3", 20));
        // The end is clamped at 0, where the start already sits.
        click(R.id.end_left_30);  // both markers at 0: nothing selected
        save("Empty", R.id.save_type_ringtone, "ringtones");
        waitForAlert(R.string.too_small_error);
        // 0..8 is selected again so that the next save reaches the write.
        click(R.id.end_right_8);
        // A file where the alarms folder should be: the write fails.
        File folder = new File(Host.storage(), "ReRingtoneEditor/alarms");
        // A plain file takes the alarms folder's name, so the folder cannot be created there.
        assertTrue(folder.getParentFile().isDirectory() && folder.createNewFile());
        save("Alarm", R.id.save_type_alarm, "alarms");
        waitForAlert(R.string.write_error);
    }

    @Test
    public void cancellingLoadingLeaves() throws Exception {
        // An m4a is decoded during loading, as decodesM4aAndConvertsOpus shows, so the dialog is
        // still up when it is cancelled.
        open(tone("song.m4a", 20));
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        loading.cancel();
        waitUntil(() -> activity.isFinishing());
        Thread.sleep(300);  // the loading thread ends too
        // Runs anything the ended loading thread posted, so its output does not reach a later
        // test.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
