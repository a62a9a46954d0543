/*
 * Runs the FFmpeg wrapper on real ffmpeg commands and records each callback as a string, checking
 * that start comes first, finish last and the result just before it. Every callback must arrive on
 * the thread that ran the test, which is the main looper's thread here, so run keeps idling that
 * looper until finish appears. The test then checks that progress output is split at carriage
 * returns and that the exit status picks success or failure.
 */
package com.oblabex.makers.ringtones.opus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ffmpeg wrapper: callbacks in order on the main thread, one per output line. */
@RunWith(RobolectricTestRunner.class)
public class FFmpegTest {

    private List<String> run(String... args) throws InterruptedException {
        List<String> events = new ArrayList<>();
        // Captured before execute so add can check that each callback was delivered back to this
        // thread.
        Thread main = Thread.currentThread();
        FFmpeg.getInstance(RuntimeEnvironment.getApplication()).execute(args,
                new ExecuteBinaryResponseHandler() {
                    void add(String event) {
                        assertEquals(main, Thread.currentThread());
                        events.add(event);
                    }

                    @Override public void onStart() { add("start"); }
                    @Override public void onProgress(String line) { add("line " + line); }
                    @Override public void onSuccess(String output) { add("success " + output); }
                    @Override public void onFailure(String output) { add("failure " + output); }
                    @Override public void onFinish() { add("finish"); }
                });
        // Up to 200 rounds of 50 ms, about ten seconds; each idle runs the callbacks posted so
        // far.
        for (int i = 0; i < 200 && !events.contains("finish"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("start", events.get(0));
        assertEquals("finish", events.get(events.size() - 1));
        return events;
    }

    @Test
    public void progressLinesEndAtCarriageReturnsAndExitStatusPicksTheResult() throws Exception {
        // A 30 s sine rendered to the null output with a stats period of 0.01 s yields many
        // progress lines.
        List<String> ok = run("-f", "lavfi", "-i", "sine=duration=30", "-stats_period", "0.01",
                "-f", "null", "-");
        long progress = ok.stream().filter(e -> e.startsWith("line ") && e.contains("time=")).count();
        assertTrue(progress > 1); // several \r-ended progress lines, each its own line
        // No recorded line keeps a carriage return, so each \r ends a line of its own.
        assertTrue(ok.stream().noneMatch(e -> e.startsWith("line ") && e.contains("\r")));
        // The event just before finish is the result, and on success it carries the output text
        // with its progress.
        assertTrue(ok.get(ok.size() - 2).startsWith("success ") && ok.get(ok.size() - 2).contains("time="));

        // A missing input file makes ffmpeg exit with an error, so onFailure gets output naming
        // the missing file.
        List<String> failed = run("-i", "/no/such/file.mp3", "/no/such/out.mp3");
        assertTrue(failed.get(failed.size() - 2).startsWith("failure ")
                && failed.get(failed.size() - 2).contains("No such file"));
    }
}
