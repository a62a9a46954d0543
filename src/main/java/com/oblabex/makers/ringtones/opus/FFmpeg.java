// SKELETON
package com.oblabex.makers.ringtones.opus;

import android.content.Context;

public class FFmpeg {
    public static FFmpeg getInstance(Context context) { return new FFmpeg(); }
    public void execute(String[] args, ExecuteBinaryResponseHandler handler) {}
    public boolean killRunningProcesses() { return false; }
}
