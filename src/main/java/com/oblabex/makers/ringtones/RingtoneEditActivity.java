/*
 * Lets the user choose a stretch of an audio file on a scrollable waveform with two draggable
 * markers, preview it with MediaPlayer, and save either that stretch or the file without it as a
 * new file that is registered in MediaStore and in RingtoneDatabase. onCreate turns the intent
 * data into filePath, initViews builds the screen, and loadAudioFile starts PreloadPlayerThread to
 * prepare the player and LoadAudioThread to decode a SoundFile; Opus input is first converted to a
 * temporary MP3 with ffmpeg and then reloaded. Worker threads hand results back through uiHandler,
 * and onAudioLoaded places the first markers. startPos, endPos, maxPos, scrollOffset and
 * targetOffset are waveform pixel positions shared by the touch callbacks, the playback code and
 * updateDisplay, which redraws everything from them. Saving goes through SaveOptionsDialog,
 * saveRingtone, SaveThread and onFileSaved in that order.
 */
package com.oblabex.makers.ringtones;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.oblabex.makers.ringtones.opus.ExecuteBinaryResponseHandler;
import com.oblabex.makers.ringtones.opus.FFmpeg;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.AdsConfig;
import unnamed.Analytics;
import unnamed.AppState;
import unnamed.ChoiceDialog;
import unnamed.ExtensionUtils;
import unnamed.FormatDetector;
import unnamed.LoadingDialog;
import unnamed.MetadataReader;
import unnamed.RingtoneDatabase;
import unnamed.RingtoneInfo;
import unnamed.SaveOptionsDialog;
import unnamed.SettingsUtils;
import unnamed.SoundFile;

public class RingtoneEditActivity extends Activity implements View.OnClickListener, MarkerView.Listener, WaveformView.Listener {

    /**
     * File for filePath, read by PreloadPlayerThread, every playback path and SoundFile.create;
     * loadAudioFile and reloadAudioFile replace it whenever filePath changes.
     */
    private File audioFile;
    private String titleText;
    /**
     * Decoded audio set by LoadAudioThread and null until then; SaveThread writes ranges from it,
     * and MP3 playback maps frames to byte offsets through it.
     */
    private SoundFile soundFile;
    /**
     * True while a load is running. CancelListener clears it, ProgressCallback returns it so the
     * decoder can stop, and LoadAudioThread checks it before showing the result.
     */
    private boolean loadingActive;
    private LoadingDialog progressDialog;

    private TextView audioNameView;
    private WaveformView waveform;
    private TextView infoView;
    private MarkerView startMarker;
    private MarkerView endMarker;
    private TextView checkPlaySelected;

    /**
     * Kept in a field so that initViews, run again after a configuration change, can put the same
     * info line back.
     */
    private String infoText = "";
    /**
     * Set by pausePlayback so that togglePlayback resumes the prepared player with start() instead
     * of reloading it; stopPlayback clears it.
     */
    private boolean paused = false;

    /**
     * Bounds in file milliseconds that checkPlaybackProgress compares the playback position with.
     */
    private int limitStartMs = 0;
    private int limitEndMs = 0;
    private RelativeLayout playLayout;
    private ImageView playButton;
    private ImageView zoomInButton;
    private ImageView zoomOutButton;
    private TextView middleButton;
    private TextView trimButton;

    private LinearLayout menuLayout;
    private MediaPlayer mediaPlayer;
    private boolean playing;
    /**
     * 0 keeps the range between the markers, 1 removes it; only trimClickListener and
     * middleClickListener change it after onCreate sets 0. Every switch on it also has a case 2
     * that leaves values as they are.
     */
    private int selectionMode;
    /**
     * Marker positions in waveform pixels at the current zoom, kept between 0 and maxPos by the
     * move handlers; the zoom listeners read them back from the waveform because zooming changes
     * the scale.
     */
    private int startPos;
    private int endPos;
    /**
     * End of the current play in file milliseconds; ffwdClickListener never seeks past it.
     */
    private int endMs;
    /**
     * Waveform pixel shown at the left edge of the view; updateDisplay moves it towards
     * targetOffset a step at a time.
     */
    private int scrollOffset;
    /**
     * Last pixel of the waveform at the current zoom, taken from waveform.getMaxPos(); it stays 0
     * until audio is loaded.
     */
    private int maxPos;

    /**
     * Density-scaled insets: markerMargin is the start marker's top, markerGap the end marker's
     * distance above the waveform's bottom edge.
     */
    private int markerMargin;
    private int markerGap;
    /**
     * Fling speed in pixels; each updateDisplay moves by a thirtieth of it and takes 80 off its
     * size until it reaches 0.
     */
    private int scrollVelocity;
    /**
     * Values taken when a touch begins, so moves apply the total finger displacement to these
     * starting values rather than adding small steps.
     */
    private int offsetDragStart;
    private int endDragStart;
    private int startDragStart;
    /**
     * Measured width of the waveform, refreshed in onLayoutChanged; half of it is subtracted from
     * a position to centre that position on screen.
     */
    private int viewportWidth;
    private int targetOffset;
    private float touchStartX;
    /**
     * True while a finger is down on the waveform or a marker; it freezes fling and easing in
     * updateDisplay and makes setOffsetClamped ignore new targets.
     */
    private boolean waveTouching;
    /**
     * Time of the last touch-down; onScrollEnd treats a release within 300 ms as a tap.
     */
    private long touchDownTime;
    /**
     * Time of the last progress-dialog update, used by ProgressCallback to update at most once per
     * 100 ms.
     */
    private long lastProgressTime;
    /**
     * Track whether each marker is shown, so updateDisplay only changes alpha when the marker
     * crosses the left edge instead of on every frame.
     */
    private boolean startMarkerVisible;
    private boolean endMarkerVisible;
    /**
     * False until updateDisplay has sized waveBackground and the waveform once;
     * onConfigurationChanged clears it so the new layout is sized again.
     */
    private boolean layoutReady;
    /**
     * Set while a marker is nudged from the keyboard and cleared on release; onLayoutChanged does
     * not animate easing while it is set.
     */
    private boolean dragging;
    /**
     * Extension of filePath including the dot, or ".null" when there is none; saveRingtone uses it
     * as the output extension, replaced by ".wav" in AppState.wavMode.
     */
    private String fileExtension;
    /**
     * Path of the audio being edited. After a conversion it points at AppState.tempMp3Path or
     * AppState.tempWavPath, with previousFilePath holding the path before the swap.
     */
    private String filePath;
    private ImageView waveBackground;
    /**
     * Created on the main thread in onCreate; worker threads post their results through it so
     * views are touched only on that thread.
     */
    private Handler uiHandler;
    private FFmpeg ffmpeg;

    /**
     * Input length in seconds from getDurationSeconds, used as the divisor in parseFfmpegProgress.
     */
    private double durationSec;

    /**
     * Last parsed conversion progress, returned again for ffmpeg lines that carry no time.
     */
    private double lastProgress;

    /**
     * Set after a successful save so that onBackPressed returns RESULT_OK.
     */
    private boolean savedFlag;

    /**
     * Save category from SaveOptionsDialog's arg1: 1 alarms, 2 notifications, 3 ringtones,
     * anything else music, as the folder switches map it.
     */
    private int outputType;
    private TextView resultTimeView;
    private int blinkingDelay = 300;
    private Handler blinkingHandler = new Handler();
    /**
     * Blinks the play icon while paused. Every blinkingDelay ms it flips visibility and reposts
     * itself; only updatePlayBlink(1) or onDestroy stops it.
     */
    private Runnable blinkingRunnable = new Runnable() {
        @Override
        public void run() {
            if (playButton.isShown()) {
                playButton.setVisibility(View.GONE);
                playLayout.setEnabled(true);
                blinkingHandler.postDelayed(blinkingRunnable, blinkingDelay);
            } else {
                playButton.setVisibility(View.VISIBLE);
                playLayout.setEnabled(false);
                blinkingHandler.postDelayed(blinkingRunnable, blinkingDelay);

            }
        }
    };
    /**
     * Runs checkPlaybackProgress; removing its callbacks is what ends the polling loop.
     */
    private Handler playbackCheckHandler = new Handler();
    private Runnable playbackCheckRunnable = new Runnable() {
        @Override
        public void run() {
            checkPlaybackProgress();
        }
    };

    private Context context;
    private String previousFilePath;
    /**
     * True between onResume and onPause; dialogs from showErrorAlert and showSaveDialog, and the
     * reload progress dialog, are shown only when it is set.
     */
    private boolean resumed;
    private int screenWidth;
    private int screenHeight;
    private float density;
    /**
     * Result of FormatDetector for the current file. "opus" makes LoadAudioThread convert instead
     * of decode, and it is cleared before converting so the reload of the MP3 decodes directly.
     */
    private String detectedFormat = "";
    private InterstitialAd interstitialAd;
    /**
     * Content URI and file path delivered for request code 1; onDestroy deletes both the file and
     * its MediaStore row.
     */
    private Uri tempUri;
    private String tempFilePath;
    /**
     * File time in milliseconds where the MP3 segment given to the player starts; 0 when the whole
     * file is loaded, so adding it to getCurrentPosition always yields file time.
     */
    private int playOffsetMs;
    /**
     * Start of the current play in file milliseconds; the fallback in togglePlayback seeks to it.
     */
    private int playStartMs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        context = this;
        // Cleared per instance so a new editor returns RESULT_OK only after its own save.
        savedFlag = false;

        tempFilePath = null;
        tempUri = null;
        mediaPlayer = null;
        playing = false;
        layoutReady = false;

        // Temporary conversion outputs from an earlier session are removed before anything can
        // read them or compare filePath with them.
        new File(AppState.tempWavPath).delete();
        new File(AppState.tempMp3Path).delete();

        Analytics.logEvent(this, "onCreateEdit");

        // A file URI is used only when its file exists; any other scheme is taken as a path
        // string, and the temporary paths are refused because they are overwritten by conversion.
        // With no data filePath becomes "", which fails the existence check below.
        Uri data = this.getIntent().getData();
        if (data != null) {
            if (isFileUri(data)) {
                File file = new File(URI.create(data.toString()).getPath());
                if (file.exists()) {
                    filePath = file.getPath();
                }
            } else {
                filePath = this.getIntent().getData().toString();
                if (filePath.equals(AppState.tempWavPath) || filePath.equals(AppState.tempMp3Path)) {
                    showErrorDialogRes(new Exception("error"), R.string.read_error);
                }
            }
        } else {
            filePath = "";
        }

        // finishEditing goes through onBackPressed to finish(); returning here skips initViews for
        // a file that cannot be opened.
        if (filePath == null || !new File(filePath).exists()) {
            finishEditing();
            return;
        }

        soundFile = null;
        dragging = false;
        selectionMode = 0;
        uiHandler = new Handler();
        // initViews has to come first because loadAudioFile writes to audioNameView.
        initViews();
        loadAudioFile();
        if (!SettingsUtils.hasStorageAccess(this)) {
            SettingsUtils.requestStorageAccess(this);
        }
        if (AdsConfig.showAds) {
            LinearLayout llAdsContainer = findViewById(R.id.ll_ads_container_common);
            loadInterstitialAd();

            // The shared banner is placed only on screens at least 500 dp high.
            if (isTallScreen()) {
                showAdInContainer(llAdsContainer, MainActivity.adView);
            }
        }
    }

    @Override
    public void onPause() {
        // Stopping here keeps audio from playing while the editor is hidden, and clearing resumed
        // suppresses dialogs until onResume.
        Analytics.logEvent(this, "onPauseEdit");
        resumed = false;
        if (playing) {
            stopPlayback();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.logEvent(this, "onResumeEdit");
        resumed = true;
    }

    @Override
    protected void onDestroy() {
        // The banner is a static shared with MainActivity; it is destroyed and cleared here, so a
        // later showAdInContainer gets null and returns early.
        if (MainActivity.adView != null) {
            MainActivity.adView.destroy();
            MainActivity.adView = null;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // Only a file delivered through request code 1 sets tempFilePath; deletion failures show
        // an error dialog.
        if (tempFilePath != null) {
            try {
                boolean deleted = new File(tempFilePath).delete();
                if (!deleted) {
                    showErrorDialogRes(new Exception(), R.string.del_tmp_error);
                }
                getContentResolver().delete(tempUri, null, null);
            } catch (Exception e) {
                showErrorDialogRes(e, R.string.del_tmp_error);
            }
        }
        // Nothing restarts the blink or the progress polling on resume, so both end here.
        blinkingHandler.removeCallbacks(blinkingRunnable);
        playbackCheckHandler.removeCallbacks(playbackCheckRunnable);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Request code 2 is the contact picker from openContactPicker, and the editor finishes
        // whatever it returns. Request code 1 brings a content URI whose MediaStore path replaces
        // filePath and is reloaded; a cancel or a missing intent finishes the editor.
        if (requestCode == 2) {
            finishEditing();
        } else if (requestCode == 1) {
            if (resultCode != Activity.RESULT_OK) {
                finishEditing();
                return;
            }
            if (result == null) {
                finishEditing();
                return;
            }
            tempUri = result.getData();
            tempFilePath = getPathFromUri(tempUri);
            filePath = tempFilePath;
            loadAudioFile();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The zoom level is read before initViews, which resets the waveform; ZoomRestoreTask puts
        // it back 500 ms later on the rebuilt views.
        int currentZoomLevel = waveform.getZoomLevel();
        super.onConfigurationChanged(newConfig);
        layoutReady = false;
        initViews();
        updateZoomButtons();

        uiHandler.postDelayed(new ZoomRestoreTask(currentZoomLevel), 500);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_SPACE:
                // Space stops the blinking first so the icon is visible before the state changes.
                updatePlayBlink(1);
                togglePlayback();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onLayoutChanged() {
        // Each call advances one animation step, and updateDisplay runs only while the offset is
        // still easing, playback is on or a fling is decaying, so redrawing stops once motion
        // ends.
        viewportWidth = waveform.getMeasuredWidth();

        if (targetOffset != scrollOffset && !dragging) updateDisplay();
        else if (playing) {
            updateDisplay();
        } else if (scrollVelocity != 0) {
            updateDisplay();
        }
    }

    @Override
    public void onScrollStart(float x) {
        waveTouching = true;
        touchStartX = x;
        offsetDragStart = scrollOffset;
        scrollVelocity = 0;
        touchDownTime = System.currentTimeMillis();
        if (menuLayout != null && menuLayout.isShown()) {
            menuLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onScroll(float x) {
        // Dragging left scrolls forward. Example: offsetDragStart 200, touchStartX 500 and x 420
        // give 200 + 80 = 280, clamped to 0..maxPos.
        scrollOffset = clampToDuration(
                (int) (offsetDragStart + (touchStartX - x)));
        updateDisplay();
    }

    @Override
    public void onScrollEnd() {
        waveTouching = false;
        targetOffset = scrollOffset;

        // A touch held 300 ms or longer was a scroll and ends here; a shorter one is a tap.
        long delta = System.currentTimeMillis() - touchDownTime;
        if (delta >= 300) return;

        if (playing) {
            stopPlayback();
        }
        updatePlayBlink(1);
        // touchStartX + scrollOffset is the tapped waveform pixel; adjustForTouch may widen the
        // selection to include it before playback starts there.
        adjustForTouch((int) (touchStartX + scrollOffset));
        playFromPosition((int) (touchStartX + scrollOffset));
    }

    @Override
    public void onFling(float velocity) {
        waveTouching = false;
        targetOffset = scrollOffset;
        // Negated so that a finger moving right scrolls back towards the start.
        scrollVelocity = (int) -velocity;
        updateDisplay();
    }

    @Override
    public void onMarkerStartDrag(MarkerView marker, float x) {
        waveTouching = true;
        touchStartX = x;
        // Both markers are recorded because moving the start marker shifts the end marker with it.
        startDragStart = startPos;
        endDragStart = endPos;

        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(marker.getWindowToken(), 0);
    }

    @Override
    public void onMarkerMove(MarkerView marker, float x) {
        // Offset from where the drag began, applied to the starting positions. Example: start 100,
        // end 400, dx 50 gives 150 and 450, keeping the length unless a clamp cuts it.
        float dx = x - touchStartX;

        if (marker == startMarker) {
            startPos = clampToDuration((int) (startDragStart + dx));
            endPos = clampToDuration((int) (endDragStart + dx));
        } else {
            // The end marker moves alone and cannot pass below the start marker.
            endPos = clampToDuration((int) (endDragStart + dx));
            if (endPos < startPos)
                endPos = startPos;
        }

        updateDisplay();
    }

    @Override
    public void onMarkerDragEnd(MarkerView marker) {
        waveTouching = false;
        if (marker == startMarker) {
            centerOnStartMarker();
        } else {
            centerOnEndMarker();
        }
    }

    @Override
    public void onMarkerNudgeLeft(MarkerView marker, int pixels) {
        dragging = true;
        int oldStartPos;
        if (marker == startMarker) {
            oldStartPos = startPos;
            startPos = clampToDuration(startPos - pixels);
            // End moves by the distance start actually moved after clamping. Example: start 10,
            // nudge 30 makes start 0, so end moves back 10, not 30.
            endPos = clampToDuration(endPos - (oldStartPos - startPos));
            centerOnStartMarker();
        }
        if (marker == endMarker) {
            // With both markers on the same pixel, moving the end left drags the start along so
            // end stays at or after start.
            if (endPos == startPos) {
                startPos = clampToDuration(startPos - pixels);
                endPos = startPos;
            } else {
                endPos = clampToDuration(endPos - pixels);
            }
            centerOnEndMarker();
        }
        updateDisplay();
    }

    @Override
    public void onMarkerNudgeRight(MarkerView marker, int pixels) {
        dragging = true;
        int oldStartPos;
        if (marker == startMarker) {
            oldStartPos = startPos;
            // Start and end are clamped to maxPos separately, so near the end of the file the
            // selection gets shorter rather than running past it.
            startPos += pixels;
            if (startPos > maxPos) {
                startPos = maxPos;
            }
            endPos += startPos - oldStartPos;
            if (endPos > maxPos) {
                endPos = maxPos;
            }
            centerOnStartMarker();
        }
        if (marker == endMarker) {
            endPos += pixels;
            if (endPos > maxPos) {
                endPos = maxPos;
            }
            centerOnEndMarker();
        }
        updateDisplay();
    }

    @Override
    public void onMarkersReleased() {
        dragging = false;
        updateDisplay();
    }

    @Override
    public void onMarkerTap(MarkerView marker) {
    }

    @Override
    public void onMarkersIdle() {
    }

    @Override
    public void onMarkerTouchUp(MarkerView marker) {
        dragging = false;
        // Centres the released marker, then redraws again 100 ms later so the final position is
        // drawn once the offset has settled.
        if (marker == startMarker) {
            scrollToStartPos();
        } else {
            scrollToEndPos();
        }
        uiHandler.postDelayed(new UpdateDisplayTask(), 100);
    }

    /**
     * Rebuilds the whole screen from R.layout.editor and rebinds every listener; run from onCreate
     * and again from onConfigurationChanged, so every view field is replaced each time while
     * soundFile, infoText and the marker positions carry over.
     */
    private void initViews() {
        setContentView(R.layout.editor);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        // Example: density 2.0 gives a 30 px top margin for the start marker and a 20 px gap under
        // the end marker.
        markerMargin = (int) (15.0F * density);
        markerGap = (int) (10.0F * density);

        playButton = findViewById(R.id.play);
        playButton.setOnClickListener(playClickListener);

        playLayout = findViewById(R.id.layout_play);
        playLayout.setOnClickListener(playClickListener);

        findViewById(R.id.stop).setOnClickListener(stopClickListener);
        findViewById(R.id.rew).setOnClickListener(rewClickListener);
        findViewById(R.id.ffwd).setOnClickListener(ffwdClickListener);
        zoomInButton = findViewById(R.id.zoom_in);
        zoomInButton.setOnClickListener(zoomInClickListener);
        zoomInButton.bringToFront();

        zoomOutButton = findViewById(R.id.zoom_out);
        zoomOutButton.setOnClickListener(zoomOutClickListener);
        zoomOutButton.bringToFront();

        findViewById(R.id.btn_back).setOnClickListener(backClickListener);
        trimButton = findViewById(R.id.tv_trim);
        trimButton.setOnClickListener(trimClickListener);
        middleButton = findViewById(R.id.tv_middle);
        middleButton.setOnClickListener(middleClickListener);
        findViewById(R.id.btn_save).setOnClickListener(saveClickListener);
        checkPlaySelected = findViewById(R.id.check_play_selected);
        checkPlaySelected.setOnClickListener(checkClickListener);
        if (AppState.playSelectedOnly) {
            checkPlaySelected.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_only, 0, 0, 0);
        } else {
            checkPlaySelected.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_uncheck_only, 0, 0, 0);
        }
        waveBackground = findViewById(R.id.wave_background);

        updatePlayButton();

        waveform = findViewById(R.id.waveform);
        waveform.setListener(this);

        infoView = findViewById(R.id.info);
        infoView.setText(infoText);

        // maxPos stays 0 until a SoundFile exists; after a rotation the loaded file is handed to
        // the fresh waveform so maxPos is correct again.
        maxPos = 0;

        if (waveform != null) {
            waveform.reset();
        }

        if (soundFile != null) {
            waveform.setSoundFile(soundFile);
            waveform.setDensity(density);
            maxPos = waveform.getMaxPos();
        }

        startMarker = findViewById(R.id.startmarker);
        startMarker.setListener(this);
        // Both markers begin shown; updateDisplay hides one whenever it scrolls off the left edge.
        setMarkerAlpha(startMarker, 255.0F);
        startMarker.setFocusable(true);
        startMarker.setFocusableInTouchMode(true);
        startMarkerVisible = true;

        endMarker = findViewById(R.id.endmarker);
        endMarker.setListener(this);
        setMarkerAlpha(endMarker, 255.0F);
        endMarker.setFocusable(true);
        endMarker.setFocusableInTouchMode(true);
        endMarkerVisible = true;

        audioNameView = findViewById(R.id.audio_name);
        audioNameView.setText(getDisplayName());

        findViewById(R.id.btn_menu).setOnClickListener(menuClickListener);
        menuLayout = this.findViewById(R.id.ln_menu);
        menuLayout.setOnClickListener(null);
        findViewById(R.id.start_left_05).setOnClickListener(this);
        findViewById(R.id.start_left_2).setOnClickListener(this);
        findViewById(R.id.start_left_8).setOnClickListener(this);
        findViewById(R.id.start_left_30).setOnClickListener(this);

        findViewById(R.id.start_right_05).setOnClickListener(this);
        findViewById(R.id.start_right_2).setOnClickListener(this);
        findViewById(R.id.start_right_8).setOnClickListener(this);
        findViewById(R.id.start_right_30).setOnClickListener(this);

        findViewById(R.id.end_left_05).setOnClickListener(this);
        findViewById(R.id.end_left_2).setOnClickListener(this);
        findViewById(R.id.end_left_8).setOnClickListener(this);
        findViewById(R.id.end_left_30).setOnClickListener(this);

        findViewById(R.id.end_right_05).setOnClickListener(this);
        findViewById(R.id.end_right_2).setOnClickListener(this);
        findViewById(R.id.end_right_8).setOnClickListener(this);
        findViewById(R.id.end_right_30).setOnClickListener(this);

        findViewById(R.id.pick_start).setOnClickListener(this);
        findViewById(R.id.pick_end).setOnClickListener(this);

        resultTimeView = findViewById(R.id.tv_time_result);

        // Places the markers and sizes the waveform for the new views.
        updateDisplay();
    }

    /**
     * 1 cancels the blink loop and leaves the play icon showing; any other value starts
     * blinkingRunnable.
     */
    private void updatePlayBlink(int state) {
        if (state == 1) {
            blinkingHandler.removeCallbacks(blinkingRunnable);
            playButton.setImageResource(R.drawable.ic_play_cut);
            playButton.setVisibility(View.VISIBLE);
        } else {
            blinkingHandler.postDelayed(blinkingRunnable, blinkingDelay);
        }
    }

    private String getDisplayName() {
        if (filePath == null || filePath.isEmpty()) {
            return "";
        }

        String path = filePath;
        File file = new File(path);

        // A path that is not an existing file, such as a content URI string, is shown as it is.
        return file.exists() ? file.getName() : path;
    }

    private void loadAudioFile() {
        audioNameView.setText(getDisplayName());
        audioFile = new File(filePath);
        fileExtension = getExtension(filePath);

        // Title and artist are read only here, so after a conversion the window title still names
        // the original file.
        MetadataReader meta = new MetadataReader(this, filePath);
        titleText = meta.title;

        String artist = meta.artist;
        setTitle(
                artist != null && artist.length() > 0
                        ? titleText + " - " + artist
                        : titleText
        );

        lastProgressTime = System.currentTimeMillis();
        loadingActive = true;

        // An "opus" result sends LoadAudioThread to convertToMp3 instead of decoding, and that
        // dialog says a conversion is running.
        detectedFormat = FormatDetector.detect(ExtensionUtils.parse(filePath), filePath);

        if (detectedFormat.equalsIgnoreCase("opus")) {
            progressDialog = new LoadingDialog(
                    this,
                    getString(R.string.loading),
                    getString(R.string.convert_opus),
                    1
            );
        } else {
            if (fileExtension.equalsIgnoreCase(".m4a")) {
                progressDialog = new LoadingDialog(
                        this,
                        getString(R.string.loading),
                        "",
                        0
                );
            } else {
                progressDialog = new LoadingDialog(
                        this,
                        getString(R.string.loading),
                        "",
                        1
                );
            }
        }

        // Cancelling the dialog runs CancelListener, which stops the load and leaves the editor.
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new CancelListener());
        progressDialog.show();

        ProgressCallback progressCallback = new ProgressCallback();
        // PreloadPlayerThread and LoadAudioThread run at the same time, both reading audioFile;
        // the player may be ready before or after decoding ends.
        previousFilePath = "";
        new PreloadPlayerThread().start();
        new LoadAudioThread(progressCallback).start();
    }

    /**
     * Loads the temporary file a conversion produced: no metadata is read, and the old player is
     * released before a new one is prepared from the new path.
     */
    private void reloadAudioFile() {
        audioFile = new File(filePath);
        fileExtension = this.getExtension(filePath);

        lastProgressTime = System.currentTimeMillis();
        loadingActive = true;
        progressDialog = new LoadingDialog(
                this,
                getString(R.string.loading),
                "",
                1
        );

        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new CancelListener());
        // A conversion can finish while the editor is paused; the dialog is then not shown.
        if (resumed) {
            progressDialog.show();
        }

        ProgressCallback progressCallback = new ProgressCallback();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        new PreloadPlayerThread().start();
        new LoadAudioThread(progressCallback).start();
    }

    /**
     * Runs on the UI thread from LoadCompleteTask once soundFile is decoded.
     */
    private void onAudioLoaded() {
        waveform.setSoundFile(soundFile);
        waveform.setDensity(density);
        maxPos = waveform.getMaxPos();
        waveTouching = false;
        // A new file starts unscrolled with no fling in progress.
        scrollOffset = 0;
        targetOffset = 0;
        scrollVelocity = 0;
        setInitialMarkers();

        // The first selection is 0 to 15 s; a shorter file has its end clamped to the last pixel.
        if (endPos > maxPos) {
            endPos = maxPos;
        }

        // Example: "MP3, 44100 Hz, 128 kbps, 183.4 seconds", with the type forced to WAV for the
        // temporary WAV file.
        String type = filePath.equals(AppState.tempWavPath)
                ? "WAV" : soundFile.getFiletype();

        infoText = type + ", "
                + soundFile.getSampleRate() + " Hz, "
                + soundFile.getBitrate() + " kbps, "
                + formatDuration(maxPos) + " "
                + getResources().getString(R.string.seconds);
        infoView.setText(infoText);

        updateDisplay();
    }

    /**
     * Redraws the whole editor from the shared position fields; synchronized because the playback
     * methods and their completion listeners call it too.
     */
    private synchronized void updateDisplay() {

        int actualScrollOffset;
        if (mediaPlayer != null && this.playing) {

            // While playing, the view follows the playhead: getCurrentPosition plus playOffsetMs
            // is file time, turned into a pixel and centred on screen.
            int now = this.mediaPlayer.getCurrentPosition() + this.playOffsetMs;
            int playbackPos = this.waveform.msToPixel(now);
            this.waveform.setPlayback(playbackPos);
            actualScrollOffset = playbackPos - this.viewportWidth / 2;
            this.setOffsetClamped(actualScrollOffset);
        }

        if (!this.waveTouching) {
            if (this.scrollVelocity != 0) {
                // Fling: move by the velocity and let it decay
                actualScrollOffset = this.scrollVelocity / 30;

                if (this.scrollVelocity > 80) {
                    this.scrollVelocity -= 80;
                } else if (this.scrollVelocity < -80) {
                    this.scrollVelocity += 80;
                } else {
                    this.scrollVelocity = 0;
                }

                this.scrollOffset += actualScrollOffset;
                // Stops the fling at either end: the view centre may not pass maxPos and the
                // offset may not go below 0.
                if (this.scrollOffset + this.viewportWidth / 2 > this.maxPos) {
                    this.scrollOffset = this.maxPos - this.viewportWidth / 2;
                    this.scrollVelocity = 0;
                }

                if (this.scrollOffset < 0) {
                    this.scrollOffset = 0;
                    this.scrollVelocity = 0;
                }

                this.targetOffset = this.scrollOffset;
            } else {
                // Ease the offset towards its target
                actualScrollOffset = this.targetOffset - this.scrollOffset;
                int offsetDelta = 0;
                if (actualScrollOffset <= 0) {
                    if (actualScrollOffset < 0) {
                        offsetDelta = (actualScrollOffset < -10)
                                ? (actualScrollOffset / 10) : -1;
                    }
                } else {
                    offsetDelta = (actualScrollOffset > 10)
                            ? (actualScrollOffset / 10) : 1;
                }
                this.scrollOffset += offsetDelta;
            }
        }

        this.waveform.setParameters(this.startPos, this.endPos, this.scrollOffset);
        this.waveform.invalidate();

        // Centres the start marker on startPos; once its right edge is left of the screen it is
        // hidden and parked at x 0.
        actualScrollOffset = this.startPos - this.scrollOffset - this.startMarker.getWidth() / 2;
        if (this.startMarker.getWidth() + actualScrollOffset < 0) {
            if (this.startMarkerVisible) {
                setMarkerAlpha(this.startMarker, 0.0F);
                this.startMarkerVisible = false;
            }
            actualScrollOffset = 0;
        } else {
            if (!this.startMarkerVisible) {
                // Shown again through uiHandler, so the alpha change happens outside this pass.
                this.uiHandler.postDelayed(new StartMarkerFadeIn(), 0);
            }
        }

        int endX = this.endPos - this.scrollOffset - this.endMarker.getWidth() / 2;
        if (this.endMarker.getWidth() + endX < 0) {
            if (this.endMarkerVisible) {
                setMarkerAlpha(this.endMarker, 0.0F);
                this.endMarkerVisible = false;
            }
            endX = 0;
        } else {
            if (!this.endMarkerVisible) {
                this.uiHandler.postDelayed(new EndMarkerFadeIn(), 0);
            }
        }

        // Done once per initViews: the background spans the screen width and the waveform takes a
        // third of the screen height.
        if (!this.layoutReady) {
            this.waveBackground.setLayoutParams(new AbsoluteLayout.LayoutParams(
                    this.screenWidth,
                    AbsoluteLayout.LayoutParams.WRAP_CONTENT,
                    0,
                    0)
            );

            this.waveform.setLayoutParams(new AbsoluteLayout.LayoutParams(
                    AbsoluteLayout.LayoutParams.WRAP_CONTENT,
                    this.screenHeight / 3,
                    0,
                    0)
            );

            this.layoutReady = true;
        }

        this.startMarker.setLayoutParams(new AbsoluteLayout.LayoutParams(
                AbsoluteLayout.LayoutParams.WRAP_CONTENT,
                AbsoluteLayout.LayoutParams.WRAP_CONTENT,
                actualScrollOffset,
                markerMargin)
        );

        // The end marker sits near the bottom of the waveform, markerGap above its lower edge.
        this.endMarker.setLayoutParams(new AbsoluteLayout.LayoutParams(
                AbsoluteLayout.LayoutParams.WRAP_CONTENT,
                AbsoluteLayout.LayoutParams.WRAP_CONTENT,
                endX,
                waveform.getMeasuredHeight() - endMarker.getHeight() - markerGap)
        );

        updateResultText();
    }

    private void updatePlayButton() {
        if (playing) {
            playButton.setImageResource(R.drawable.ic_pause_cut);
        } else {
            playButton.setImageResource(R.drawable.ic_play_cut);
        }
    }

    private void setInitialMarkers() {
        // 0 and 15 seconds converted to pixels at the current zoom.
        startPos = waveform.secondsToPixel(0.0);
        endPos = waveform.secondsToPixel(15.0);
    }

    private int clampToDuration(int px) {
        if (px < 0) {
            return 0;
        }
        if (px > maxPos) {
            return maxPos;
        }
        return px;
    }

    private void centerOnStartMarker() {
        // Centres the start marker and redraws at once; scrollToStartPos only sets the target.
        scrollToPosition(startPos - viewportWidth / 2);
    }

    private void scrollToStartPos() {
        setOffsetClamped(startPos - viewportWidth / 2);
    }

    private void centerOnEndMarker() {
        scrollToPosition(endPos - viewportWidth / 2);
    }

    private void scrollToEndPos() {
        setOffsetClamped(endPos - viewportWidth / 2);
    }

    private void scrollToPosition(int offset) {
        setOffsetClamped(offset);
        updateDisplay();
    }

    /**
     * Sets where updateDisplay eases towards, kept so the centre never passes maxPos and the
     * offset never goes below 0. Example: maxPos 1000, viewport 600 gives a highest target of 700.
     * Ignored while a finger is down.
     */
    private void setOffsetClamped(int value) {
        if (!waveTouching) {
            targetOffset = value;
            if (targetOffset + viewportWidth / 2 > maxPos) {
                targetOffset = maxPos - viewportWidth / 2;
            }
            if (targetOffset < 0) {
                targetOffset = 0;
            }
        }
    }

    private String formatDuration(int pixels) {
        // Empty while the waveform is not ready or the conversion throws.
        if (waveform != null && waveform.isReady()) {
            try {
                return formatSeconds(waveform.pixelToSeconds(pixels));
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }
        return "";
    }

    private String formatSeconds(double seconds) {
        int wholePart = (int) seconds;
        // Rounds to one decimal. Example: 3.24 gives 2.4 + 0.5, so 2 and "3.2"; 12.96 gives 10,
        // which carries to 13 and "13.0".
        int fractionPart = (int) (10.0 * (seconds - wholePart) + 0.5);

        if (fractionPart >= 10) {
            wholePart++;
            fractionPart -= 10;
            if (fractionPart < 1) {
                fractionPart *= 10;
            }
        }

        if (fractionPart < 1) {
            return wholePart + ".0";
        }

        return wholePart + "." + fractionPart;
    }

    private synchronized void pausePlayback(boolean fromToggle) {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            // Keeps the player prepared at its position so togglePlayback can resume with start();
            // the polling loop is left running.
            mediaPlayer.pause();
        }
        paused = true;
        playing = false;
        updatePlayBlink(0);
    }

    private synchronized void stopPlayback() {
        // The player is paused rather than stopped; the next fresh play resets it anyway.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        // -1 is passed as the playback pixel when nothing is playing.
        waveform.setPlayback(-1);
        playing = false;
        paused = false;
        playbackCheckHandler.removeCallbacks(playbackCheckRunnable);
        updatePlayButton();
        updateDisplay();
        updatePlayBlink(1);
    }

    private synchronized void togglePlayback() {
        // Three cases: playing pauses, paused resumes from the same place, and otherwise playback
        // starts again from the selection. With no prepared player nothing happens.
        if (playing) {
            pausePlayback(true);
        } else if (mediaPlayer != null) {

            if (paused) {
                mediaPlayer.start();
                playing = true;
                updateDisplay();
                updatePlayButton();
                updatePlayBlink(1);
                playButton.setImageResource(R.drawable.ic_pause_cut);
                return;
            }

            try {

                // With play-selected-only, mode 0 plays start..end. Mode 1 plays the whole file,
                // and checkPlaybackProgress jumps over the selection. limitStartMs and limitEndMs
                // hold those bounds; mode 2 reuses the last ones.
                if (AppState.playSelectedOnly) {
                    switch (selectionMode) {
                        case 0:
                            playStartMs = waveform.pixelToMs(startPos);
                            endMs = waveform.pixelToMs(endPos);
                            limitStartMs = playStartMs;
                            limitEndMs = endMs;
                            break;
                        case 1:
                            playStartMs = 0;
                            endMs = waveform.pixelToMs(maxPos);
                            limitStartMs = waveform.pixelToMs(startPos);
                            limitEndMs = waveform.pixelToMs(endPos);
                            break;
                        case 2:
                            break;
                    }
                    playOffsetMs = 0;

                    mediaPlayer.reset();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                    // MP3 plays only the selected bytes. Milliseconds are mapped to frames, and
                    // frames to file offsets through soundFile.getByteOffset. The player's position then
                    // counts from the segment start, so playOffsetMs records where that segment
                    // sits in the file. updateDisplay, pick_start and pick_end add it back.
                    if (filePath.toLowerCase().endsWith(".mp3")) {
                        // Example: playStartMs 12000 becomes secondsToFrame(12.0), then that
                        // frame's byte offset in the file.
                        int startFrame = waveform.secondsToFrame(playStartMs * 0.001);
                        int endFrame = waveform.secondsToFrame(endMs * 0.001);

                        int startByte = soundFile.getByteOffset(startFrame);
                        int endByte = soundFile.getByteOffset(endFrame);

                        playOffsetMs = playStartMs;
                        FileInputStream in = new FileInputStream(audioFile);
                        mediaPlayer.setDataSource(in.getFD(), startByte, endByte - startByte);
                        in.close();
                    } else {
                        FileInputStream in = new FileInputStream(audioFile);
                        mediaPlayer.setDataSource(in.getFD());
                        in.close();
                    }

                    mediaPlayer.prepare();

                    // The MP3 segment already begins at the start, and mode 1 plays from 0 so the
                    // selection can be jumped over.
                    if (!filePath.toLowerCase().endsWith(".mp3") && selectionMode == 0) {
                        mediaPlayer.seekTo(playStartMs);
                    }
                    mediaPlayer.start();
                    playing = true;

                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public synchronized void onCompletion(MediaPlayer mp) {
                            stopPlayback();
                        }
                    });

                    updateDisplay();
                    updatePlayButton();

                    // Starts the 100 ms polling that enforces limitStartMs and limitEndMs.
                    checkPlaybackProgress();
                } else {
                    // Without play-selected-only the whole file plays with no polling; endMs is
                    // still set so fast-forward has a bound.
                    playStartMs = 0;
                    endMs = waveform.pixelToMs(maxPos);
                    playOffsetMs = 0;

                    mediaPlayer.reset();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    FileInputStream in = new FileInputStream(audioFile);
                    mediaPlayer.setDataSource(in.getFD());
                    in.close();
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    playing = true;

                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public synchronized void onCompletion(MediaPlayer mp) {
                            stopPlayback();
                        }
                    });

                    updateDisplay();
                    updatePlayButton();
                }
            } catch (Exception e) {
                // Fallback when the chosen setup throws: the whole file from playStartMs. If that
                // fails too, the storage error is flagged and the error dialog finishes the editor
                // on OK.
                try {
                    playOffsetMs = 0;
                    mediaPlayer.reset();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    FileInputStream in = new FileInputStream(audioFile);
                    mediaPlayer.setDataSource(in.getFD());
                    in.close();
                    mediaPlayer.prepare();
                    mediaPlayer.seekTo(playStartMs);
                    mediaPlayer.start();
                    playing = true;

                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public synchronized void onCompletion(MediaPlayer mp) {
                            stopPlayback();
                        }
                    });

                    updateDisplay();
                    updatePlayButton();
                    checkPlaybackProgress();
                } catch (Exception exception) {
                    SettingsUtils.setStorageError(this, true);
                    showErrorDialogRes(e, R.string.play_error);
                }
            }
        }
    }

    /**
     * Starts playback from a tapped pixel with the same MP3 segment technique as togglePlayback;
     * called from onScrollEnd.
     */
    private synchronized void playFromPosition(int pixelStart) {

        if (mediaPlayer == null) {
            return;
        }
        try {
            if (filePath.toLowerCase().endsWith(".mp3")) {
                switch (selectionMode) {
                    case 0:
                        // MP3, mode 0: from the tap to endPos. adjustForTouch has already moved
                        // the markers so the tap lies within the selection.
                        playStartMs = waveform.pixelToMs(pixelStart);
                        endMs = waveform.pixelToMs(endPos);
                        limitStartMs = playStartMs;
                        limitEndMs = endMs;
                        break;
                    case 1:
                        // MP3, mode 1: a tap before the selection plays up to its start, a tap
                        // after it plays to the end of the file.
                        playStartMs = waveform.pixelToMs(pixelStart);
                        if (pixelStart > startPos) {
                            endMs = waveform.pixelToMs(maxPos);
                        } else {
                            endMs = waveform.pixelToMs(startPos);
                        }
                        // The segment itself ends where this play should, so nothing is skipped
                        // before its end.
                        limitStartMs = endMs;
                        limitEndMs = endMs;
                        break;
                    case 2:
                        break;
                }
            } else {
                switch (selectionMode) {
                    case 0:
                        // Other formats load the whole file and seek to the tap, so limits come
                        // from the markers and not from the tapped pixel.
                        playStartMs = waveform.pixelToMs(startPos);
                        endMs = waveform.pixelToMs(endPos);
                        limitStartMs = playStartMs;
                        limitEndMs = endMs;
                        break;
                    case 1:
                        playStartMs = 0;
                        endMs = waveform.pixelToMs(maxPos);
                        limitStartMs = waveform.pixelToMs(startPos);
                        limitEndMs = waveform.pixelToMs(endPos);
                        break;
                    case 2:
                        break;
                }
            }
            playOffsetMs = 0;
            mediaPlayer.reset();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            if (filePath.toLowerCase().endsWith(".mp3")) {
                int startFrame = waveform.secondsToFrame(playStartMs * 0.001);
                int endFrame = waveform.secondsToFrame(endMs * 0.001);

                int startByte = soundFile.getByteOffset(startFrame);
                int endByte = soundFile.getByteOffset(endFrame);

                playOffsetMs = playStartMs;
                FileInputStream in = new FileInputStream(audioFile);
                mediaPlayer.setDataSource(in.getFD(), startByte, endByte - startByte);
                in.close();
                mediaPlayer.prepare();
            } else {
                FileInputStream in = new FileInputStream(audioFile);
                mediaPlayer.setDataSource(in.getFD());
                in.close();
                mediaPlayer.prepare();
                mediaPlayer.seekTo(waveform.pixelToMs(pixelStart));
            }

            mediaPlayer.start();
            playing = true;

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public synchronized void onCompletion(MediaPlayer mp) {
                    stopPlayback();
                }
            });

            updateDisplay();
            updatePlayButton();

            checkPlaybackProgress();
        } catch (Exception e) {
            // Fallback: whole file from the tapped pixel, with no offset and limits reset to the
            // full length.
            try {
                playStartMs = 0;
                endMs = waveform.pixelToMs(maxPos);
                playOffsetMs = 0;
                mediaPlayer.reset();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                FileInputStream in = new FileInputStream(audioFile);
                mediaPlayer.setDataSource(in.getFD());
                in.close();
                mediaPlayer.prepare();
                mediaPlayer.seekTo(waveform.pixelToMs(pixelStart));
                mediaPlayer.start();
                playing = true;

                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public synchronized void onCompletion(MediaPlayer mp) {
                        stopPlayback();
                    }
                });

                updateDisplay();
                updatePlayButton();
                checkPlaybackProgress();
            } catch (Exception ex) {
                SettingsUtils.setStorageError(this, true);
                showErrorDialogRes(ex, R.string.play_error);
                return;
            }
        }
    }

    private void showErrorDialog(Exception e, CharSequence errorMessage) {
        CharSequence title;

        // A non-null exception marks an error and sets RESULT_CANCELED; null gives a success
        // title. Either way OK leaves the editor, and the dialog cannot be dismissed otherwise.
        if (e != null) {
            title = this.getResources().getText(R.string.error);
            this.setResult(Activity.RESULT_CANCELED, new Intent());
        } else {
            title = this.getResources().getText(R.string.success);
        }

        new AlertDialog.Builder(this).setTitle(title)
                .setMessage(errorMessage)
                .setPositiveButton(
                        android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                RingtoneEditActivity.this.finishEditing();
                            }
                        })
                .setCancelable(false).show();
    }

    private void showErrorDialogRes(Exception e, int resId) {
        showErrorDialog(e, this.getResources().getText(resId));
    }

    private String buildOutputPath(CharSequence title, String outputFormat) {

        String base = SettingsUtils.getStoragePath(this);
        String folderPath;

        // Folders follow outputType and are created under the storage path from SettingsUtils.
        switch (outputType) {
            case 1:
                folderPath = base + "/alarms";
                break;
            case 2:
                folderPath = base + "/notifications";
                break;
            case 3:
                folderPath = base + "/ringtones";
                break;
            default:
                folderPath = base + "/music";
                break;
        }

        new File(folderPath).mkdirs();

        // Keeps only letters and digits. Example: "My Song!" becomes "MySong".
        String safeTitle = "";
        for (int index = 0; index < title.length(); index++) {
            char currentChar = title.charAt(index);
            if (Character.isLetterOrDigit(currentChar)) {
                safeTitle += currentChar;
            }
        }

        // Find the first free file name, numbering duplicates
        for (int counter = 0; counter < 100; counter++) {
            String candidatePath;
            if (counter > 0) {
                candidatePath = folderPath + "/" + safeTitle + counter + outputFormat;
            } else {
                candidatePath = folderPath + "/" + safeTitle + outputFormat;
            }

            try {
                RandomAccessFile raf = new RandomAccessFile(new File(candidatePath), "r");
                raf.close();
            } catch (Exception e) {
                return candidatePath;
            }
        }

        return null;
    }

    /**
     * Runs when SaveOptionsDialog returns a title and outputType: it picks the output path, turns
     * the markers into frame ranges for selectionMode, and hands the writing to SaveThread.
     */
    private void saveRingtone(CharSequence title) {
        double startTime;
        double endTime;
        int startFrame;
        int endFrame;
        int secondStartFrame;
        int secondEndFrame;
        int duration;
        // A file that went through the WAV path is saved with a .wav extension.
        if (AppState.wavMode) {
            fileExtension = ".wav";
        }

        String outputFilePath = this.buildOutputPath(title, fileExtension);
        if (outputFilePath == null) {
            showErrorDialogRes(new Exception(), R.string.write_error);
            return;
        }

        try {
            File outputFile = new File(outputFilePath);
            outputFile.createNewFile();
        } catch (IOException e) {
            String errorMsg = e.getMessage();
            // A name the filesystem rejects as too long opens the save dialog again; its handler
            // calls this method with the new title.
            if (errorMsg != null && errorMsg.contains("File name too long")) {
                Toast.makeText(context, getResources().getText(R.string.write_error_long_name), Toast.LENGTH_LONG).show();
                new SaveOptionsDialog(this, getResources(), titleText, Message.obtain(new Handler() {
                    @Override
                    public void handleMessage(Message response) {
                        CharSequence newTitle = (CharSequence) response.obj;
                        outputType = response.arg1;
                        saveRingtone(newTitle);
                    }
                })).show();
                return;
            }
        }

        try {
            startTime = waveform.pixelToSeconds(startPos);
        } catch (Exception e) {
            Toast.makeText(
                    getApplicationContext(),
                    this.getResources().getText(R.string.write_error),
                    Toast.LENGTH_SHORT
            ).show();
            this.finishEditing();
            return;
        }

        endTime = waveform.pixelToSeconds(endPos);

        // Keeps the range non-negative when start is after end.
        if (startTime > endTime) {
            startTime = endTime;
        }

        switch (selectionMode) {
            case 0:
                // Mode 0 saves startTime to endTime, rounded to whole seconds. Example: 10 s to
                // 25.4 s gives (int)(15.9) = 15.
                startFrame = waveform.secondsToFrame(startTime);
                endFrame = waveform.secondsToFrame(endTime);
                secondEndFrame = 0;
                duration = (int) (endTime - startTime + 0.5);
                secondStartFrame = 0;
                break;
            case 1:
                // Mode 1 joins the part before the selection with the part after it. Example: 60 s
                // total, selection 10 to 25 s gives frames for 0 to 10 s and 25 to 60 s, and 45
                // seconds.
                double totalDuration = waveform.pixelToSeconds(maxPos);
                startFrame = waveform.secondsToFrame(0.0);
                endFrame = waveform.secondsToFrame(startTime);
                secondStartFrame = waveform.secondsToFrame(endTime);
                secondEndFrame = waveform.secondsToFrame(totalDuration);
                duration = (int) (totalDuration - (endTime - startTime));
                break;
            case 2:
                // Mode 2 writes 0 to endTime followed by startTime to the end. Example: 60, 10 and
                // 25 give 25 + 50 s, a duration of 75.
                totalDuration = waveform.pixelToSeconds(maxPos);
                startFrame = waveform.secondsToFrame(0.0);
                endFrame = waveform.secondsToFrame(endTime);
                secondStartFrame = waveform.secondsToFrame(startTime);
                secondEndFrame = waveform.secondsToFrame(totalDuration);
                duration = (int) (totalDuration + (endTime - startTime));
                break;
            default:
                startFrame = 0;
                endFrame = 0;
                secondStartFrame = 0;
                secondEndFrame = 0;
                duration = 0;
                break;
        }

        // Not cancelable, since SaveThread cannot be stopped once writing starts.
        progressDialog = new LoadingDialog(this, getString(R.string.saving), "", 0);
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();

        new SaveThread(selectionMode, outputFilePath, startFrame, endFrame, secondStartFrame, secondEndFrame, title, duration).start();
    }

    /**
     * Runs on the UI thread after SaveThread has written and read back the file; registers it in
     * MediaStore and RingtoneDatabase, then finishes or offers a default depending on outputType.
     */
    private void onFileSaved(CharSequence title, String outputFilePath, File outputFile, int recordingTime) {

        // A file of 512 bytes or less is deleted and reported as too small; the editor stays open.
        if (outputFile.length() <= 512L) {
            outputFile.delete();
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(R.string.too_small_error)
                    .setPositiveButton(android.R.string.ok, null)
                    .setCancelable(false)
                    .show();
            return;
        }

        long fileLength = outputFile.length();
        String artist = getString(R.string.app_name_ver28);
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.MediaColumns.DATA, outputFilePath);
        cv.put(MediaStore.MediaColumns.TITLE, title.toString());
        cv.put(MediaStore.MediaColumns.SIZE, fileLength);
        cv.put(MediaStore.MediaColumns.MIME_TYPE, outputFilePath.toLowerCase().endsWith(".wav") ? "audio/x-wav" : "audio/mpeg");
        cv.put(MediaStore.Audio.Media.ARTIST, artist);
        // recordingTime is whole seconds, so MediaStore gets milliseconds.
        cv.put(MediaStore.Audio.Media.DURATION, recordingTime * 1000);
        cv.put(MediaStore.Audio.Media.IS_RINGTONE, outputType == 3);
        cv.put(MediaStore.Audio.Media.IS_NOTIFICATION, outputType == 2);
        cv.put(MediaStore.Audio.Media.IS_ALARM, outputType == 1);
        cv.put(MediaStore.Audio.Media.IS_MUSIC, outputType == 0);

        String folder;
        switch (outputType) {
            case 1:
                folder = "alarms";
                break;
            case 2:
                folder = "notifications";
                break;
            case 3:
                folder = "ringtones";
                break;
            default:
                folder = "music";
                break;
        }

        cv.put(MediaStore.Audio.Media.ALBUM, folder);

        Uri newUri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(outputFilePath), cv);
        // The new MediaStore URI is returned to the caller as the result.
        setResult(Activity.RESULT_OK, new Intent().setData(newUri));

        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        // success_count lives in this activity's own preferences and goes up by one per save.
        int currentCount = prefs.getInt("success_count", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("success_count", currentCount + 1);
        editor.commit();

        boolean isRingtone = (outputType == 3);
        int isCreate = 1;
        RingtoneInfo ringtoneInfo = new RingtoneInfo(0, outputFilePath, title.toString(), artist, folder, isRingtone ? 1 : 0, (outputType == 1) ? 1 : 0, (outputType == 2) ? 1 : 0, (outputType == 0) ? 1 : 0, isCreate);
        RingtoneDatabase.getInstance(this).insert(ringtoneInfo);

        savedFlag = true;

        // Music and alarms finish at once; notifications ask whether to become the default
        // notification; ringtones open ChoiceDialog, handled by ChooseActionHandler.
        if (outputType == 0 || outputType == 1) {
            Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show();
            finishEditing();
            return;
        } else if (outputType == 2) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.success)
                    .setMessage(R.string.default_noti_toast)
                    .setPositiveButton(android.R.string.ok, new DefaultRingtoneListener(newUri))
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finishEditing();
                        }
                    })
                    .setCancelable(false)
                    .show();
            return;
        }

        new ChoiceDialog(
                this,
                Message.obtain(new ChooseActionHandler(newUri))
        ).show();
    }

    private void openContactPicker(Uri fileUri) {
        try {
            // Request code 2 makes onActivityResult finish the editor when the picker returns; a
            // failed launch is ignored and the editor stays open.
            Intent picker = new Intent(Intent.ACTION_EDIT, fileUri);
            picker.setClassName(getPackageName(), ChooseContactActivity.class.getName());
            startActivityForResult(picker, 2);
        } catch (Exception ex) {
        }
    }

    private void showErrorAlert(CharSequence title, CharSequence message, Exception throwable) {
        // Nothing is shown without a context or while paused; OK finishes the editor.
        if (context == null || !resumed) {
            return;
        }

        new AlertDialog.Builder(context)
                .setTitle(R.string.error)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishEditing();
                    }
                })
                .setCancelable(false).show();
    }

    private void onSaveClicked() {
        if (playing) {
            stopPlayback();
        }

        // When an interstitial is loaded it is shown, and its onAdClosed opens the save dialog, so
        // the save flow goes on after the ad.
        if (showInterstitialAd()) {
            return;
        }
        showSaveDialog();
    }

    private String getExtension(String path) {
        if (path.contains(".")) {
            // Example: "/a/b.song.mp3" gives ".mp3". No dot gives ".null", which then becomes the
            // saved file's extension.
            return path.substring(path.lastIndexOf('.'), path.length());
        }
        return ".null";
    }

    /**
     * Reads the DATA column of the first row for the URI; null when the query returns no rows.
     */
    private String getPathFromUri(Uri contentUri) {
        Cursor cursor = getContentResolver().query(
                contentUri,
                null,
                "",
                null,
                null
        );

        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        cursor.moveToFirst();
        int index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
        String path = cursor.getString(index);
        cursor.close();
        return path;
    }

    private void finishEditing() {
        onBackPressed();
    }

    /**
     * Shared exit path for back, errors, cancel and finished saves: it removes temporary files,
     * releases the player and the SoundFile, and returns RESULT_OK if a save succeeded.
     */
    @Override
    public void onBackPressed() {

        new File(AppState.tempWavPath).delete();
        new File(AppState.tempMp3Path).delete();

        Analytics.logEvent(this, "onBackPressedEdit");
        try {
            // An IllegalStateException from a player in the wrong state is ignored so the exit
            // still finishes.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
        } catch (IllegalStateException e) {
        }

        mediaPlayer = null;

        if (soundFile != null) {
            soundFile.close();
        }
        if (waveform != null) {
            waveform.reset();
        }

        if (savedFlag) {
            setResult(Activity.RESULT_OK, new Intent());
        }

        finish();
    }

    private boolean isFileUri(Uri data) {
        return data != null && "file".equalsIgnoreCase(data.getScheme());
    }

    private void setMarkerAlpha(MarkerView marker, float alpha) {
        // Before Honeycomb there is no View.setAlpha, so a zero-length AlphaAnimation with
        // fillAfter holds the alpha instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
            animation.setDuration(0);
            animation.setFillAfter(true);
            marker.startAnimation(animation);
        } else {
            marker.setAlpha(alpha);
        }
    }

    private void loadInterstitialAd() {
        try {
            // Any failure leaves interstitialAd null or unloaded, so showInterstitialAd returns
            // false and the save dialog opens directly.
            this.interstitialAd = new InterstitialAd(RingtoneEditActivity.this);
            this.interstitialAd.setAdUnitId(getString(R.string.full_oepn_save_editor));
            AdRequest adRequest = new AdRequest.Builder().build();
            this.interstitialAd.loadAd(adRequest);
            this.interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    RingtoneEditActivity.this.showSaveDialog();
                }
            });
        } catch (Exception e) {
        }
    }

    private boolean showInterstitialAd() {
        if (this.interstitialAd != null && this.interstitialAd.isLoaded()) {
            this.interstitialAd.show();
            return true;
        }
        return false;
    }

    private void showSaveDialog() {
        if (!this.resumed) {
            return;
        }

        // The dialog replies with the title in obj and the category in arg1, which is stored
        // before saveRingtone runs.
        new SaveOptionsDialog(this, this.getResources(), titleText, Message.obtain(new Handler() {
            @Override
            public void handleMessage(Message response) {
                CharSequence newTitle = (CharSequence) response.obj;
                outputType = response.arg1;
                saveRingtone(newTitle);
            }
        })).show();
    }

    /**
     * Turns a line of ffmpeg output into a fraction of the input length. Each time=hh:mm:ss.xx
     * token replaces the last, so the final one counts. Example: time=00:01:30.50 with durationSec
     * 181 gives 90.5 / 181 = 0.5.
     */
    private double parseFfmpegProgress(String rawOutput) {

        Pattern ffmpegTimePattern = Pattern.compile("\\btime=\\b\\d\\d:\\d\\d:\\d\\d.\\d\\d");
        Matcher timeMatcher = ffmpegTimePattern.matcher(rawOutput);
        if (TextUtils.isEmpty(rawOutput) || !rawOutput.contains("time=")) {
            return lastProgress;
        }

        double computed = 0.0;
        while (timeMatcher.find()) {
            String foundTime = timeMatcher.group();
            String timeValue = foundTime.substring(foundTime.lastIndexOf('=') + 1);
            String[] components = timeValue.split(":");
            computed = (Float.valueOf(components[0]) * 3600.0F +
                    Float.valueOf(components[1]) * 60.0F +
                    Float.valueOf(components[2])) / durationSec;
            lastProgress = computed;

        }
        return computed;
    }

    private double getDurationSeconds(File mediaFile) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                MediaMetadataRetriever mar = new MediaMetadataRetriever();
                FileInputStream in = new FileInputStream(mediaFile);
                mar.setDataSource(in.getFD());
                // The duration key holds milliseconds as text; a missing value, a failure or an
                // older API level gives 0.
                String duration = mar.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                mar.release();
                in.close();
                if (duration == null)
                    return 0;
                return Double.parseDouble(duration) / 1000.0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Runs on LoadAudioThread for Opus input: ffmpeg decodes filePath and encodes it with
     * libmp3lame into AppState.tempMp3Path, reporting progress through the given listener.
     */
    public void convertToMp3(final SoundFile.ProgressListener progressListener) {
        durationSec = 0.0;
        lastProgress = 0.0;
        ffmpeg = FFmpeg.getInstance(this);
        new File(Environment.getExternalStorageDirectory().toString() + "/ReRingtoneEditor").mkdirs();
        new File(AppState.tempMp3Path).delete();
        durationSec = getDurationSeconds(audioFile);
        // Set here; the LoadAudioThread that reloadAudioFile starts clears it again before
        // decoding the MP3.
        AppState.wavMode = true;

        final String[] cmd = new String[]{
                "-i",
                filePath,
                "-acodec",
                "libmp3lame",
                AppState.tempMp3Path
        };

        try {
            ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {
                @Override
                public void onFailure(String output) {
                    Log.e("Home", "Alex: onFailure " + output);
                    // A failed conversion shows the read error, whose OK finishes the editor.
                    showErrorAlert(
                            "ReadError",
                            getResources().getText(R.string.read_error),
                            new Exception("convertOpus")
                    );
                }

                @Override
                public void onProgress(String line) {
                    if (progressListener != null) {
                        progressListener.onProgress(parseFfmpegProgress(line));
                    }
                }

                @Override
                public void onSuccess(String output) {
                    Log.e("Home", "Alex: onSuccess " + output);
                }

                @Override
                public void onFinish() {
                    // Called after success or failure: filePath moves to the temporary MP3 and
                    // reloadAudioFile decodes it with a new player and dialog.
                    Log.e("Home", "Alex: onFinish");
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    previousFilePath = filePath;
                    filePath = AppState.tempMp3Path;
                    reloadAudioFile();
                }

                @Override
                public void onStart() {
                    Log.e("Home", "Alex: onStart");
                }
            });
        } catch (Exception e) {
            throw e;
        }
    }

    private void showAdInContainer(ViewGroup container, AdView adView) {
        if (null == adView) {
            return;
        }

        try {
            // A view can have only one parent, so the shared banner is removed from its previous
            // container before being added here.
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeAllViews();
            }

            container.setVisibility(View.VISIBLE);
            container.removeAllViews();
            container.addView(adView);
        } catch (Exception e) {
        }
    }

    private boolean isTallScreen() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Example: 1920 px at density 3.0 is 640 dp and counts as tall; 800 px at density 2.0 is
        // 400 dp and does not.
        float screenHeightDp = dm.heightPixels / dm.density;

        return screenHeightDp >= 500.0F;
    }

    private void updateResultText() {
        try {
            double selectionSeconds, remainingSeconds;
            switch (selectionMode) {
                case 0:
                    // Mode 0 shows the selection length, mode 1 the length left after the
                    // selection is cut out, both truncated to whole seconds.
                    selectionSeconds = waveform.pixelToSeconds(endPos - startPos);
                    resultTimeView.setText("" + (int) selectionSeconds);
                    break;
                case 1:
                    remainingSeconds = waveform.pixelToSeconds(maxPos - (endPos - startPos));
                    resultTimeView.setText("" + (int) remainingSeconds);
                    break;
                case 2:
                    break;
            }
        } catch (NullPointerException ignored) {
        }
    }

    /**
     * Widens the selection for a tap before playback starts there, so the tapped point is inside
     * what gets played.
     */
    private void adjustForTouch(int pixelPosition) {
        switch (selectionMode) {
            case 0:
                // Mode 0: a tap before start moves start to it, a tap after end puts end 10 s past
                // it, clamped to maxPos; a tap inside changes nothing.
                if (pixelPosition < startPos || pixelPosition > endPos) {
                    if (pixelPosition < startPos) {
                        startPos = pixelPosition;
                    } else {
                        endPos = pixelPosition + waveform.secondsToPixel(10.0);
                        if (endPos > maxPos) endPos = maxPos;
                    }
                }
                break;
            case 1:
                // Mode 1: only a tap inside the removed range counts; start moves 5 s past it,
                // capped at end, so playback from the tap reaches the jump.
                if (pixelPosition <= startPos || pixelPosition >= endPos) {
                    return;
                }
                if (pixelPosition > startPos && pixelPosition < endPos) {
                    startPos = pixelPosition + waveform.secondsToPixel(5.0);
                    if (startPos > endPos) startPos = endPos;
                }
                break;
            case 2:
                break;
        }
    }

    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            menuLayout.setVisibility(View.GONE);
            onSaveClicked();
        }
    };

    private View.OnClickListener checkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Flips the global AppState.playSelectedOnly, which takes effect at the next fresh
            // play and in the polling.
            if (AppState.playSelectedOnly) {
                AppState.playSelectedOnly = false;
                checkPlaySelected.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_uncheck_only, 0, 0, 0);
            } else {
                AppState.playSelectedOnly = true;
                checkPlaySelected.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_only, 0, 0, 0);
            }
        }
    };

    private View.OnClickListener trimClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            menuLayout.setVisibility(View.GONE);

            selectionMode = 0;
            updateTrimIcons();
            // Playback is stopped so the next play sets limits for the new mode.
            stopPlayback();
            waveform.setColorMask(selectionMode);
        }
    };

    private View.OnClickListener middleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            menuLayout.setVisibility(View.GONE);

            selectionMode = 1;
            updateTrimIcons();
            stopPlayback();
            waveform.setColorMask(selectionMode);
        }
    };

    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (menuLayout != null) {
                if (menuLayout.isShown()) {
                    menuLayout.setVisibility(View.GONE);
                } else {
                    menuLayout.bringToFront();
                    menuLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    private View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            menuLayout.setVisibility(View.GONE);

            togglePlayback();
        }
    };

    private View.OnClickListener stopClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            menuLayout.setVisibility(View.GONE);

            stopPlayback();
        }
    };

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finishEditing();
        }
    };

    private View.OnClickListener zoomInClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            menuLayout.setVisibility(View.GONE);

            // Zooming rescales every pixel position inside the waveform, so start, end, max and
            // offset are read back; targetOffset equals scrollOffset so no easing follows.
            waveform.zoomIn();
            startPos = waveform.getStart();
            endPos = waveform.getEnd();
            maxPos = waveform.getMaxPos();
            scrollOffset = waveform.getOffset();
            targetOffset = scrollOffset;
            updateZoomButtons();
            updateDisplay();

        }
    };

    private View.OnClickListener zoomOutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            menuLayout.setVisibility(View.GONE);

            waveform.zoomOut();
            startPos = waveform.getStart();
            endPos = waveform.getEnd();
            maxPos = waveform.getMaxPos();
            scrollOffset = waveform.getOffset();
            targetOffset = scrollOffset;
            updateZoomButtons();
            updateDisplay();
        }

    };

    private View.OnClickListener rewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View sender) {
            menuLayout.setVisibility(View.GONE);

            if (playing) {
                // Seeks back 5 s in player time; when not playing the start marker is centred
                // instead.
                int pos = mediaPlayer.getCurrentPosition();
                pos -= 5000;
                try {
                    mediaPlayer.seekTo(pos);
                } catch (IllegalStateException e) {
                }
            } else {
                startMarker.requestFocus();
                onMarkerTouchUp(startMarker);
            }
        }
    };

    private View.OnClickListener ffwdClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View sender) {
            menuLayout.setVisibility(View.GONE);
            if (playing) {
                int pos = mediaPlayer.getCurrentPosition();
                pos += 5000;
                // Bounded by endMs so a jump does not go past the end of the current play.
                if (pos > endMs) {
                    pos = endMs;
                }

                mediaPlayer.seekTo(pos);
            } else {
                endMarker.requestFocus();
                onMarkerTouchUp(endMarker);
            }
        }
    };

    /**
     * 500 stands for half a second: the seconds conversion is replaced by msToPixel(500). Example:
     * 2 moves start left by two seconds of pixels, down to 0.
     */
    private void moveStartLeft(int seconds) {
        int newPosition = startPos - waveform.secondsToPixel((double) seconds);
        if (seconds == 500) {
            newPosition = startPos - waveform.msToPixel(500);
        }
        if (newPosition < 0) {
            startPos = 0;
        } else {
            startPos = newPosition;
        }
        updateDisplay();
    }

    private void moveStartRight(int seconds) {
        int newPosition = startPos + waveform.secondsToPixel((double) seconds);
        if (seconds == 500) {
            newPosition = startPos + waveform.msToPixel(500);
        }
        // If start passes end, end is pushed 5 s past the new start, both clamped to maxPos.
        if (newPosition > endPos) {
            if (newPosition > maxPos) {
                newPosition = maxPos;
            }
            startPos = newPosition;
            endPos = newPosition + waveform.secondsToPixel(5.0);
            if (endPos > maxPos) {
                endPos = maxPos;
            }
        } else {
            startPos = newPosition;
        }
        updateDisplay();
    }

    private void moveEndLeft(int delta) {
        int newPos = endPos - waveform.secondsToPixel((double) delta);
        if (delta == 500) {
            newPos = endPos - waveform.msToPixel(500);
        }
        // If end passes start, start is pulled 5 s before the new end, both kept at 0 or more.
        if (newPos < startPos) {
            if (newPos < 0) {
                newPos = 0;
            }
            endPos = newPos;
            startPos = newPos - waveform.secondsToPixel(5.0);
            if (startPos < 0) {
                startPos = 0;
            }
        } else {
            endPos = newPos;
        }
        updateDisplay();
    }

    private void moveEndRight(int delta) {
        int newPos = endPos + waveform.secondsToPixel((double) delta);
        if (delta == 500) {
            newPos = endPos + waveform.msToPixel(500);
        }
        if (newPos > maxPos) {
            endPos = maxPos;
        } else {
            endPos = newPos;
        }
        updateDisplay();
    }

    @Override
    public void onClick(View v) {
        menuLayout.setVisibility(View.GONE);
        // The buttons move a marker by 0.5, 2, 8 or 30 seconds; the pick buttons set a marker to
        // the playback position.
        switch (v.getId()) {
            case R.id.start_left_05:
                moveStartLeft(500);
                break;
            case R.id.start_left_2:
                moveStartLeft(2);
                break;
            case R.id.start_left_8:
                moveStartLeft(8);
                break;
            case R.id.start_left_30:
                moveStartLeft(30);
                break;
            case R.id.start_right_05:
                moveStartRight(500);
                break;
            case R.id.start_right_2:
                moveStartRight(2);
                break;
            case R.id.start_right_8:
                moveStartRight(8);
                break;
            case R.id.start_right_30:
                moveStartRight(30);
                break;
            case R.id.end_left_05:
                moveEndLeft(500);
                break;
            case R.id.end_left_2:
                moveEndLeft(2);
                break;
            case R.id.end_left_8:
                moveEndLeft(8);
                break;
            case R.id.end_left_30:
                moveEndLeft(30);
                break;
            case R.id.end_right_05:
                moveEndRight(500);
                break;
            case R.id.end_right_2:
                moveEndRight(2);
                break;
            case R.id.end_right_8:
                moveEndRight(8);
                break;
            case R.id.end_right_30:
                moveEndRight(30);
                break;
            case R.id.pick_start:
                try {
                    // Only while playing; with no player the exception is caught and nothing
                    // changes.
                    if (!mediaPlayer.isPlaying()) return;
                    int pos = mediaPlayer.getCurrentPosition() + playOffsetMs;
                    int position = waveform.msToPixel(pos);
                    int originalEndPos = endPos;
                    if (position < 0) {
                        position = 0;
                    } else if (position > originalEndPos) {
                        endPos = position + waveform.secondsToPixel(5.0);
                        if (maxPos < endPos) {
                            endPos = maxPos;
                        }
                    }
                    startPos = position;

                    updateDisplay();
                } catch (Exception e) {
                }
                break;
            case R.id.pick_end:
                try {
                    if (!mediaPlayer.isPlaying()) return;
                    int pos = mediaPlayer.getCurrentPosition() + playOffsetMs;
                    int position = waveform.msToPixel(pos);
                    int originalStartPos = startPos;
                    if (position < 0) {
                        position = 0;
                    }
                    if (maxPos < position) {
                        endPos = maxPos;
                    } else {
                        endPos = position;
                        // A new end before the start pulls start 5 s before it, kept at 0 or more.
                        if (endPos < originalStartPos) {
                            startPos = position - waveform.secondsToPixel(5.0);
                            if (startPos < 0) {
                                startPos = 0;
                            }
                        }
                    }
                    updateDisplay();
                } catch (Exception e) {
                }
                break;
        }
    }

    /**
     * This polls every 100 ms for as long as it stays posted. Only stopPlayback, the mode 1 jump
     * or onDestroy cancels it, so it keeps running while paused. The limits apply only when
     * AppState.playSelectedOnly is set.
     */
    private void checkPlaybackProgress() {
        if (mediaPlayer != null && mediaPlayer.isPlaying() && AppState.playSelectedOnly) {
            // For an MP3 segment the player counts from the segment start; playOffsetMs makes
            // the position a time in the file, like limitStartMs and limitEndMs.
            int currentPos = mediaPlayer.getCurrentPosition() + playOffsetMs;
            switch (selectionMode) {
                case 0:
                    // Mode 0 stops at the end time that was captured in limitEndMs when playback
                    // began.
                    if (currentPos >= limitEndMs) {
                        stopPlayback();
                    }
                    break;
                case 1:
                    // Skip over the selected range
                    if (currentPos >= limitStartMs) {
                        // Only one jump happens per playback. The finally block both cancels
                        // polling and returns, even when the seek throws, so reaching limitStartMs
                        // a second time is not caught.
                        try {
                            mediaPlayer.seekTo(limitEndMs - playOffsetMs);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } finally {
                            playbackCheckHandler.removeCallbacks(playbackCheckRunnable);
                            return;
                        }
                    }
                    break;
                case 2:
                    break;
            }
        }
        // Posted again after each check while no limit has ended it.
        playbackCheckHandler.postDelayed(playbackCheckRunnable, 100);
    }

    private void updateTrimIcons() {
        // Both icons are cleared first so only the current mode is checked; an unknown mode checks
        // trim.
        trimButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_uncheck_circle, 0, 0, 0);
        middleButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_uncheck_circle, 0, 0, 0);
        switch (selectionMode) {
            case 0:
                trimButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_checked_circle, 0, 0, 0);
                break;
            case 1:
                middleButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_checked_circle, 0, 0, 0);
                break;
            case 2:
                break;
            default:
                trimButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_checked_circle, 0, 0, 0);
                break;
        }
    }

    private void updateZoomButtons() {
        zoomInButton.setEnabled(waveform.canZoomIn());
        zoomOutButton.setEnabled(waveform.canZoomOut());
    }

    /**
     * Posted by updateDisplay when the end marker scrolls back into view; it marks it visible and
     * opaque.
     */
    class EndMarkerFadeIn implements Runnable {
        @Override
        public void run() {
            RingtoneEditActivity.this.endMarkerVisible = true;
            setMarkerAlpha(RingtoneEditActivity.this.endMarker, 255.0F);
        }
    }

    class StartMarkerFadeIn implements Runnable {
        @Override
        public void run() {
            RingtoneEditActivity.this.startMarkerVisible = true;
            setMarkerAlpha(RingtoneEditActivity.this.startMarker, 255.0F);
        }
    }

    /**
     * Cancelling the loading dialog stops any ffmpeg process, clears loadingActive so
     * ProgressCallback tells the decoder to stop, and leaves the editor.
     */
    class CancelListener implements DialogInterface.OnCancelListener {

        @Override
        public void onCancel(DialogInterface dialog) {
            AppState.wavReady = false;
            loadingActive = false;
            if (ffmpeg != null) {
                ffmpeg.killRunningProcesses();
            }
            finishEditing();
        }
    }

    /**
     * Prepares a player for audioFile in the background; on failure mediaPlayer stays null and the
     * play controls do nothing.
     */
    class PreloadPlayerThread extends Thread {
        @Override
        public void run() {
            try {
                mediaPlayer = new MediaPlayer();
                FileInputStream in = new FileInputStream(audioFile);
                mediaPlayer.setDataSource(in.getFD());
                in.close();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.prepare();
            } catch (Exception e) {
                mediaPlayer = null;
            }
        }
    }

    /**
     * Restores the zoom level taken before a configuration change, then recentres on the start
     * marker and redraws.
     */
    class ZoomRestoreTask implements Runnable {
        final int zoomLevel;

        ZoomRestoreTask(int zoomLevel) {
            this.zoomLevel = zoomLevel;
        }

        @Override
        public void run() {
            startMarker.requestFocus();
            onMarkerTouchUp(startMarker);
            waveform.setZoomLevel(this.zoomLevel);
            waveform.setDensity(density);
            updateDisplay();
        }
    }

    /**
     * Decodes audioFile off the UI thread, or converts Opus input first, and posts the outcome to
     * uiHandler.
     */
    class LoadAudioThread extends Thread {
        final SoundFile.ProgressListener listener;

        LoadAudioThread(SoundFile.ProgressListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            try {
                AppState.wavMode = false;
                if (detectedFormat.equalsIgnoreCase("opus")) {
                    detectedFormat = "";
                    convertToMp3(listener);
                } else {
                    soundFile = SoundFile.create(audioFile.getAbsolutePath(), listener, detectedFormat);

                    // A null result means the format could not be read; the error's OK finishes
                    // the editor.
                    if (soundFile == null) {
                        progressDialog.dismiss();
                        uiHandler.post(new UnsupportedFormatTask(getResources().getString(R.string.read_error)));
                        return;
                    }

                    progressDialog.dismiss();
                    // After a cancel the result is dropped and the editor finishes.
                    if (loadingActive) {
                        uiHandler.post(new LoadCompleteTask());
                    } else {
                        finishEditing();
                    }
                }
            } catch (Exception e) {
                // Any exception flags a storage error and shows a read error through
                // showErrorAlert.
                SettingsUtils.setStorageError(RingtoneEditActivity.this, true);
                progressDialog.dismiss();
                uiHandler.post(new ReadErrorTask(e));
            }
        }

        /**
         * AppState.wavMode is cleared when run starts; if it is set again by the time this runs,
         * the audio is reloaded from AppState.tempWavPath instead of being shown.
         */
        class LoadCompleteTask implements Runnable {
            @Override
            public void run() {
                if (AppState.wavMode) {
                    previousFilePath = filePath;
                    filePath = AppState.tempWavPath;
                    detectedFormat = "wav";
                    AppState.wavReady = false;
                    reloadAudioFile();
                } else {
                    onAudioLoaded();
                }
            }
        }

        class ReadErrorTask implements Runnable {
            final Exception exception;

            ReadErrorTask(Exception e) {
                this.exception = e;
            }

            @Override
            public void run() {
                showErrorAlert(
                        "ReadError",
                        getResources().getText(R.string.read_error),
                        this.exception
                );
            }
        }

        class UnsupportedFormatTask implements Runnable {
            final String errorMessage;

            UnsupportedFormatTask(String message) {
                this.errorMessage = message;
            }

            @Override
            public void run() {
                showErrorAlert("UnsupportedExtension", this.errorMessage, new Exception());
            }
        }
    }

    /**
     * Updates the loading dialog at most every 100 ms. Example: 0.42 becomes 42. Returning
     * loadingActive lets the decoder stop after a cancel.
     */
    class ProgressCallback implements SoundFile.ProgressListener {
        @Override
        public boolean onProgress(double fraction) {
            long now = System.currentTimeMillis();
            if (now - lastProgressTime > 100) {
                progressDialog.setProgress(
                        (int) (100.0 * fraction)
                );
                lastProgressTime = now;
            }
            return loadingActive;
        }
    }

    class UpdateDisplayTask implements Runnable {
        @Override
        public void run() {
            updateDisplay();
        }
    }

    /**
     * Handles ChoiceDialog's reply, where arg1 is the id of the button pressed.
     */
    class ChooseActionHandler extends Handler {
        final Uri uri;

        ChooseActionHandler(Uri uri) {
            this.uri = uri;
        }

        @Override
        public void handleMessage(Message response) {
            switch (response.arg1) {
                // The picker's return comes back as request code 2 in onActivityResult, which then
                // finishes.
                case R.id.button_choose_contact:
                    openContactPicker(uri);
                    break;

                case R.id.button_make_default:
                    try {
                        RingtoneManager.setActualDefaultRingtoneUri(RingtoneEditActivity.this,
                                RingtoneManager.TYPE_RINGTONE,
                                uri);
                        Toast.makeText(
                                RingtoneEditActivity.this,
                                R.string.changed_ringtone_msg,
                                Toast.LENGTH_SHORT
                        ).show();
                    } catch (Exception ex) {
                        Toast.makeText(
                                RingtoneEditActivity.this,
                                R.string.un_success,
                                Toast.LENGTH_SHORT
                        ).show();
                        Analytics.logError(RingtoneEditActivity.this, "setAudioType: " + ex.getMessage());
                    }
                    finishEditing();
                    break;

                default:
                    finishEditing();
                    break;
            }
        }
    }

    /**
     * OK in the notification dialog: sets the saved file as the default notification sound, then
     * finishes whether it worked or not.
     */
    class DefaultRingtoneListener implements DialogInterface.OnClickListener {
        final Uri uri;

        DefaultRingtoneListener(Uri uri) {
            this.uri = uri;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                RingtoneManager.setActualDefaultRingtoneUri(RingtoneEditActivity.this,
                        RingtoneManager.TYPE_NOTIFICATION,
                        uri
                );
            } catch (Exception ex) {
                Toast.makeText(
                        RingtoneEditActivity.this,
                        R.string.un_success,
                        Toast.LENGTH_SHORT
                ).show();
            }
            finishEditing();
        }
    }

    /**
     * Writes the chosen frame ranges off the UI thread, then posts OnSavedTask, ShowTooSmallTask
     * or ShowWriteErrorTask to uiHandler.
     */
    class SaveThread extends Thread {

        final int mode;
        final String path;
        final int startFrame;
        final int endFrame;
        final CharSequence title;
        final int duration;
        final int secondStartFrame;
        final int secondEndFrame;

        /**
         * startFrame, endFrame, secondStartFrame and secondEndFrame come from
         * waveform.secondsToFrame. The duration argument is in whole seconds.
         */
        SaveThread(int mode,
                   String path, int startFrame, int endFrame,
                   int secondStartFrame, int secondEndFrame,
                   CharSequence title, int duration) {
            this.path = path;
            this.startFrame = startFrame;
            this.endFrame = endFrame;
            this.title = title;
            this.duration = duration;
            this.secondStartFrame = secondStartFrame;
            this.secondEndFrame = secondEndFrame;
            this.mode = mode;
        }

        @Override
        public void run() {
            File outFile = new File(this.path);
            try {
                // Write the chosen range(s) to the output file
                switch (mode) {
                    case 0:
                        int numFrames = endFrame - startFrame;
                        // An empty or reversed range is reported as too small instead of writing
                        // an empty file.
                        if (numFrames <= 0) throw new EmptyRangeException();
                        soundFile.saveRange(outFile, startFrame, numFrames);
                        break;
                    case 1:
                        // Mode 1 checks the combined length of both pieces before writing them
                        // into one file.
                        int total = endFrame + (secondEndFrame - secondStartFrame);
                        if (total <= 0) throw new EmptyRangeException();
                        soundFile.insertSegment(outFile,
                                startFrame,
                                endFrame - startFrame,
                                secondStartFrame,
                                secondEndFrame - secondStartFrame
                        );
                        break;
                    case 2:
                        // Mode 2 writes its two pieces with no length check.
                        soundFile.insertSegment(outFile,
                                startFrame,
                                endFrame - startFrame,
                                secondStartFrame,
                                secondEndFrame - secondStartFrame
                        );
                        break;
                }

                // Read the written file back as a SoundFile
                SoundFile.create(this.path, new NoopProgressListener());
                progressDialog.dismiss();
                uiHandler.post(new OnSavedTask(outFile));
            } catch (EmptyRangeException e) {
                progressDialog.dismiss();
                uiHandler.post(new ShowTooSmallTask());
                return;
            } catch (Exception e) {
                SettingsUtils.setStorageError(RingtoneEditActivity.this, true);
                outFile.delete();
                progressDialog.dismiss();

                CharSequence errorMessage;
                String message = e.getMessage();

                // Messages are matched exactly to pick the full-storage or too-small text;
                // anything else is a generic write error.
                if (message != null && message.equals("No space left on device")) {
                    errorMessage = getResources().getText(R.string.full_mem);
                } else if (message != null && message.equals("File small exception")) {
                    errorMessage = getResources().getText(R.string.too_small_error);
                } else {
                    errorMessage = getResources().getText(R.string.write_error);
                }

                uiHandler.post(new ShowWriteErrorTask(errorMessage, e));
            }
        }

        class EmptyRangeException extends Exception {
        }

        /**
         * Always returns true, so reading back the saved file is never cancelled.
         */
        class NoopProgressListener implements SoundFile.ProgressListener {
            @Override
            public boolean onProgress(double fractionComplete) {
                return true;
            }
        }

        class OnSavedTask implements Runnable {
            final File outputFile;

            OnSavedTask(File file) {
                outputFile = file;
            }

            @Override
            public void run() {
                // Records which source file produced the saved path. An error in onFileSaved, such
                // as a failed insert, is shown as a write error, and OK ends the editor.
                AppState.sourcePaths.put(path, filePath);
                try {
                    onFileSaved(title, path, outputFile, duration);
                } catch (Throwable e) {
                    e.printStackTrace();
                    showErrorDialogRes(new Exception(e), R.string.write_error);
                }
            }
        }

        /**
         * Unlike the write error, this dialog leaves the editor open so the selection can be
         * changed.
         */
        class ShowTooSmallTask implements Runnable {
            @Override
            public void run() {
                new AlertDialog.Builder(RingtoneEditActivity.this)
                        .setTitle(R.string.error)
                        .setMessage(R.string.too_small_error)
                        .setPositiveButton(android.R.string.ok, null)
                        .setCancelable(false)
                        .show();
            }
        }

        /**
         * Goes through showErrorAlert, so it appears only while resumed, and OK finishes the
         * editor.
         */
        class ShowWriteErrorTask implements Runnable {
            final CharSequence errorMessage;
            final Exception exception;

            ShowWriteErrorTask(CharSequence message, Exception e) {
                errorMessage = message;
                exception = e;
            }

            @Override
            public void run() {
                showErrorAlert("WriteError", errorMessage, this.exception);
            }
        }
    }
}
