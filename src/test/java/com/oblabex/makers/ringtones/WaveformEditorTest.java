/*
 * Exercises RingtoneEditActivity and its WaveformView on a 20 s tone generated once by an external
 * ffmpeg process, loud from 5 to 10 s and quiet elsewhere. Each test opens a fresh editor through
 * the controller, waits until the waveform is ready and the player prepared, then drives buttons,
 * touches and keys. Private fields such as startPos, endPos, scrollOffset, maxPos, dragging and
 * mediaPlayer are read by reflection, and selections are compared in seconds to within one pixel.
 * Pixel colours are read from bitmaps the view draws in native graphics mode. The last test checks
 * the view's conversions and zoom steps on a standalone WaveformView.
 */
package com.oblabex.makers.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import unnamed.AppState;
import unnamed.host.Host;

/** The full editor's waveform and markers on a 20 s WAV that is quiet but loud from 5 to 10 s. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WaveformEditorTest {
    /**
     * ARGB values the drawn pixels are compared with exactly: lines kept in the result, lines
     * removed from it, and the playhead.
     */
    private static final int KEPT = 0xFF29B6F6, REMOVED = 0xFF9E9E9E, PLAYHEAD = 0xFFFF5722;
    /**
     * Static so that ffmpeg runs once for the class; every test opens the editor on a placed copy
     * of it.
     */
    private static File tone;
    private ActivityController<RingtoneEditActivity> controller;
    private RingtoneEditActivity editor;
    /**
     * Uptime of the latest ACTION_DOWN, which touch uses as the downTime of every event of that
     * gesture.
     */
    private long downAt;

    @BeforeClass
    public static void makeTone() throws Exception {
        tone = File.createTempFile("wave20", ".wav");
        // A 440 Hz sine at amplitude 0.8 between 5 and 10 s and 0.25 elsewhere, sampled at 44100
        // Hz, 20 s long; ffmpeg has to be on the PATH for the process to start.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                "aevalsrc='if(between(t,5,10),0.8,0.25)*sin(2*PI*440*t)':s=44100:d=20", tone.getPath())
                .redirectErrorStream(true).start();
        // A non-zero exit status fails the class setup before any editor opens.
        assertEquals(0, p.waitFor());
    }

    @Before
    public void open() {
        Host.setUp();
        // The flag is static and one test sets it to true, so it is cleared before each test.
        AppState.playSelectedOnly = false;
        controller = Robolectric.buildActivity(RingtoneEditActivity.class,
                new Intent(Intent.ACTION_EDIT, Uri.parse(Host.placeAudio(tone).getPath()))).setup();
        editor = controller.get();
        // Loading the sound and preparing the player finish off the test thread, so waitFor polls
        // until both are done.
        waitFor(() -> wave().isReady() && player() != null
                && shadowOf(player()).getState() == ShadowMediaPlayer.State.PREPARED);
        draw(wave()); // the first frame tells the editor the view's width
    }

    @Test
    public void waveformShowsLoudPartsSelectionAndMarkers() throws Exception {
        WaveformView w = wave();
        click(R.id.start_right_2);
        idle();
        // Marker centres in content pixels must sit on 2 s, where start_right_2 moved the start,
        // and on 15 s, where the end already was.
        assertEquals(w.secondsToPixel(2), centre(R.id.startmarker));
        assertEquals(w.secondsToPixel(15), centre(R.id.endmarker));
        // mid is the vertical centre, which every column's line crosses; high lies a quarter of
        // the way down to it and is reached only by the loud 5 to 10 s lines.
        int mid = w.getHeight() / 2, high = mid / 4;
        Bitmap b = draw(w);
        assertEquals(KEPT, b.getPixel(w.secondsToPixel(7), high));      // loud, selected
        assertEquals(KEPT, b.getPixel(w.secondsToPixel(12), mid));      // quiet, selected
        assertFalse(b.getPixel(w.secondsToPixel(12), mid - 2) == KEPT); // quiet: short line
        assertEquals(REMOVED, b.getPixel(w.secondsToPixel(1), mid));    // before the selection
        // Renders the whole window and saves it as target/waveform-editor.png for inspection;
        // nothing asserts on that image.
        View root = editor.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/waveform-editor.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        click(R.id.tv_middle); // mode 1: the selection is removed
        b = draw(w);
        // With the selection removed the colours swap: the loud part inside it reads as removed
        // and the part before it as kept.
        assertEquals(REMOVED, b.getPixel(w.secondsToPixel(7), high));
        assertEquals(KEPT, b.getPixel(w.secondsToPixel(1), mid));
    }

    @Test
    public void dragScrollFlingTapAndButtonsMoveTheSelection() throws Exception {
        // The same gestures run at the starting zoom and one level in, so every pixel conversion
        // is used at two scales.
        for (int zoom = 0; zoom < 2; zoom++) {
            if (zoom == 1) click(R.id.zoom_in);
            WaveformView w = wave();
            // Moving the start 30 s left and the end 30 s right clamps the selection to the whole
            // file, 0 to maxPos.
            click(R.id.start_left_30, R.id.end_right_30);
            double end = w.pixelToSeconds(field("maxPos")); // 20.015 s: whole frames
            assertSelection(0, end);
            // 8 + 2 + 0.5 s moves the start to 10.5 s, and 2 + 0.5 s pulls the end 2.5 s in.
            click(R.id.start_right_8, R.id.start_right_2, R.id.start_right_05);
            click(R.id.end_left_2, R.id.end_left_05);
            assertSelection(10.5, end - 2.5);
            // The shown length is (20.015 − 2.5) − 10.5 = 7.015 s, displayed as "7".
            assertEquals("7", ((TextView) editor.findViewById(R.id.tv_time_result)).getText());
            // Dragging the start marker by −3 s shifts both ends: the start from 10.5 to 7.5 s and
            // the end from end − 2.5 to end − 5.5.
            drag(R.id.startmarker, w.secondsToPixel(-3));
            assertSelection(7.5, end - 5.5);
            // Dragging the end marker by +1 s moves only the end, from end − 5.5 to end − 4.5.
            drag(R.id.endmarker, w.secondsToPixel(1));
            assertSelection(7.5, end - 4.5);

            // A tap before the start moves the start there and plays from the tap.
            int offset = field("scrollOffset");
            // Touch x is relative to the view, so the scroll offset is subtracted from the content
            // pixel of 5 s.
            touch(w, MotionEvent.ACTION_DOWN, w.secondsToPixel(5) - offset, 0);
            touch(w, MotionEvent.ACTION_UP, w.secondsToPixel(5) - offset, 0);
            assertSelection(5, end - 4.5);
            idle();
            assertTrue(player().isPlaying());
            // The player must be playing from the tap, within 50 ms of 5000 ms.
            assertEquals(5000, player().getCurrentPosition(), 50);
            // Stopped so that the following gestures run with the player idle.
            click(R.id.stop);

            // A slow drag scrolls by the finger's distance and leaves the selection alone.
            offset = field("scrollOffset");
            touch(w, MotionEvent.ACTION_DOWN, 200, 0);
            touch(w, MotionEvent.ACTION_MOVE, 100, 50);
            // The finger reaches x = 100 at 50 ms, stays there until 390 ms and lifts at 400 ms,
            // so the gesture ends at rest and the offset grows by exactly the 100 px it moved
            // left.
            touch(w, MotionEvent.ACTION_MOVE, 100, 390); // rests before lifting
            Thread.sleep(300);
            touch(w, MotionEvent.ACTION_UP, 100, 400);
            assertEquals(offset + 100, field("scrollOffset"));
            assertSelection(5, end - 4.5);

            // A fast swipe to the left flings forward, further than the finger went.
            offset = field("scrollOffset");
            touch(w, MotionEvent.ACTION_DOWN, 250, 0);
            // 100 px in 20 ms is fast enough to count as a fling.
            touch(w, MotionEvent.ACTION_MOVE, 150, 10);
            touch(w, MotionEvent.ACTION_UP, 150, 20);
            // Five draws give the fling frames to move on; the offset must then pass the 100 px
            // the finger travelled by more than 20 px.
            for (int i = 0; i < 5; i++) draw(w);
            assertTrue(field("scrollOffset") > offset + 120);
            assertSelection(5, end - 4.5);
        }
        // A focused marker steps further with each repeat of a held D-pad key.
        View marker = editor.findViewById(R.id.startmarker);
        int start = field("startPos");
        marker.requestFocus();
        // Key-downs with repeat counts 0, 1 and 2 must move startPos by 6 pixels in all, and the
        // marker stays in the dragging state until the key-up.
        for (int repeat = 0; repeat < 3; repeat++)
            marker.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, repeat));
        assertEquals(start + 6, field("startPos"));
        assertTrue((Boolean) get("dragging"));
        marker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertFalse((Boolean) get("dragging"));
    }

    @Test
    public void zoomKeepsTheSelectionOnItsSeconds() {
        // The start moves to 2 s and the end from 15 to 14.5 s; both must hold at every zoom
        // level.
        click(R.id.start_right_2, R.id.end_left_05);
        View in = editor.findViewById(R.id.zoom_in), out = editor.findViewById(R.id.zoom_out);
        int widest = wave().getMaxPos();
        for (int i = 0; in.isEnabled(); i++) {
            click(R.id.zoom_in);
            assertSelection(2, 14.5);
            // Each zoom in doubles maxPos to within one pixel of the previous level's value.
            assertEquals(widest * 2, field("maxPos"), 1);
            widest = field("maxPos");
            // Fails the test if zoom in stays enabled after ten steps.
            assertTrue(i < 10);
        }
        assertTrue(out.isEnabled());
        while (out.isEnabled()) {
            click(R.id.zoom_out);
            assertSelection(2, 14.5);
        }
        assertTrue(in.isEnabled());
        // Back at the widest level, maxPos again spans about 20 s.
        assertEquals(20, wave().pixelToSeconds(field("maxPos")), 1);
    }

    @Test
    public void playheadIsDrawnFollowedAndPicked() {
        click(R.id.play);
        WaveformView w = wave();
        // After 3 s of playback, the second draw must show the playhead at the 3 s column, two
        // pixels from the top.
        idle(3000);
        draw(w); // updates the playhead
        assertEquals(PLAYHEAD, draw(w).getPixel(w.secondsToPixel(3), 2));
        click(R.id.pick_start);
        // pick_start sets the start to the player's current position, while the end keeps its 15
        // s.
        double start = player().getCurrentPosition() / 1000.0;
        assertSelection(start, 15);
        idle(9000);
        click(R.id.pick_end);
        assertSelection(start, player().getCurrentPosition() / 1000.0);
        // Eighty frames let the scroll follow the playhead until it sits half a view width from
        // the left edge.
        for (int i = 0; i < 80; i++) draw(w);
        int offset = field("scrollOffset");
        int playhead = w.msToPixel(player().getCurrentPosition());
        assertEquals(playhead - w.getWidth() / 2, offset); // the playhead mid-view
        assertEquals(PLAYHEAD, draw(w).getPixel(playhead - offset, 2));
    }

    @Test
    public void leavingWhilePausedEndsTheBlinkAndPolling() {
        AppState.playSelectedOnly = true; // polls the playback progress
        click(R.id.play, R.id.play); // paused: the play icon blinks
        idle(1000);
        editor.onBackPressed();
        controller.pause().stop().destroy();
        idle(1000);
        // With nothing left on the main looper, neither the blink nor the progress polling is
        // still scheduled after leaving.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void rotationKeepsSoundZoomAndSelection() {
        click(R.id.zoom_in, R.id.start_right_2, R.id.end_left_05);
        // Adding the land qualifier and firing a configuration change mimics a rotation; 600 ms of
        // idling lets the editor settle.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        idle(600);
        assertTrue(wave().isReady());
        // One zoom_in before the change must leave the view at level 5 afterwards, with the
        // selection still on 2 and 14.5 s.
        assertEquals(5, wave().getZoomLevel());
        assertSelection(2, 14.5);
    }

    @Test
    public void conversionsAndZoomRules() throws Exception {
        // A view outside any layout, fed the tone directly; with density 2, one second is 40 px,
        // so 500 ms is 20 px and 60 px is 1.5 s.
        WaveformView w = new WaveformView(editor, null);
        w.setSoundFile(unnamed.SoundFile.create(tone.getPath(), f -> true));
        w.setDensity(2);
        assertEquals(40, w.secondsToPixel(1.0));
        assertEquals(20, w.msToPixel(500));
        assertEquals(1.5, w.pixelToSeconds(60), 1e-9);
        assertEquals(250, w.pixelToMs(10));
        assertEquals(431, w.secondsToFrame(10.0)); // 44100 / 1024 frames a second
        assertEquals(801, w.getMaxPos()); // 862 frames: 20.015 s
        // Start 41, end 403 and offset 20 each double on one zoom in, to 82, 806 and 40, while
        // maxPos grows from 801 to 1601.
        w.setParameters(41, 403, 20);
        w.zoomIn();
        assertEquals(80, w.secondsToPixel(1.0));
        assertEquals(1601, w.getMaxPos());
        assertEquals(82, w.getStart());
        assertEquals(806, w.getEnd());
        assertEquals(40, w.getOffset());
        while (w.canZoomOut()) w.zoomOut();
        w.zoomOut(); // no level below the lowest
        // Extra zoomOut calls at the lowest level leave the level at 0.
        assertEquals(0, w.getZoomLevel());
        while (w.canZoomIn()) w.zoomIn();
        w.setZoomLevel(4);
        assertEquals(41, w.getStart()); // the same pixels after zooming out and back
        assertEquals(403, w.getEnd());
        w.reset();
        // After reset the view reports that it is not ready.
        assertFalse(w.isReady());
    }

    private WaveformView wave() {
        return editor.findViewById(R.id.waveform);
    }

    private MediaPlayer player() {
        return (MediaPlayer) get("mediaPlayer");
    }

    private Object get(String name) {
        try {
            // Reads a private field of RingtoneEditActivity by reflection; a missing field
            // surfaces as an AssertionError wrapping the lookup failure.
            Field f = RingtoneEditActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(editor);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private int field(String name) {
        // Unboxes the field, so it only serves int fields; any other type throws
        // ClassCastException.
        return (Integer) get(name);
    }

    private void assertSelection(double start, double end) {
        // The tolerance is one pixel converted to seconds, so it gets tighter as the view zooms
        // in.
        double pixel = wave().pixelToSeconds(1);
        assertEquals(start, wave().pixelToSeconds(field("startPos")), pixel);
        assertEquals(end, wave().pixelToSeconds(field("endPos")), pixel);
    }

    private void click(int... ids) {
        for (int id : ids) editor.findViewById(id).performClick();
    }

    private int centre(int id) {
        View marker = editor.findViewById(id);
        // Layout left plus half the width gives the marker's centre in the view; adding
        // scrollOffset puts it in the same content pixels as secondsToPixel.
        return marker.getLeft() + marker.getWidth() / 2 + field("scrollOffset");
    }

    private void drag(int marker, int dx) {
        View v = editor.findViewById(marker);
        // Drags on the marker view itself from x = 150 to 150 + dx over 20 ms; dx is in pixels.
        touch(v, MotionEvent.ACTION_DOWN, 150, 0);
        touch(v, MotionEvent.ACTION_MOVE, 150 + dx, 10);
        touch(v, MotionEvent.ACTION_UP, 150 + dx, 20);
    }

    /** A touch event ms after the last touch down. */
    private void touch(View v, int action, float x, long ms) {
        // Only a down resets the base time, so every later event of the gesture shares its
        // downTime and carries its own offset in ms.
        if (action == MotionEvent.ACTION_DOWN) downAt = SystemClock.uptimeMillis();
        // y is fixed at 20 and no modifier keys are set.
        MotionEvent e = MotionEvent.obtain(downAt, downAt + ms, action, x, 20, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static Bitmap draw(View v) {
        // The view must already be laid out, since a width or height of 0 makes createBitmap
        // throw.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void waitFor(BooleanSupplier done) {
        // Up to 1000 rounds of 10 ms, about ten seconds, idling the main looper after each sleep.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            SystemClock.sleep(0);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Turned into an AssertionError because the callers declare no checked exceptions.
                throw new AssertionError(e);
            }
            idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
