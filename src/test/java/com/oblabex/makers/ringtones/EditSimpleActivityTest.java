/*
 * Robolectric tests drive EditSimpleActivity on a 20 s MP3 that ffmpeg makes for each test. The
 * file is a 440 Hz tone that is silent from 5 to 15 s, so ffprobe and silencedetect can show which
 * part a save kept. The setUp method writes the file, registers it through Host and opens the
 * activity; the helpers then move the slider, click buttons, run the main looper and fill in the
 * save dialog. Preview timing is driven by advancing the paused looper's clock, while saves run on
 * real threads and are polled with waitUntil. The errors test changes the ffmpeg.path property,
 * and tearDown clears it.
 */
package com.oblabex.makers.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import io.apptik.widget.MultiSlider;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import unnamed.ChoiceDialog;
import unnamed.LoadingDialog;
import unnamed.RingtoneDatabase;
import unnamed.SaveOptionsDialog;
import unnamed.SettingsUtils;
import unnamed.host.Host;

/** The quick editor on a 20 s file: tone 0..5 s, silence 5..15 s, tone 15..20 s. */
@RunWith(RobolectricTestRunner.class)
public class EditSimpleActivityTest {
    /**
     * Made fresh in setUp under Host.storage(); tests that reopen the editor open this same file.
     */
    private File song;
    /**
     * Activity under test; open does not set it, so tests that reopen must assign the returned
     * activity here.
     */
    private EditSimpleActivity a;
    /**
     * Replaced by each open; the leaving test uses it to run pause, stop and destroy.
     */
    private ActivityController<EditSimpleActivity> controller;
    /**
     * Rebound by open to the new activity's slider; thumb 0 and thumb 2 hold the bounds in trim
     * mode and thumb 1 holds the playhead.
     */
    private MultiSlider slider;

    @Before
    public void setUp() {
        Host.setUp();
        song = new File(Host.storage(), "Music/song.mp3");
        song.getParentFile().mkdirs();
        // The volume filter is 0 only while t is between 5 and 15, which gives the tone, silence,
        // tone layout the assertions depend on.
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=20",
                "-af", "volume=0:enable='between(t,5,15)'", song.getPath());
        Host.addMediaRow(song);
        a = open(song);
    }

    @After
    public void tearDown() {
        // Keeps a path set by one test from reaching the next test's ffmpeg calls.
        System.clearProperty("ffmpeg.path");
    }

    /**
     * The intent's data is a plain file path, not a content Uri; setup runs the lifecycle through
     * resume, and idle then runs any work the activity posted.
     */
    private EditSimpleActivity open(File file) {
        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(file.getPath()));
        intent.setClassName(RuntimeEnvironment.getApplication(), EditSimpleActivity.class.getName());
        controller = Robolectric.buildActivity(EditSimpleActivity.class, intent).setup();
        EditSimpleActivity activity = controller.get();
        idle();
        slider = activity.findViewById(R.id.multiSlider);
        return activity;
    }

    /**
     * Output is read to the end before waitFor, so a full pipe cannot stall the process; on a
     * non-zero exit the merged output becomes the assertion message.
     */
    private static String run(String... command) {
        try {
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes());
            assertEquals(out, 0, p.waitFor());
            return out;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static double seconds(File f) {
        // csv=p=0 prints only the bare duration value, so the trimmed output parses directly as
        // seconds.
        return Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", f.getPath()).trim());
    }

    /** Whether the file has a silent stretch of a second or more. */
    private static boolean hasSilence(File f) {
        // ffmpeg decodes to the null muxer without writing a file, and silencedetect logs
        // silence_start for each quiet stretch of at least 1 s; run merges stderr, where that log
        // is written.
        return run("ffmpeg", "-i", f.getPath(), "-af", "silencedetect=d=1", "-f", "null", "-")
                .contains("silence_start");
    }

    private static void idle() {
        // Runs only tasks that are already due; the looper clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void play(long ms) {
        // Moves the paused looper clock forward by ms and runs every task that comes due on the
        // way, so playback timers fire as if that much time had passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void waitUntil(BooleanSupplier done) {
        // Polls at most 600 times with 50 ms sleeps, about 30 s; each round idles the looper so
        // that results posted from worker threads are handled, and the final assert fails on
        // timeout.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void drag(int from, int to) {
        // Pixels per second of the padded track, taking the slider to span 20 s; for example, a
        // width of 420 with padding 10 on each side gives w = 20, so drag(0, 5) presses at x = 10
        // and releases at x = 110.
        float w = (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight()) / 20f;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            // Only ACTION_DOWN uses from; the move and the release both land on to, and y = 1
            // keeps the touch inside the view.
            float x = slider.getPaddingLeft() + w * (i == 0 ? from : to);
            slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], x, 1, 0));
        }
        idle();
    }

    private static Dialog dialog() {
        // This is the latest dialog the whole test has shown, which may belong to an earlier
        // activity after a reopen.
        return ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog d) {
        // The cast fails unless the latest dialog is an AlertDialog.
        return shadowOf((AlertDialog) d).getMessage().toString();
    }

    /** Saves through the save dialog with the name and the type's radio button. */
    private void save(String name, int type) {
        // The dialog that save opens must be a SaveOptionsDialog; type is the id of a radio button
        // in it.
        click(R.id.btn_save);
        SaveOptionsDialog d = (SaveOptionsDialog) dialog();
        ((EditText) d.findViewById(R.id.save_name)).setText(name);
        d.findViewById(type).performClick();
        d.findViewById(R.id.save_ok).performClick();
        // Only runs work that is already posted; the export continues on another thread, so
        // callers wait for its dialog or for the finish.
        idle();
    }

    private static File saved(String folder, String name) {
        // Builds the expected path from the storage setting, the folder and the sanitized name; it
        // does not check that the file exists.
        return new File(SettingsUtils.getStoragePath(RuntimeEnvironment.getApplication())
                + "/" + folder + "/" + name);
    }

    private Cursor mediaRow(File f) {
        // Looks up the audio table row whose _data is the path; it asserts that the row exists and
        // returns the cursor on it, still open.
        Cursor c = a.getContentResolver().query(MediaStore.Audio.Media.getContentUriForPath(f.getPath()),
                null, "_data=?", new String[]{f.getPath()}, null);
        assertTrue(c.moveToFirst());
        return c;
    }

    @Test
    public void opensWithTheFileLengthInTrimModeAndClosesWithoutAFile() {
        assertEquals("song.mp3", text(R.id.audio_name));
        // The length and the kept time are whole seconds of the 20 s file.
        assertEquals("20", text(R.id.textMax1));
        assertEquals("20", text(R.id.tv_time_result));
        assertEquals(0, slider.getThumb(0).getValue());
        assertEquals(20, slider.getThumb(2).getValue());
        TextView trim = a.findViewById(R.id.tv_trim);
        assertEquals(R.drawable.ic_checked_circle,
                shadowOf(trim.getCompoundDrawables()[0]).getCreatedFromResId());

        // open rebinds the slider and controller to this second activity, but a keeps the first
        // one.
        assertTrue(open(new File(Host.storage(), "Music/missing.mp3")).isFinishing());
    }

    @Test
    public void boundsFollowTheThumbsTheButtonsAndThePlayhead() {
        // Both bounds are moved by dragging, giving a selection of 5..15, which is exactly the
        // silent part.
        drag(0, 5);
        drag(20, 15);
        assertEquals("5", text(R.id.tv_start));
        assertEquals("15", text(R.id.tv_end));
        assertEquals("10", text(R.id.tv_time_result));
        // 5 + 8 = 13 while the end stays 15, so 2 s are kept.
        click(R.id.start_right_8); // 13..15
        assertEquals("2", text(R.id.tv_time_result));
        click(R.id.start_right_8); // past the end: start 20 (the length), end 20
        assertEquals("0", text(R.id.tv_time_result));
        click(R.id.start_left_30); // 0..20
        click(R.id.end_left_8); // 0..12
        click(R.id.start_right_05); // 1..12
        click(R.id.start_right_2); // 3..12
        assertEquals("9", text(R.id.tv_time_result));
        click(R.id.end_left_30); // below the start: end 0, start 0
        assertEquals("0", text(R.id.tv_time_result));
        // From 0..20, dragging the start to 5 makes the preview begin at 5.
        click(R.id.end_right_30); // 0..20
        drag(0, 5);
        click(R.id.play);
        play(2500);
        // The picked start is the playhead's whole second: 5 + 2.5 s = 7.5, which reads as 7.
        click(R.id.pick_start); // 7..20
        assertEquals("13", text(R.id.tv_time_result));
        click(R.id.play);
        play(2500);
        // An end of 9 matches 2.5 s of play from 7, so 9 − 7 = 2.
        click(R.id.pick_end); // 7..9
        assertEquals("2", text(R.id.tv_time_result));
    }

    @Test
    public void menuSwitchesTrimAndMiddleCut() {
        // The bounds 5..15 are set while still in trim mode.
        drag(0, 5);
        drag(20, 15);
        click(R.id.btn_menu);
        assertEquals(View.VISIBLE, a.findViewById(R.id.ln_menu).getVisibility());
        click(R.id.tv_middle);
        assertEquals(View.GONE, a.findViewById(R.id.ln_menu).getVisibility());
        // In middle-cut mode the kept time is the length minus the bounds: 20 − 10 = 10.
        assertEquals("10", text(R.id.tv_time_result));
        drag(5, 0);
        assertEquals("5", text(R.id.tv_time_result)); // 0..15 removed
        click(R.id.btn_menu);
        click(R.id.tv_trim);
        // Back in trim mode the same 0..15 is now the kept part.
        assertEquals("15", text(R.id.tv_time_result));
    }

    @Test
    public void previewFollowsTheMode() {
        ImageView icon = a.findViewById(R.id.play);
        drag(0, 5);
        drag(20, 15);
        click(R.id.play); // trim plays from the start: 5 s
        assertEquals(R.drawable.ic_pause_cut, shadowOf(icon.getDrawable()).getCreatedFromResId());
        play(2500);
        // 5 + 2.5 = 7.5, which reads as 7, since thumb values are whole seconds.
        assertEquals(7, slider.getThumb(1).getValue()); // the playhead
        click(R.id.play); // pause
        play(2000);
        click(R.id.play); // resume at 7
        play(1000);
        // The pause did not move the playhead; 7.5 + 1 = 8.5, which reads as 8.
        assertEquals(8, slider.getThumb(1).getValue());
        // The rewind steps back 5 s: 8.5 − 5 = 3.5.
        click(R.id.rew); // 3.5 s is before the start: 5
        play(300);
        assertEquals(5, slider.getThumb(1).getValue());
        click(R.id.ffwd);
        play(300);
        // 5 + 5 from the forward step, plus 0.3 s of play, gives 10.3.
        assertEquals(10, slider.getThumb(1).getValue());
        // 10.3 + 5.5 = 15.8 is past the end at 15, so playback stops and the playhead returns to
        // the start.
        play(5500); // trim stops at the end
        assertEquals(R.drawable.ic_play_cut, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(5, slider.getThumb(1).getValue());

        click(R.id.btn_menu);
        click(R.id.tv_middle);
        click(R.id.play); // middle cut plays from 0 and jumps over 5..15
        play(6500);
        // 5 s of the head, then a jump to 15 and 1.5 s more, gives 16.5, which reads as 16.
        assertEquals(16, slider.getThumb(2).getValue());
        // 16.5 − 5 = 11.5, which falls within the removed 5..15.
        click(R.id.rew); // 11.5 s is inside the cut: to 0
        play(300);
        assertEquals(0, slider.getThumb(0).getValue());
        click(R.id.ffwd); // 5.3 s is inside the cut: to 15
        play(300);
        // 0.3 s of play plus the 5 s step gives 5.3.
        assertEquals(15, slider.getThumb(2).getValue());
        click(R.id.stop);
        assertEquals(R.drawable.ic_play_cut, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void leavingWhilePausedReleasesThePlayerAndEndsTheLoops() throws Exception {
        // The private field is read before playback starts, so the later check applies to this
        // same player instance.
        Field field = EditSimpleActivity.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        MediaPlayer player = (MediaPlayer) field.get(a);
        click(R.id.play);
        play(1000);
        click(R.id.play); // paused: the icon blinks
        click(R.id.btn_back);
        // END is the shadow state of a MediaPlayer after release.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        controller.pause().stop().destroy();
        play(1000);
        // A next task time of zero means nothing is left on the main looper, so no blink or
        // progress loop keeps rescheduling itself.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void trimSavedAsRingtoneIsTheSelectionAndCanBecomeTheDefault() throws Exception {
        // A file already at the sanitized name forces the save onto a numbered name.
        File taken = saved("ringtones", "Mytone.mp3");
        taken.getParentFile().mkdirs();
        new FileWriter(taken).append("taken").close();
        drag(0, 5);
        drag(20, 15);
        save("My tone!", R.id.save_type_ringtone);
        // Checked right after save, before the export ends: the progress dialog has a determinate
        // bar.
        assertFalse(((LoadingDialog) dialog()).isIndeterminate()); // a bar with percent
        waitUntil(() -> dialog() instanceof ChoiceDialog);
        File out = saved("ringtones", "Mytone1.mp3"); // letters and digits; the name was taken
        // The kept 5..15 selection is 10 s; a tolerance of 0.2 allows for MP3 framing.
        assertEquals(10, seconds(out), 0.2);
        assertTrue(hasSilence(out)); // 5..15 is the silent part
        Cursor row = mediaRow(out);
        assertEquals("My tone!", row.getString(row.getColumnIndex("title"))); // the typed name
        assertEquals(a.getString(R.string.app_name_ver28), row.getString(row.getColumnIndex("artist")));
        assertEquals("ringtones", row.getString(row.getColumnIndex("album")));
        assertEquals(1, row.getInt(row.getColumnIndex("is_ringtone")));
        assertEquals(0, row.getInt(row.getColumnIndex("is_music")));
        // The duration column is in milliseconds: 10 s gives 10000.
        assertEquals(10000, row.getInt(row.getColumnIndex("duration")));
        // The content Uri is built from the row's _id, which is the form the default ringtone
        // setting is compared against.
        Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.getContentUriForPath(out.getPath()),
                row.getString(row.getColumnIndex("_id")));
        assertTrue(RingtoneDatabase.getInstance(a).getRingtones().stream()
                .anyMatch(r -> r.getPath().equals(out.getPath()) && r.getIsRingtone() == 1));
        dialog().findViewById(R.id.button_make_default).performClick();
        idle();
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void middleCutSavedAsMusicKeepsBothEnds() {
        // The mode is switched before the bounds are set here, the reverse of
        // menuSwitchesTrimAndMiddleCut.
        click(R.id.btn_menu);
        click(R.id.tv_middle);
        drag(0, 5);
        drag(20, 15);
        save("Both ends", R.id.save_type_music);
        // A music save finishes the activity without a choice dialog.
        waitUntil(a::isFinishing);
        File out = saved("music", "Bothends.mp3");
        assertEquals(10, seconds(out), 0.2);
        // Removing the silent 5..15 leaves tone at both ends, so no stretch of a second or more is
        // quiet.
        assertFalse(hasSilence(out)); // the tone of 0..5 and of 15..20
        Cursor row = mediaRow(out);
        assertEquals(1, row.getInt(row.getColumnIndex("is_music")));
        assertEquals(a.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void middleCutAtTheStartOrTheEndKeepsOnePart() {
        click(R.id.btn_menu);
        click(R.id.tv_middle);
        // Only the end thumb moves, to 5, so 0..5 is removed and 15 s remain.
        drag(20, 5); // 0..5 removed
        save("Tail", R.id.save_type_alarm);
        waitUntil(a::isFinishing);
        assertEquals(15, seconds(saved("alarms", "Tail.mp3")), 0.2);
        // The activity is reopened on the same source, because the save finished the first one.
        a = open(song);
        click(R.id.btn_menu);
        click(R.id.tv_middle);
        // Only the start thumb moves, to 15, so 15..20 is removed.
        drag(0, 15); // 15..20 removed
        save("Head", R.id.save_type_alarm);
        waitUntil(a::isFinishing);
        assertEquals(15, seconds(saved("alarms", "Head.mp3")), 0.2);
    }

    @Test
    public void notificationAndContactChoicesAfterSaving() {
        save("Note", R.id.save_type_notification);
        // LoadingDialog is excluded because it is also an AlertDialog.
        waitUntil(() -> dialog() instanceof AlertDialog && !(dialog() instanceof LoadingDialog));
        assertEquals(a.getString(R.string.default_noti_toast), message(dialog()));
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The notification default is compared by the file it points to, not by its Uri.
        assertEquals(saved("notifications", "Note.mp3").getPath(), dataOf(
                RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION)));
        assertTrue(a.isFinishing());

        a = open(song);
        save("Friend", R.id.save_type_ringtone);
        waitUntil(() -> dialog() instanceof ChoiceDialog);
        dialog().findViewById(R.id.button_choose_contact).performClick();
        idle();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(ChooseContactActivity.class.getName(), chooser.getComponent().getClassName());
        // The chooser gets the saved tone's Uri as its data.
        assertEquals(saved("ringtones", "Friend.mp3").getPath(), dataOf(chooser.getData()));
        // Returning RESULT_OK from the chooser is what finishes the activity.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, null);
        assertTrue(a.isFinishing());
    }

    private String dataOf(Uri uri) {
        // Resolves a content Uri to its _data path; the row must exist, and the cursor is left
        // open.
        Cursor c = a.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
        assertTrue(c.moveToFirst());
        return c.getString(0);
    }

    @Test
    public void errorsWriteNothingAndCancelEndsFfmpeg() throws Exception {
        // 0 + 30 is clamped to the 20 s length, and the end is already 20, so nothing is selected.
        click(R.id.start_right_30); // 20..20
        save("Short", R.id.save_type_ringtone);
        // The too-small error shows in a dialog before any export starts, which is why the file is
        // checked as absent next.
        assertEquals(a.getString(R.string.too_small_error), message(dialog()));
        assertFalse(saved("ringtones", "Short.mp3").exists());

        // false is the standard command that exits with status 1, so the export fails right away.
        System.setProperty("ffmpeg.path", "false");
        a = open(song);
        save("Fails", R.id.save_type_music);
        waitUntil(() -> dialog() instanceof AlertDialog && !(dialog() instanceof LoadingDialog));
        assertEquals(a.getString(R.string.write_error), message(dialog()));

        File pid = new File(Host.storage(), "ffmpeg.pid");
        File slow = new File(Host.storage(), "slow-ffmpeg");
        // The wrapper records its PID and then execs ffmpeg, so the PID stays the same; -re reads
        // input at its native rate, which keeps the export running long enough to cancel.
        new FileWriter(slow).append("#!/bin/sh\necho $$ > " + pid + "\nexec ffmpeg -re \"$@\"\n").close();
        slow.setExecutable(true);
        System.setProperty("ffmpeg.path", slow.getPath());
        a = open(song);
        save("Slow", R.id.save_type_music);
        waitUntil(() -> pid.length() > 0);
        // The PID file is read through cat and parsed into a handle on the running ffmpeg.
        ProcessHandle ffmpeg = ProcessHandle.of(Long.parseLong(run("cat", pid.getPath()).trim())).get();
        dialog().cancel();
        idle();
        assertTrue(a.isFinishing());
        // Throws TimeoutException unless the cancel ends ffmpeg within 10 s.
        ffmpeg.onExit().get(10, TimeUnit.SECONDS);
        Thread.sleep(500);
        idle();
        // After ffmpeg is killed, no result or error dialog replaces the loading one.
        assertTrue(dialog() instanceof LoadingDialog); // no result, no error
    }

    @Test
    public void progressIsTheLastTimeOverTheKeptLength() throws Exception {
        // The kept length is set by reflection to 20 s, so each fraction is a time over 20.
        Field kept = EditSimpleActivity.class.getDeclaredField("segmentSec");
        kept.setAccessible(true);
        kept.set(a, 20.0);
        Method parse = EditSimpleActivity.class.getDeclaredMethod("parseFfmpegProgress", String.class);
        Method offset = EditSimpleActivity.class.getDeclaredMethod("parseFfmpegProgressOffset",
                String.class, double.class);
        parse.setAccessible(true);
        offset.setAccessible(true);
        // Only the last time= counts: 10 / 20 = 0.5.
        assertEquals(0.5, (double) parse.invoke(a, "size=1kB time=00:00:02.00 time=00:00:10.00 x"), 1e-6);
        // A line without time= gives the same 0.5 as the line before.
        assertEquals(0.5, (double) parse.invoke(a, "Press [q] to stop"), 1e-6);
        // The expected 0.75 equals the 0.5 offset plus 5 / 20.
        assertEquals(0.75, (double) offset.invoke(a, "size=9kB time=00:00:05.00 x", 0.5), 1e-6);
        assertEquals(0.75, (double) offset.invoke(a, "", 0.5), 1e-6);
    }
}
