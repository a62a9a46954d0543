package com.oblabex.makers.ringtones.opus;

/**
 * The callbacks of an FFmpeg job, all called on the main thread: onStart first, onProgress for each
 * line ffmpeg prints, onSuccess or onFailure with the whole output by exit status, then onFinish.
 */
public class ExecuteBinaryResponseHandler {

    public void onStart() {
    }

    public void onProgress(String line) {
    }

    public void onSuccess(String output) {
    }

    public void onFailure(String output) {
    }

    public void onFinish() {
    }
}
