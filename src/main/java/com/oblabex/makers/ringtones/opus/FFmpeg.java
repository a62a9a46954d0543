package com.oblabex.makers.ringtones.opus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the ffmpeg program as a process, one job at a time. The program is "ffmpeg" on the PATH
 * unless the system property ffmpeg.path names another. A job runs on its own thread and posts
 * every callback to the main thread. Its output (stdout and stderr) goes to onProgress line by
 * line; ffmpeg ends its progress lines with a carriage return, which also ends a line here.
 */
public class FFmpeg {

    private static FFmpeg instance;
    private Process running;
    private Process killed;

    public static FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    public void execute(String[] args, final ExecuteBinaryResponseHandler handler) {
        final List<String> command = new ArrayList<>();
        command.add(System.getProperty("ffmpeg.path", "ffmpeg"));
        command.addAll(Arrays.asList(args));
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(handler::onStart);
        new Thread(() -> run(command, handler, main)).start();
    }

    /**
     * Ends the running process. A job ended this way calls none of its callbacks afterwards.
     */
    public synchronized void killRunningProcesses() {
        if (running != null) {
            killed = running;
            running.destroy();
        }
    }

    private void run(List<String> command, final ExecuteBinaryResponseHandler handler,
            Handler main) {
        final StringBuilder output = new StringBuilder();
        int status;
        Process process = null;
        try {
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            synchronized (this) {
                running = process;
            }
            // ffmpeg would wait on stdin to ask before overwriting; it gets no answer instead.
            process.getOutputStream().close();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append('\n');
                final String progress = line;
                post(main, process, () -> handler.onProgress(progress));
            }
            status = process.waitFor();
        } catch (IOException | InterruptedException e) {
            output.append(e.getMessage());
            status = -1;
        }
        final boolean success = status == 0;
        post(main, process, () -> {
            if (success) {
                handler.onSuccess(output.toString());
            } else {
                handler.onFailure(output.toString());
            }
            handler.onFinish();
        });
        synchronized (this) {
            if (running == process) {
                running = null;
            }
        }
    }

    /**
     * Posts the callback; when it comes to run, it is dropped if the job's process was killed.
     */
    private void post(Handler main, final Process process, final Runnable callback) {
        main.post(() -> {
            synchronized (FFmpeg.this) {
                if (process != null && process == killed) {
                    return;
                }
            }
            callback.run();
        });
    }
}
