package com.oblabex.makers.ringtones.viewpager;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.oblabex.makers.ringtones.R;

import java.io.IOException;

import unnamed.AudioListFragment;
import unnamed.SdCardFragment;

/**
 * The main screen: the list tab (AudioListFragment) and the SD card tab (SdCardFragment), one
 * shown at a time, and the preview player both use.
 */
public class ControlActivity extends Activity implements View.OnClickListener {

    public static final int STATE_STOPPED = 0;
    public static final int STATE_PLAYING = 1;
    /** The preview played to its end; the playing row's icon blinks. */
    public static final int STATE_PAUSED = 2;
    public static int playerState = STATE_STOPPED;

    public MediaPlayer mediaPlayer;

    private AudioListFragment listFragment;
    private SdCardFragment sdCardFragment;
    private TextView listTab;
    private TextView sdCardTab;
    private boolean sdCardShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control);
        listTab = findViewById(R.id.tab_list);
        sdCardTab = findViewById(R.id.tab_sdcard);
        listTab.setOnClickListener(this);
        sdCardTab.setOnClickListener(this);

        listFragment = new AudioListFragment(this);
        sdCardFragment = new SdCardFragment(this);
        getFragmentManager().beginTransaction()
                .add(R.id.fragment_container, listFragment)
                .add(R.id.fragment_container, sdCardFragment)
                .hide(sdCardFragment)
                .commit();
        markTabs();
    }

    @Override
    public void onClick(View v) {
        boolean sdCard = v.getId() == R.id.tab_sdcard;
        if (sdCard == sdCardShown) {
            return;
        }
        // The preview stops when the tab changes, and neither list keeps a playing row.
        stopPlayer();
        listFragment.resetPlayback();
        sdCardFragment.clearSelection();
        Fragment shown = sdCard ? sdCardFragment : listFragment;
        Fragment hidden = sdCard ? listFragment : sdCardFragment;
        getFragmentManager().beginTransaction().hide(hidden).show(shown).commit();
        sdCardShown = sdCard;
        markTabs();
    }

    private void markTabs() {
        listTab.setSelected(!sdCardShown);
        listTab.setTypeface(null, sdCardShown ? Typeface.NORMAL : Typeface.BOLD);
        sdCardTab.setSelected(sdCardShown);
        sdCardTab.setTypeface(null, sdCardShown ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * Leaves a fresh player, or the existing one reset, ready for playFile.
     */
    public void preparePlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playerState = STATE_PAUSED;
                }
            });
        } else {
            mediaPlayer.reset();
        }
        playerState = STATE_STOPPED;
    }

    /**
     * Plays the file from its start on the player preparePlayer left ready.
     */
    public void playFile(String path) throws IOException {
        mediaPlayer.setDataSource(path);
        mediaPlayer.prepare();
        mediaPlayer.start();
        playerState = STATE_PLAYING;
    }

    public void stopPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
        playerState = STATE_STOPPED;
    }

    public void seekPlayerTo(int ms) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(ms);
        }
    }

    /**
     * The full editor for the shown tab's selected row.
     */
    public void openFullEditor() {
        if (sdCardShown) {
            sdCardFragment.editRingtone();
        } else {
            listFragment.openRingtoneEditor();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
