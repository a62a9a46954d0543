// SKELETON
package com.oblabex.makers.ringtones.viewpager;

import android.app.Activity;
import android.media.MediaPlayer;

public class ControlActivity extends Activity {
    public static final int STATE_PAUSED = 2;
    public static int playerState = 0;
    public MediaPlayer mediaPlayer;
    public void preparePlayer() {}
    public void playFile(String path) throws java.io.IOException {}
    public void stopPlayer() {}
    public void seekPlayerTo(int ms) {}
    public void openFullEditor() {}
}
