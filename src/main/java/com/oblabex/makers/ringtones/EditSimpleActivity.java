/*
 * Lets the user mark a range of seconds in one local audio file, preview it with MediaPlayer, and
 * save it as an MP3 through FFmpeg. In trim mode (editMode 0) the saved file is the marked range;
 * in middle-cut mode (editMode 1) it is the file with that range removed. startSec and endSec hold
 * the range and are shared by the slider listeners, nudge buttons, preview loop and save path;
 * updateSliderState redraws the thumbs from them after each change. Saving runs onSaveClicked, an
 * optional interstitial, SaveOptionsDialog and saveFile, which sets outputPath, outputTitle and
 * outputSec before SaveThread runs trimAndSave or cutAndJoin. The FFmpeg callbacks then call
 * registerMediaFile, which adds MediaStore and RingtoneDatabase rows and offers follow-up choices
 * by save type.
 */
package com.oblabex.makers.ringtones;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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

import io.apptik.widget.MultiSlider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.ChoiceDialog;
import unnamed.AdsConfig;
import unnamed.LoadingDialog;
import unnamed.MetadataReader;
import unnamed.RingtoneDatabase;
import unnamed.RingtoneInfo;
import unnamed.SaveOptionsDialog;
import unnamed.SettingsUtils;

public class EditSimpleActivity extends Activity
    implements View.OnClickListener {

  /**
   * The launching intent's data URI as a string, or empty when there is none; onCreate needs it to
   * name an existing file, and it is also the FFmpeg input.
   */
  private String audioPath;
  private File audioFile;
  private Context context;
  /**
   * Lower-cased suffix from the last '.', or ".null"; it is only read to pick the m4a-specific
   * play error toast.
   */
  private String extension;
  private String fileTitle;
  private MediaPlayer mediaPlayer;

  /**
   * Set when togglePlayback pauses the preview, so the next press resumes with start() instead of
   * re-preparing; pausePlayback clears it.
   */
  private boolean paused;
  private boolean playing;
  /**
   * Set by the FFmpeg success callbacks and required by registerMediaFile; onBackPressed returns
   * RESULT_OK while it is set.
   */
  private boolean saved;
  /**
   * True between onResume and onPause; showRingtoneChooser and showErrorMessage show nothing while
   * it is false.
   */
  private boolean resumed;

  private Handler handler;
  /**
   * Save target from SaveOptionsDialog's arg1: 1 alarm, 2 notification, 3 ringtone, anything else
   * music, as buildOutputPath and registerMediaFile map it.
   */
  private int saveType;
  private float density;
  private FFmpeg ffmpeg;
  private String outputPath;
  private CharSequence outputTitle;
  /**
   * Length in whole seconds of the file being written, stored as the MediaStore duration after
   * conversion to ms.
   */
  private int outputSec;
  private LoadingDialog loadingDialog;
  /**
   * Holds the start time while a save runs; each onFinish overwrites it with the elapsed
   * milliseconds for logging.
   */
  private long processStartTime = 0;
  private long lastProgressTime;
  private double lastProgress;
  /**
   * Divisor that turns FFmpeg's reported time into a 0..1 progress fraction; set per save by
   * trimAndSave or cutAndJoin.
   */
  private double segmentSec;
  /**
   * Arguments of the second, joining FFmpeg pass of a middle cut, built before the first pass
   * starts.
   */
  private String[] concatArgs;
  private String tempFirstPath, tempSecondPath;
  private int screenWidth, screenHeight;
  private int editMode; //0: trim;1:middle cut;
  /**
   * In trim mode thumb 0 is the start handle, thumb 2 the end handle and thumb 1 the hidden
   * playhead; in middle-cut mode thumb 1 is the start, thumb 2 the end and thumb 0 sits hidden at
   * 0.
   */
  private MultiSlider slider;
  /**
   * Whole seconds, truncated from readDuration; 0 when the duration can't be read. startSec and
   * endSec are seconds too, and the nudge methods clamp them to 0..totalSec.
   */
  private int totalSec;
  private int startSec;
  private int endSec;
  private TextView startTimeText;
  private TextView endTimeText;
  private TextView minText;
  private TextView maxText;
  /**
   * Half the intrinsic widths of the handle drawables (the end one less 1), passed to
   * setThumbOffset as modes and preview phases change.
   */
  private int startHandleWidth;
  private int endHandleWidth;
  private TextView audioNameText;
  private ImageView playButton;
  private TextView resultText;
  private LinearLayout menuLayout;
  private TextView trimLabel;
  private TextView middleLabel;
  /**
   * Snapshot of startSec and endSec taken when a fresh preview starts, so the preview loop and
   * rewind keep using the range as it was at that moment.
   */
  private int playStartSec;
  private int playEndSec;
  /**
   * Switching mode keeps startSec and endSec; it pauses the preview and, through updateIconState,
   * redraws the slider with the new thumb roles.
   */
  View.OnClickListener trimModeListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      menuLayout.setVisibility(View.GONE);
      editMode = 0;
      updateIconState();
      pausePlayback();
      updateResultText();
    }
  };
  View.OnClickListener middleModeListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      menuLayout.setVisibility(View.GONE);
      editMode = 1;
      updateIconState();
      pausePlayback();
      updateResultText();
    }
  };
  /**
   * bringToFront puts the menu above the sibling views before showing it.
   */
  View.OnClickListener menuToggleListener = new View.OnClickListener() {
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
  View.OnClickListener playListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      menuLayout.setVisibility(View.GONE);
      togglePlayback();
    }
  };
  /**
   * pausePlayback clears paused, so the next play press re-prepares the player and starts again
   * from the range instead of resuming.
   */
  View.OnClickListener stopListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      menuLayout.setVisibility(View.GONE);
      pausePlayback();
    }
  };
  View.OnClickListener backListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      onBackPressed();
    }
  };
  /**
   * Moves the preview back 5 s while playing. Trim clamps at the range start; middle cut clamps at
   * 0 and, if the new position lands in the removed range, jumps to 5 s before it. Example: range
   * 20..40 s at 42000 ms gives 37000, inside the range, so the seek goes to 15000.
   */
  View.OnClickListener rewindListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      menuLayout.setVisibility(View.GONE);
      if (mediaPlayer != null && playing) {
        // Player positions are milliseconds and the range fields seconds, hence the factors of
        // 1000.
        int position = mediaPlayer.getCurrentPosition() - 5000;
        switch (editMode) {
          case 0:
            if (position < playStartSec * 1000) {
              position = playStartSec * 1000;
            }
            break;
          case 1:
            if (position < 0) {
              position = 0;
            } else if (position >= playStartSec * 1000 &&
                position < playEndSec * 1000) {
              if ((playStartSec - 5) >= 0) {
                position = (playStartSec - 5) * 1000;
              } else {
                position = 0;
              }
            }
            break;
        }
        try {
          mediaPlayer.seekTo(position);
        } catch (IllegalStateException e) {
          //do nothing
        }
      }
    }
  };
  /**
   * Moves the preview 5 s ahead while playing. In trim mode passing endSec pauses the preview; in
   * middle cut a position inside the removed range jumps to its end. Example: range 20..40 s at
   * 18000 ms gives 23000, inside, so the seek goes to 40000.
   */
  View.OnClickListener forwardListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      menuLayout.setVisibility(View.GONE);
      if (mediaPlayer != null && playing) {
        int position = mediaPlayer.getCurrentPosition() + 5000;
        switch (editMode) {
          case 0:
            if (position >= endSec * 1000) {
              pausePlayback();
            }
            break;
          case 1:
            if (position >= startSec * 1000 &&
                position < endSec * 1000) {
              position = endSec * 1000;
            }
            break;
        }
        // seekTo throws IllegalStateException when the player is not in a state that allows
        // seeking; the press is then ignored.
        try {
          mediaPlayer.seekTo(position);
        } catch (IllegalStateException e) {
          //do nothing
        }
      }
    }
  };
  /**
   * Runs updatePlaybackProgress on the main thread every 100 ms while a preview loop is active.
   */
  private Handler playHandler = new Handler();
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      updatePlaybackProgress();
    }
  };
  /**
   * Half period of the play-button blink shown while the preview is paused.
   */
  private int blinkDelayMs = 300;
  private Handler blinkHandler = new Handler();
  /**
   * This re-posts itself on both branches, so it runs until setBlinking(1) or onDestroy removes it.
   */
  private Runnable blinkRunnable = new Runnable() {
    @Override
    public void run() {
      if (playButton.isShown()) {
        playButton.setVisibility(View.GONE);
        blinkHandler.postDelayed(blinkRunnable, blinkDelayMs);
      } else {
        playButton.setVisibility(View.VISIBLE);
        blinkHandler.postDelayed(blinkRunnable, blinkDelayMs);
      }
    }
  };
  /**
   * Created in loadInterstitialAd; closing the ad opens the save dialog.
   */
  private InterstitialAd interstitialAd;

  /**
   * Sets up state from the intent, finishes at once when the file is missing, then builds the
   * views, reads file info, prepares the player and loads ads.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_edit_simple);

    context = EditSimpleActivity.this;
    playing = false;
    paused = false;
    saved = false;

    if (getIntent().getData() != null) {
      audioPath = getIntent().getData().toString();
    } else {
      audioPath = "";
    }

    audioFile = new File(audioPath);
    // The return after onBackPressed keeps initViews from reading a duration or wiring views for a
    // file that isn't there.
    if (!audioFile.exists()) {
      onBackPressed();
      return;
    }

    editMode = 0;

    handler = new Handler();

    initViews();

    // loadFileInfo writes to audioNameText, which initViews assigns, so this order is required.
    loadFileInfo();
    preparePlayer();

    if (AdsConfig.showAds) {
      loadInterstitialAd();
      LinearLayout layoutParent = findViewById(
          R.id.ll_ads_container_common);

      // isLargeScreen reads the metrics stored by initViews; the banner shown is the one held by
      // MainActivity.
      if (isLargeScreen()) {
        attachAdView(layoutParent, MainActivity.adView);
      }
    }
  }

  @Override
  protected void onPause() {
    resumed = false;
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    resumed = true;
  }

  @Override
  protected void onDestroy() {
    // Stops any FFmpeg job still running for a save before the activity goes.
    if (ffmpeg != null) {
      ffmpeg.killRunningProcesses();
    }
    // Both loops re-post themselves, and the player is still held when the activity goes without
    // onBackPressed (e.g. on rotation).
    playHandler.removeCallbacks(progressRunnable);
    blinkHandler.removeCallbacks(blinkRunnable);
    // The field is null after onBackPressed has released the player or preparePlayer failed, so
    // release only runs once.
    if (mediaPlayer != null) {
      mediaPlayer.release();
    }
    super.onDestroy();
  }

  /**
   * A player that is playing is stopped; any player is released and the field cleared. When saved
   * is set, the result is RESULT_OK with an empty intent.
   */
  @Override
  public void onBackPressed() {
    // isPlaying and stop throw IllegalStateException on a player in an error state; the catch lets
    // the field still be cleared and the activity finish.
    try {
      if (mediaPlayer != null && mediaPlayer.isPlaying()) {
        mediaPlayer.stop();
      }
      if (mediaPlayer != null) {
        mediaPlayer.release();
      }
    } catch (IllegalStateException e) {
      e.printStackTrace();
    }
    mediaPlayer = null;
    if (saved) {
      setResult(RESULT_OK, new Intent());
    }
    finish();
  }

  /**
   * Reads display metrics and the file's duration, sets the range to the whole file, and wires
   * every button and slider listener.
   */
  void initViews() {
    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    density = metrics.density;
    screenWidth = metrics.widthPixels;
    screenHeight = metrics.heightPixels;

    slider = findViewById(R.id.multiSlider);
    // Truncates the duration, e.g. 37.8 s becomes 37; readDuration returns 0 and shows an error
    // dialog when it can't read it.
    totalSec = (int) readDuration(audioFile);
    startSec = 0;
    endSec = totalSec;
    slider.setMax(totalSec);

    // Both widths are used in updateSliderState, so they must be set before it is called.
    startHandleWidth = getResources()
        .getDrawable(R.drawable.ic_cut_time_start_rapid)
        .getIntrinsicWidth() / 2;
    endHandleWidth = getResources()
        .getDrawable(R.drawable.multislider_thumb_player)
        .getIntrinsicWidth() / 2 - 1;

    // resultText is still null at this point, so the updateResultText call inside returns early;
    // the text is set directly a few lines below.
    updateSliderState();

    startTimeText = findViewById(R.id.tv_start);
    endTimeText = findViewById(R.id.tv_end);
    startTimeText.setText(String.valueOf(startSec));
    endTimeText.setText(String.valueOf(endSec));

    minText = findViewById(R.id.textMin1);
    maxText = findViewById(R.id.textMax1);
    minText.setText(" 0");
    maxText.setText(String.valueOf(totalSec));
    // Single-digit totals get a trailing space, matching the leading space given to the minimum
    // label.
    if (totalSec < 10) {
      maxText.setText(String.valueOf(totalSec) + " ");
    } else {
      maxText.setText(String.valueOf(totalSec));
    }

    // Touching either thumb during a preview pauses it, both when the drag begins and when it
    // ends.
    slider.setOnTrackingChangeListener(new MultiSlider.OnTrackingChangeListener() {
      @Override
      public void onStartTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int value) {
        if (mediaPlayer != null && playing && mediaPlayer.isPlaying()) {
          pausePlayback();
        }
      }

      @Override
      public void onStopTrackingTouch(MultiSlider multiSlider, final MultiSlider.Thumb thumb, final int value) {
        if (mediaPlayer != null && playing && mediaPlayer.isPlaying()) {
          pausePlayback();
        }
      }
    });
    // Ignored while playing because updatePlaybackProgress moves the thumbs itself then. In trim
    // mode thumbs 0 and 2 set start and end and the hidden thumb 1 is re-pinned each time; in
    // middle cut thumbs 1 and 2 set them and thumb 0 changes are ignored.
    slider.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener() {
      @Override
      public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb,
          int thumbIndex, int value) {
        switch (editMode) {
          case 0:
            if (playing) {
              return;
            }
            switch (thumbIndex) {
              case 0: //start
                startSec = value;
                multiSlider.getThumb(1).setValue(endSec);
                startTimeText.setText(String.valueOf(value));
                placeTimeLabel(true);
                updateResultText();
                break;
              case 2: //end
                endSec = value;
                multiSlider.getThumb(1).setValue(startSec);
                endTimeText.setText(String.valueOf(value));
                placeTimeLabel(false);
                updateResultText();
                break;
            }
            break;
          case 1:
            if (playing) {
              return;
            }
            switch (thumbIndex) {
              case 1: //start
                startSec = value;
                startTimeText.setText(String.valueOf(value));
                placeTimeLabel(true);
                updateResultText();
                break;
              case 2: //end
                endSec = value;
                endTimeText.setText(String.valueOf(value));
                placeTimeLabel(false);
                updateResultText();
                break;
            }
            break;
          default:
            break;
        }
      }
    });

    findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onSaveClicked();
      }
    });

    audioNameText = findViewById(R.id.audio_name);
    resultText = findViewById(R.id.tv_time_result);
    resultText.setText(String.valueOf(totalSec));

    // The slider area takes a third of the screen height.
    RelativeLayout layoutThumb = findViewById(
        R.id.rl_seekbar);
    layoutThumb.getLayoutParams().height = screenHeight / 3;

    menuLayout = findViewById(R.id.ln_menu);
    // Registering a listener, even null, makes the menu clickable, so taps on it are consumed
    // rather than passed to views beneath it.
    menuLayout.setOnClickListener(null);

    findViewById(R.id.btn_menu).setOnClickListener(menuToggleListener);
    findViewById(R.id.btn_back).setOnClickListener(backListener);

    trimLabel = findViewById(R.id.tv_trim);
    trimLabel.setOnClickListener(trimModeListener);

    middleLabel = findViewById(R.id.tv_middle);
    middleLabel.setOnClickListener(middleModeListener);

    findViewById(R.id.layout_play).setOnClickListener(playListener);
    playButton = findViewById(R.id.play);
    playButton.setOnClickListener(playListener);

    findViewById(R.id.stop).setOnClickListener(stopListener);
    findViewById(R.id.rew).setOnClickListener(rewindListener);
    findViewById(R.id.ffwd).setOnClickListener(forwardListener);

    // The *_05 buttons step by 1 second in onClick and get their arrow labels here.
    TextView minus05 = findViewById(R.id.start_left_05);
    minus05.setOnClickListener(this);
    minus05.setText(" 1< ");

    findViewById(R.id.start_left_2).setOnClickListener(this);
    findViewById(R.id.start_left_8).setOnClickListener(this);
    findViewById(R.id.start_left_30).setOnClickListener(this);

    TextView plus05 = findViewById(R.id.start_right_05);
    plus05.setOnClickListener(this);
    plus05.setText(" >1 ");

    findViewById(R.id.start_right_2).setOnClickListener(this);
    findViewById(R.id.start_right_8).setOnClickListener(this);
    findViewById(R.id.start_right_30).setOnClickListener(this);

    minus05 = findViewById(R.id.end_left_05);
    minus05.setOnClickListener(this);
    minus05.setText(" 1< ");

    findViewById(R.id.end_left_2).setOnClickListener(this);
    findViewById(R.id.end_left_8).setOnClickListener(this);
    findViewById(R.id.end_left_30).setOnClickListener(this);

    plus05 = findViewById(R.id.end_right_05);
    plus05.setOnClickListener(this);
    plus05.setText(" >1 ");

    findViewById(R.id.end_right_2).setOnClickListener(this);
    findViewById(R.id.end_right_8).setOnClickListener(this);
    findViewById(R.id.end_right_30).setOnClickListener(this);

    // The pick buttons take the current preview position as start or end; they do nothing when no
    // preview is playing.
    findViewById(R.id.pick_start).setOnClickListener(this);
    findViewById(R.id.pick_end).setOnClickListener(this);
  }

  /**
   * Prepares the player from a file descriptor; closing the stream right after setDataSource is
   * allowed, as the player no longer needs it. On any failure the field is null, and
   * togglePlayback then only shows an error toast.
   */
  void preparePlayer() {
    try {
      mediaPlayer = new MediaPlayer();
      FileInputStream in = new FileInputStream(audioFile);
      mediaPlayer.setDataSource(in.getFD());
      in.close();
      mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
      mediaPlayer.prepare();
    } catch (Exception e) {
      mediaPlayer = null;
      e.printStackTrace();
    }
  }

  /**
   * The title is the error string when an exception is given and the success string otherwise;
   * every caller here passes one. Pressing OK leaves through onBackPressed. Unlike
   * showErrorMessage it does not check resumed.
   */
  private void showErrorDialog(final Exception e, CharSequence message) {

    CharSequence title =
        e != null ? getResources().getText(R.string.error) :
            getResources().getText(R.string.success);

    new AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            onBackPressed();
          }
        })
        .setCancelable(false)
        .show();
  }

  /**
   * Writes one range of the input in a single FFmpeg pass: "-ss" gives the offset and "-t" the
   * length. Example: start 10 and end 40 give "-ss 10 -t 30", and a progress line with
   * time=00:00:15.00 then reads as 15 / 30 = 0.5.
   */
  private void trimAndSave(final int start, final int end) {
    lastProgress = 0;
    segmentSec = 0;
    lastProgressTime = System.currentTimeMillis();
    ffmpeg = FFmpeg.getInstance(context);
    // Only the temporary files of a middle cut live in this folder; the output path comes from
    // buildOutputPath.
    String folder = Environment.getExternalStorageDirectory().toString()
        + "/ReRingtoneEditor";
    new File(folder).mkdirs();
    // saveFile created an empty placeholder at outputPath; it is removed before FFmpeg writes
    // there.
    File file = new File(outputPath);
    file.delete();
    processStartTime = System.currentTimeMillis();
    String strStart = String.valueOf(start);
    // The segment length is the progress divisor, so a full pass reaches 1.0.
    segmentSec = end - start;
    String strDuration = String.valueOf(segmentSec);
    String[] cmd = {
        "-i", audioPath,
        "-ss", strStart,
        "-t", strDuration,
        "-vn", "-c:v", "libmp3lame", "-preset", "ultrafast", "-ab", "128K",
        "-ar", "44100", outputPath};
    try {
      // Failure clears saved and shows an error that closes the editor; success sets saved.
      // registerMediaFile in onFinish returns at once while saved is false.
      ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {
        @Override
        public void onFailure(String output) {
          saved = false;
          if (loadingDialog != null) {
            loadingDialog.dismiss();
          }
          Log.e("onSaveTrim", "Robin: onFailure ");
          showErrorDialog(new Exception(),
              getString(R.string.write_error));
        }

        @Override
        public void onProgress(String line) {
          if (loadingDialog != null) {
            updateProgress(parseFfmpegProgress(line));
          }
        }

        @Override
        public void onSuccess(String output) {
          saved = true;
          Log.e("onSaveTrim", "Robin: onSuccess ");
        }

        @Override
        public void onFinish() {
          Log.e("onSaveTrim", "Robin: onFinish");
          if (loadingDialog != null) {
            loadingDialog.dismiss();
          }

          // From here processStartTime holds elapsed milliseconds, not a timestamp.
          processStartTime = System.currentTimeMillis() - processStartTime;
          Log.d("onSaveTrim", "Robin: time = " + processStartTime);
          registerMediaFile(outputTitle, outputPath, outputSec);
        }

        @Override
        public void onStart() {
          Log.e("onSaveTrim", "Robin: onStart");
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Removes the range from start to end in two FFmpeg passes: the first writes the part before
   * start and the part after end into two temporary MP3s, the second joins them into outputPath.
   */
  private void cutAndJoin(final int start, final int end) {
    processStartTime = System.currentTimeMillis();
    lastProgress = 0;
    segmentSec = 0;
    lastProgressTime = System.currentTimeMillis();
    ffmpeg = FFmpeg.getInstance(context);
    String folder = Environment.getExternalStorageDirectory().toString()
        + "/ReRingtoneEditor";
    new File(folder).mkdirs();
    File file = new File(outputPath);
    file.delete();
    // Both temporary files are deleted first so leftovers from an earlier save can't be reused.
    tempFirstPath = Environment.getExternalStorageDirectory().toString()
        + "/ReRingtoneEditor/tempFirst.mp3";
    tempSecondPath = Environment.getExternalStorageDirectory().toString()
        + "/ReRingtoneEditor/tempSecond.mp3";
    file = new File(tempFirstPath);
    file.delete();
    file = new File(tempSecondPath);
    file.delete();
    String strStart = String.valueOf(start);
    String strEnd = String.valueOf(end);
    // Options apply to the output file that follows them: "-to start" limits the first output to
    // 0..start and "-ss end" starts the second output at end.
    String[] cmdCut = {
        "-i", audioPath, "-vn", "-c:v", "libmp3lame", "-preset", "ultrafast",
        "-to", strStart, "-map", "0:a", tempFirstPath,
        "-ss", strEnd, "-map", "0:a", tempSecondPath};

    // The concat filter with n=2, v=0, a=1 joins the two audio-only inputs in order.
    concatArgs = new String[]{
        "-i", tempFirstPath, "-i", tempSecondPath,
        "-filter_complex", "[0:a][1:a]concat=n=2:v=0:a=1",
        "-vn", "-c:v", "libmp3lame", "-preset", "ultrafast", "-ab", "128K",
        "-ar", "44100", outputPath};
    // The kept length is doubled so each pass fills about half the progress bar. Example: total
    // 100, range 30..50 keeps 80 s, segmentSec is 160, and a join line at time=00:01:20.00 adds
    // 0.5 to what the cut pass reached.
    segmentSec = (totalSec - (end - start)) * 2;
    runTrimSegment(cmdCut, concatArgs);
  }

  /**
   * Runs the cut pass; the join pass starts from onFinish only when onSuccess has set saved. The
   * loading dialog stays open between passes, and a failure deletes both temporary files.
   */
  private void runTrimSegment(String[] cmdCut, final String[] cmdConcat) {
    try {
      ffmpeg.execute(cmdCut, new ExecuteBinaryResponseHandler() {
        @Override
        public void onFailure(String output) {
          Log.e("trimSegment", "Robin: onFailure ");
          File file = new File(tempFirstPath);
          file.delete();
          file = new File(tempSecondPath);
          file.delete();
          saved = false;
          if (loadingDialog != null) {
            loadingDialog.dismiss();
          }
          showErrorDialog(new Exception(),
              getString(R.string.write_error));
        }

        @Override
        public void onProgress(String line) {
          if (loadingDialog != null) {
            updateProgress(parseFfmpegProgress(line));
          }
        }

        @Override
        public void onSuccess(String output) {
          saved = true;
          Log.e("trimSegment", "Robin: onSuccess ");
        }

        @Override
        public void onFinish() {
          Log.e("trimSegment", "Robin: onFinish");
          Log.d("trimSegment", "Robin: cut = " + (System
              .currentTimeMillis() - processStartTime));
          if (saved) {
            runJoinSegments(cmdConcat);
          }
        }

        @Override
        public void onStart() {
          Log.e("trimSegment", "Robin: onStart");
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Runs the join pass; on finish it deletes the temporary files and records the output, on
   * failure it deletes them and shows an error that closes the editor.
   */
  private void runJoinSegments(String[] cmd) {
    // The progress the cut pass reached; lastProgress itself moves on with every join line.
    final double offset = lastProgress;
    try {
      ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {
        @Override
        public void onFailure(String output) {
          Log.e("joinSegment", "Robin: onFailure " + output);
          File file = new File(tempFirstPath);
          file.delete();
          file = new File(tempSecondPath);
          file.delete();
          saved = false;
          if (loadingDialog != null) {
            loadingDialog.dismiss();
          }
          showErrorDialog(new Exception(),
              getString(R.string.write_error));
        }

        @Override
        public void onProgress(String line) {
          if (loadingDialog != null) {
            // The join pass adds its ratio to the progress the cut pass reached instead of starting
            // again at 0.
            updateProgress(parseFfmpegProgressOffset(line, offset));
          }
        }

        @Override
        public void onSuccess(String output) {
          saved = true;
          Log.e("joinSegment", "Robin: onSuccess " + output);
        }

        @Override
        public void onFinish() {
          Log.e("joinSegment", "Robin: onFinish");
          if (loadingDialog != null) {
            loadingDialog.dismiss();
          }
          processStartTime = System.currentTimeMillis() - processStartTime;
          Log.d("joinSegment", "Robin: time = " + processStartTime);

          File file = new File(tempFirstPath);
          file.delete();
          file = new File(tempSecondPath);
          file.delete();
          registerMediaFile(outputTitle, outputPath, outputSec);
        }

        @Override
        public void onStart() {
          Log.e("joinSegment", "Robin: onStart");
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Forwards a 0..1 fraction as a percent, e.g. 0.456 becomes 45, at most once every 100 ms;
   * callers check loadingDialog for null first.
   */
  public void updateProgress(double progress) {
    long now = System.currentTimeMillis();
    if (now - lastProgressTime > 100) {
      loadingDialog.setProgress((int) (progress * 100));
      lastProgressTime = now;
    }
  }

  /**
   * Returns the duration in seconds from the metadata value in ms, e.g. "37800" gives 37.8. A
   * missing value, an SDK below GINGERBREAD_MR1 or any exception shows a read error dialog and
   * returns 0.
   */
  private double readDuration(File file) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        FileInputStream in = new FileInputStream(file);
        retriever.setDataSource(in.getFD());
        in.close();
        String durationString =
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        retriever.release();
        if (durationString == null) {
          showErrorDialog(new Exception("error"),
              getString(R.string.read_error));
          return 0;
        }
        return Double.parseDouble(durationString) / 1000;
      } else {
        showErrorDialog(new Exception("error"),
            getString(R.string.read_error));
        return 0;
      }
    } catch (Exception e) {
      showErrorDialog(new Exception("error"),
          getString(R.string.read_error));
      return 0;
    }
  }

  /**
   * Uses the last time=HH:MM:SS.xx match in the line, converted to seconds and divided by
   * segmentSec. Example: time=00:01:30.00 with segmentSec 180 gives 90 / 180 = 0.5. Lines without
   * "time=" return the previous fraction so the bar does not jump back; a line with "time=" but no
   * full match returns 0 and leaves lastProgress as it was.
   */
  private double parseFfmpegProgress(final String line) {
    Pattern regTime = Pattern.compile(
        "\\btime=\\b\\d\\d:\\d\\d:\\d\\d.\\d\\d");
    Matcher matcher = regTime.matcher(line);
    if (!TextUtils.isEmpty(line) && line.contains("time=")) {
      double fraction = 0;
      while (matcher.find()) {
        String time = matcher.group();
        time = time.substring(time.lastIndexOf('=') + 1);
        String[] tokens = time.split(":");
        fraction = (Float.valueOf(tokens[0]) * 3600
            + Float.valueOf(tokens[1]) * 60
            + Float.valueOf(tokens[2])) / segmentSec;
        lastProgress = fraction;
      }
      return fraction;
    } else {
      return lastProgress;
    }
  }

  /**
   * Same parsing as parseFfmpegProgress, with the cut pass's final fraction added; lastProgress
   * stores the sum, e.g. offset 0.4 plus 40 / 160 gives 0.65.
   */
  private double parseFfmpegProgressOffset(final String line,
      double offset) {
    Pattern regTime = Pattern.compile(
        "\\btime=\\b\\d\\d:\\d\\d:\\d\\d.\\d\\d");
    Matcher matcher = regTime.matcher(line);
    if (!TextUtils.isEmpty(line) && line.contains("time=")) {
      double fraction = 0;
      while (matcher.find()) {
        String time = matcher.group();
        time = time.substring(time.lastIndexOf('=') + 1);
        String[] tokens = time.split(":");
        fraction = (Float.valueOf(tokens[0]) * 3600
            + Float.valueOf(tokens[1]) * 60
            + Float.valueOf(tokens[2])) / segmentSec
            + offset;
        lastProgress = fraction;
      }
      return fraction;
    } else {
      return lastProgress;
    }
  }

  /**
   * Applies the thumb roles of the current mode: offsets, which thumb is hidden, handle and range
   * drawables, and values taken from startSec and endSec. Every programmatic change to the range
   * ends here so the slider matches the fields, and it finishes by refreshing the length text.
   */
  private synchronized void updateSliderState() {
    switch (editMode) {
      case 0: //trim
        slider.getThumb(0).setThumbOffset(startHandleWidth);
        slider.getThumb(1).setThumbOffset(endHandleWidth);
        slider.getThumb(2).setThumbOffset(startHandleWidth);
        slider.getThumb(0).setInvisibleThumb(false);
        slider.getThumb(1).setInvisibleThumb(true);
        slider.getThumb(0).setThumb(
            getResources().getDrawable(R.drawable.ic_cut_time_start_rapid));
        slider.getThumb(2).setThumb(
            getResources().getDrawable(R.drawable.ic_cut_time_end_rapid));
        slider.getThumb(0).setRange(getResources().getDrawable(
            R.drawable.multislider_primary_mtrl_alpha));
        slider.getThumb(1).setRange(
            getResources().getDrawable(R.drawable.scrubber_primary_holo));
        slider.getThumb(2).setRange(
            getResources().getDrawable(R.drawable.scrubber_primary_holo));
        slider.setTrackDrawable(
            getResources().getDrawable(
                R.drawable.multislider_primary_mtrl_alpha));

        slider.getThumb(1).setValue(startSec);
        slider.getThumb(0).setValue(startSec);
        slider.getThumb(2).setValue(endSec);
        break;
      case 1: //middle cut
        slider.getThumb(0).setThumbOffset(endHandleWidth);
        slider.getThumb(1).setThumbOffset(startHandleWidth);
        slider.getThumb(2).setThumbOffset(startHandleWidth);
        slider.getThumb(0).setInvisibleThumb(true);
        slider.getThumb(1).setInvisibleThumb(false);
        slider.getThumb(1).setThumb(
            getResources().getDrawable(R.drawable.ic_cut_time_start_rapid));
        slider.getThumb(2).setThumb(
            getResources().getDrawable(R.drawable.ic_cut_time_end_rapid));
        slider.getThumb(0).setRange(
            getResources().getDrawable(R.drawable.scrubber_primary_holo));
        slider.getThumb(1).setRange(
            getResources().getDrawable(R.drawable.scrubber_primary_holo));
        slider.getThumb(2).setRange(getResources().getDrawable(
            R.drawable.multislider_primary_mtrl_alpha));
        slider.setTrackDrawable(
            getResources().getDrawable(R.drawable.scrubber_primary_holo));

        // In middle cut thumb 0 is parked hidden at 0 and only becomes the playhead during
        // preview.
        slider.getThumb(0).setValue(0);
        slider.getThumb(1).setValue(startSec);
        slider.getThumb(2).setValue(endSec);
        break;
    }
    updateResultText();
  }

  /**
   * Shows the length of the file that would be saved. Example: total 100 and range 30..50 show 20
   * in trim mode and 80 in middle cut.
   */
  private void updateResultText() {
    if (resultText == null) {
      return;
    }
    switch (editMode) {
      case 0: //trim
        resultText.setText(String.valueOf(endSec - startSec));
        break;
      case 1: //middle cut
        resultText.setText(String.valueOf(totalSec - (endSec - startSec)));
        break;
    }
  }

  /**
   * Used for errors posted from SaveThread; nothing is shown while the activity is not resumed,
   * and OK closes the editor.
   */
  private void showErrorMessage(CharSequence message) {
    if (context == null || !resumed) {
      return;
    }
    new AlertDialog.Builder(context)
        .setTitle(R.string.error)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                onBackPressed();
              }
            })
        .setCancelable(false)
        .show();
  }

  /**
   * Returns the file name when the path names an existing file, the raw path otherwise, and "" for
   * a null or empty path.
   */
  private String getDisplayName() {
    if (audioPath == null || audioPath.isEmpty()) {
      return "";
    }

    String result = audioPath;
    File file = new File(result);
    if (file.exists()) {
      result = file.getName();
    }

    return result;
  }

  /**
   * Compares the height in dp with 500, e.g. 1920 px at density 3.0 is 640 dp, which counts as
   * large.
   */
  private boolean isLargeScreen() {
    return (screenHeight / density >= 500);
  }

  /**
   * Returns true only when a loaded ad was shown; the caller then waits for onAdClosed to open the
   * save dialog instead of opening it now.
   */
  private boolean showInterstitialAd() {
    boolean result = false;
    if (interstitialAd != null && interstitialAd.isLoaded()) {
      result = true;
      interstitialAd.show();
    }
    return result;
  }

  /**
   * The banner is shared with MainActivity and a view can have only one parent, so its old
   * container is emptied before it is added here. Any exception leaves the layout as it was.
   */
  private void attachAdView(ViewGroup layoutParent, AdView adView) {
    try {
      if (adView != null) {
        if (adView.getParent() != null) {
          ((ViewGroup) adView.getParent()).removeAllViews();
        }
        layoutParent.setVisibility(View.VISIBLE);
        layoutParent.removeAllViews();
        layoutParent.addView(adView);
      }
    } catch (Exception e) {
      // Do nothing
    }
  }

  /**
   * Closing the interstitial opens the save dialog; any failure while creating or loading it is
   * ignored, and showInterstitialAd then returns false.
   */
  private void loadInterstitialAd() {
    try {
      interstitialAd = new InterstitialAd(this);
      interstitialAd.setAdUnitId(getString(R.string.full_oepn_save_editor));

      interstitialAd.loadAd(new AdRequest.Builder().build());
      interstitialAd.setAdListener(new AdListener() {
        @Override
        public void onAdClosed() {
          showRingtoneChooser();
        }
      });
    } catch (Exception e) {
      // Do nothing
    }
  }

  /**
   * Clears both radio icons, checks the one for editMode, then redraws the slider for that mode.
   */
  private void updateIconState() {
    trimLabel.setCompoundDrawablesWithIntrinsicBounds(
        R.drawable.ic_uncheck_circle, 0, 0, 0);
    middleLabel.setCompoundDrawablesWithIntrinsicBounds(
        R.drawable.ic_uncheck_circle, 0, 0, 0);
    switch (editMode) {
      case 0:
        trimLabel.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.ic_checked_circle, 0, 0, 0);
        break;
      case 1:
        middleLabel.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.ic_checked_circle, 0, 0, 0);
        break;
    }

    updateSliderState();
  }

  /**
   * Each nudge button maps to a step in seconds: _05 moves 1, _2 moves 2, _8 moves 8, _30 moves
   * 30.
   */
  @Override
  public void onClick(View v) {
    menuLayout.setVisibility(View.GONE);
    switch (v.getId()) {
      case R.id.start_left_05:
        moveStartLeft(1);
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
        moveStartRight(1);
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
        moveEndLeft(1);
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
        moveEndRight(1);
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
        pickStart();
        break;
      case R.id.pick_end:
        pickEnd();
        break;
    }
  }

  /**
   * Each nudge first pauses the preview and ends with updateSliderState. Moving the start left
   * clamps at 0, e.g. start 5 with step 8 gives 0.
   */
  private void moveStartLeft(int step) {
    pausePlayback();
    int nextStart = startSec - step;
    if (nextStart < 0) { // go to 0
      startSec = 0;
    } else {
      startSec = nextStart;
    }
    updateSliderState();
  }

  /**
   * When the start would pass the end, the end is pushed to start + 5, clamped to totalSec.
   * Example: start 18, end 20, step 8 and total 60 give start 26 and end 31; with total 25 both
   * become 25.
   */
  private void moveStartRight(int step) {
    pausePlayback();
    int nextStart = startSec + step;
    if (nextStart > endSec) {
      if (nextStart > totalSec) {
        nextStart = totalSec;
      }
      startSec = nextStart;
      int nextEnd = startSec + 5;
      endSec = nextEnd > totalSec ? totalSec : nextEnd;
      slider.getThumb(2).setValue(endSec);
    } else {
      startSec = nextStart;
    }
    updateSliderState();
  }

  /**
   * Mirror of moveStartRight: when the end would pass the start, the start is pulled to end - 5,
   * clamped at 0. Example: start 10, end 12, step 8 give end 4 and start 0.
   */
  private void moveEndLeft(int step) {
    pausePlayback();
    int nextEnd = endSec - step;
    if (nextEnd < startSec) {
      if (nextEnd < 0) {
        nextEnd = 0;
      }
      endSec = nextEnd;
      int nextStart = nextEnd - 5;
      startSec = nextStart < 0 ? 0 : nextStart;
    } else {
      endSec = nextEnd;
    }
    updateSliderState();
  }

  /**
   * Clamps the end at totalSec, e.g. end 58 with step 8 and total 60 gives 60.
   */
  private void moveEndRight(int step) {
    pausePlayback();
    int nextEnd = endSec + step;
    if (nextEnd > totalSec) { // go to total;
      endSec = totalSec;
    } else {
      endSec = nextEnd;
    }
    updateSliderState();
  }

  /**
   * Needs a playing preview. Trim reads the hidden playhead thumb 1; middle cut reads the player
   * position in whole seconds and, if it is past the end, moves the end 5 s further. Example: end
   * 40 and position 45 give start 45 and end 50.
   */
  private void pickStart() {
    if (mediaPlayer == null || !playing || !mediaPlayer.isPlaying()) {
      return;
    }
    switch (editMode) {
      case 0:
        startSec = slider.getThumb(1).getValue();
        break;
      case 1:
        int position = mediaPlayer.getCurrentPosition() / 1000;
        if (position > endSec) {
          int nextEnd = position + 5;
          if (nextEnd > totalSec) {
            endSec = totalSec;
          } else {
            endSec = nextEnd;
            slider.getThumb(2).setValue(endSec);
          }
        }
        startSec = position;
        break;
    }
    slider.getThumb(0).setValue(startSec);
    placeTimeLabel(true);
    // pausePlayback also redraws the slider from the updated fields.
    pausePlayback();
  }

  /**
   * Needs a playing preview. Trim pauses first and then reads the position, which a paused player
   * keeps. In middle cut a position before the start moves the start 5 s before it, e.g. start 30
   * and position 20 give start 15 and end 20.
   */
  private void pickEnd() {
    if (mediaPlayer == null || !playing || !mediaPlayer.isPlaying()) {
      return;
    }
    switch (editMode) {
      case 0:
        pausePlayback();
        endSec = mediaPlayer.getCurrentPosition() / 1000;
        slider.getThumb(2).setValue(endSec);
        break;
      case 1:
        int position = mediaPlayer.getCurrentPosition() / 1000;
        if (position < startSec) {
          int nextStart = position - 5;
          if (nextStart < 0) {
            startSec = 0;
          } else {
            startSec = nextStart;
          }
          endSec = position;
        } else {
          endSec = position;
          slider.getThumb(1).setValue(endSec);
        }
        break;
    }
    placeTimeLabel(false);
    pausePlayback();
  }

  /**
   * Stops the preview loop, shows a steady play icon and redraws the slider. Because paused is
   * cleared, the next play press starts a fresh preview; togglePlayback's own pause path sets
   * paused instead. Also used as the completion listener.
   */
  private synchronized void pausePlayback() {
    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
      try {
        mediaPlayer.pause();
      } catch (IllegalStateException e) {
        //do nothing
      }
    }

    paused = false;
    playing = false;
    playHandler.removeCallbacks(progressRunnable);
    updatePlayIcon();
    setBlinking(1);
    updateSliderState();
  }

  /**
   * Moves the playhead thumb to the current second. Trim shows thumb 1 as the playhead and pauses
   * at playEndSec. Middle cut shows thumb 0 as the playhead before the range and thumb 2 after it,
   * and any second inside the range seeks to endSec so the preview skips the part being removed;
   * e.g. with range 20..40 s, reaching 20 s seeks to 40000 ms.
   */
  private void updatePlaybackProgress() {
    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
      int currentSec = mediaPlayer.getCurrentPosition() / 1000;

      switch (editMode) {
        case 0:
          slider.getThumb(1).setInvisibleThumb(false);
          slider.getThumb(1)
              .setThumb(getResources().getDrawable(R.drawable.multislider_thumb_player));
          slider.getThumb(0).setValue(startSec);
          slider.getThumb(1).setValue(currentSec);
          if (currentSec >= playEndSec) {
            pausePlayback();
          }
          break;
        case 1:
          slider.getThumb(0).setInvisibleThumb(false);
          slider.getThumb(1).setInvisibleThumb(false);
          if (currentSec <= playStartSec) {
            slider.getThumb(0).setThumbOffset(endHandleWidth);
            slider.getThumb(1).setThumbOffset(startHandleWidth);
            slider.getThumb(2).setThumbOffset(startHandleWidth);
            slider.getThumb(1)
                .setThumb(getResources().getDrawable(R.drawable.ic_cut_time_start_rapid));
            slider.getThumb(1).setValue(startSec);
            slider.getThumb(1).setRange(getResources().getDrawable(R.drawable.scrubber_primary_holo));
            slider.getThumb(2).setRange(getResources()
                .getDrawable(R.drawable.multislider_primary_mtrl_alpha));
            slider.getThumb(0).setThumb(getResources().getDrawable(R.drawable.multislider_thumb_player));
            slider.getThumb(2).setThumb(getResources().getDrawable(R.drawable.ic_cut_time_end_rapid));
            slider.getThumb(2).setValue(endSec);
            slider.getThumb(0).setValue(currentSec);
          } else if (currentSec >= playEndSec) {
            slider.getThumb(0).setThumbOffset(startHandleWidth);
            slider.getThumb(1).setThumbOffset(startHandleWidth);
            slider.getThumb(2).setThumbOffset(endHandleWidth);
            slider.getThumb(1).setRange(getResources()
                .getDrawable(R.drawable.multislider_primary_mtrl_alpha));
            slider.getThumb(2).setRange(getResources()
                .getDrawable(R.drawable.scrubber_primary_holo));
            slider.getThumb(0).setThumb(getResources().getDrawable(R.drawable.ic_cut_time_start_rapid));
            slider.getThumb(1).setThumb(getResources().getDrawable(R.drawable.ic_cut_time_end_rapid));
            slider.getThumb(2).setValue(currentSec);
            slider.getThumb(2).setThumb(getResources().getDrawable(R.drawable.multislider_thumb_player));
            slider.getThumb(1).setValue(endSec);
            slider.getThumb(0).setValue(startSec);
          }
          if (currentSec >= playStartSec && currentSec < playEndSec) {
            try {
              mediaPlayer.seekTo(endSec * 1000);
            } catch (IllegalStateException e) {
              e.printStackTrace();
            }
          }
          break;
      }
    }

    // This reschedules itself every 100 ms even when nothing plays. Only pausePlayback and
    // onDestroy remove it, so the loop runs until the next pause or the end of the activity.
    playHandler.postDelayed(progressRunnable, 100);
  }

  /**
   * Chooses pause or play icon from playing.
   */
  private void updatePlayIcon() {
    if (playing) {
      playButton.setImageResource(R.drawable.ic_pause_cut);
    } else {
      playButton.setImageResource(R.drawable.ic_play_cut);
    }
  }

  /**
   * Mode 1 stops the blink and shows a steady play icon; any other value starts the blink loop.
   */
  private void setBlinking(int mode) {
    if (mode == 1) {
      blinkHandler.removeCallbacks(blinkRunnable);
      playButton.setImageResource(R.drawable.ic_play_cut);
      playButton.setVisibility(View.VISIBLE);
    } else {
      blinkHandler.postDelayed(blinkRunnable, blinkDelayMs);
    }
  }

  /**
   * Handles three cases: a playing preview is paused (paused set, icon blinks); a paused one
   * resumes where it stopped; otherwise the player is reloaded and started at startSec in trim
   * mode or at 0 in middle cut. A null player only shows an error toast.
   */
  private synchronized void togglePlayback() {

    if (mediaPlayer != null && playing && mediaPlayer.isPlaying()) {

      try {
        mediaPlayer.pause();
        paused = true;
      } catch (IllegalStateException e) {
        //do nothing
      }
      playing = false;
      setBlinking(0);
    } else if (mediaPlayer != null) {

      if (paused) {
        mediaPlayer.start();
        paused = false;
        playing = true;
        updatePlayIcon();
        setBlinking(1);
        playButton.setImageResource(R.drawable.ic_pause_cut);
      } else {
        try {
          // This time we need to prepare mediaPlayer
          mediaPlayer.reset();
          mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
          FileInputStream in = new FileInputStream(audioFile);
          mediaPlayer.setDataSource(in.getFD());
          in.close();
          mediaPlayer.prepare();
          if (editMode == 0) {
            mediaPlayer.seekTo(startSec * 1000);
          }
          mediaPlayer.start();
          playing = true;
          // The range is snapshotted here; later edits to startSec or endSec don't change where
          // this preview stops or skips.
          playStartSec = startSec;
          playEndSec = endSec;

          mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public synchronized void onCompletion(MediaPlayer mp) {
              pausePlayback();
            }
          });

          updateSliderState();
          updatePlayIcon();
          // Calling the loop directly starts it at once; it then re-posts itself every 100 ms.
          updatePlaybackProgress();
        } catch (Exception e) {
          // m4a files get their own playback error message.
          if (extension.equalsIgnoreCase(".m4a")) {
            Toast.makeText(
                context, getString(R.string.play_error_m4a), Toast.LENGTH_SHORT).show();
          } else {
            Toast.makeText(
                context, getString(R.string.play_error), Toast.LENGTH_SHORT).show();
          }
        }
      }
    } else {
      if (extension.equalsIgnoreCase(".m4a")) {
        Toast.makeText(
            context, getString(R.string.play_error_m4a), Toast.LENGTH_SHORT).show();
      } else {
        Toast.makeText(
            context, getString(R.string.play_error), Toast.LENGTH_SHORT).show();
      }
    }
  }

  private void onSaveClicked() {
    menuLayout.setVisibility(View.GONE);
    // Stop the playback
    if (playing) {
      pausePlayback();
    }

    // When no ad is ready the dialog opens at once; otherwise the ad's close handler opens it.
    if (!showInterstitialAd()) {
      showRingtoneChooser();
    }
  }

  /**
   * The dialog replies with a message carrying the chosen title in obj and the save type in arg1,
   * which starts saveFile.
   */
  private void showRingtoneChooser() {
    if (!resumed) {
      return;
    }
    new SaveOptionsDialog(context,
        getResources(), fileTitle, Message.obtain(new Handler() {
      public void handleMessage(Message response) {
        CharSequence newTitle = (CharSequence) response.obj;
        saveType = response.arg1;
        saveFile(newTitle);
      }
    }))
        .show();
  }

  /**
   * The metadata title pre-fills the title field of the save dialog.
   */
  private void loadFileInfo() {
    audioNameText.setText(getDisplayName());
    extension = getExtension(audioPath);
    fileTitle = new MetadataReader(
        EditSimpleActivity.this, audioPath).title;
  }

  /**
   * Returns the lower-cased text from the last '.' onward, e.g. "/x/song.MP3" gives ".mp3"; a path
   * without a dot gives ".null".
   */
  private String getExtension(String path) {
    if (path.contains(".")) {
      return (path.substring(path.lastIndexOf('.'), path.length())
          .toLowerCase());
    } else {
      return ".null";
    }
  }

  /**
   * Reserves an output file, checks the result length, stores the output fields and starts
   * SaveThread behind a cancellable progress dialog. A null path shows an error that closes the
   * editor.
   */
  private void saveFile(CharSequence title) {
    final String outPath = buildOutputPath(title, ".mp3");

    if (outPath == null) {
      showErrorDialog(new Exception(),
          getString(R.string.write_error));
      return;
    }

    // createNewFile reserves the chosen name. A "File name too long" IOException shows a toast and
    // reopens the save dialog; other IOExceptions go on to the length check.
    try {
      new File(outPath).createNewFile();
    } catch (IOException e) {
      if (e.getMessage() != null && e.getMessage()
          .contains("File name too long")) {
        Toast.makeText(context, getResources()
            .getText(R.string.write_error_long_name), Toast.LENGTH_LONG)
            .show();
        new SaveOptionsDialog(EditSimpleActivity.this,
            getResources(), fileTitle,
            Message.obtain(new Handler() {
              public void handleMessage(Message response) {
                CharSequence newTitle = (CharSequence) response.obj;
                saveType = response.arg1;
                saveFile(newTitle);
              }
            })).show();
        return;
      }
    }
    // These hold whole seconds. Trim saves end - start; middle cut saves totalSec minus the
    // removed range. Example: 10..40 in trim gives 30.
    int outStartSec = 0;
    int outEndSec = 0;
    switch (editMode) {
      case 0: //trim
        outStartSec = 0;
        outEndSec = endSec - startSec;
        break;
      case 1: //middle cut
        outStartSec = 0;
        outEndSec = totalSec - (endSec - startSec);
        break;
    }
    // A result under one second is rejected: the placeholder is deleted and the editor stays open.
    if (outEndSec < 1) {
      new File(outPath).delete();
      new AlertDialog.Builder(EditSimpleActivity.this)
          .setTitle(R.string.error)
          .setMessage(R.string.too_small_error)
          .setPositiveButton(android.R.string.ok, null)
          .setCancelable(false)
          .show();
      return;
    }
    // outputSec, outputPath and outputTitle must be set before SaveThread starts, because the
    // ffmpeg callbacks read them.
    outputSec = outEndSec - outStartSec;
    outputPath = outPath;
    outputTitle = title;
    // Cancelling the dialog kills the FFmpeg job and closes the editor.
    loadingDialog = new LoadingDialog(EditSimpleActivity.this,
        getString(R.string.saving),
        "", 1);
    loadingDialog.setCancelable(true);
    loadingDialog.setOnCancelListener(new CancelListener());
    loadingDialog.show();
    // The FFmpeg calls are started from this background thread.
    new SaveThread().start();
  }

  /**
   * Picks a folder by saveType, keeps only the title's letters and digits, and adds a counter
   * until the name is free. Example: "My Song!" gives "MySong.mp3", then "MySong1.mp3" if that
   * exists. After 100 tries (counter 99) it returns null.
   */
  private String buildOutputPath(CharSequence title,
      String outputFormat) {
    String outPath;
    String path = SettingsUtils.getStoragePath(context);
    switch (saveType) {
      case 1:
        path = path + "/alarms";
        break;
      case 2:
        path = path + "/notifications";
        break;
      case 3:
        path = path + "/ringtones";
        break;
      default:
        path = path + "/music";
        break;
    }
    new File(path).mkdirs();
    int pad = 0;
    String fn = "";

    for (int i = 0; i < title.length(); i++) {
      if (Character.isLetterOrDigit(title.charAt(i))) {
        fn += title.charAt(i);
      }
    }
    while (true) {
      if (pad >= 100) {
        return null;
      }
      if (pad > 0) {
        outPath = path + "/" + fn + pad + outputFormat;
      } else {
        outPath = path + "/" + fn + outputFormat;
      }
      try {
        // Opening for reading fails when no file exists at the path, so the exception marks the
        // name as free.
        RandomAccessFile f = new RandomAccessFile(new File(outPath), "r");
        f.close();
        pad++;
      } catch (Exception ex) {
        break;
      }
    }
    return outPath;
  }

  /**
   * Records a finished save: it needs a title, a path, a nonzero duration and saved set, and
   * deletes outputs of 512 bytes or less as too small. The MediaStore flags and album follow
   * saveType, e.g. 2 sets IS_NOTIFICATION and album "notifications".
   */
  private void registerMediaFile(CharSequence title, String outPath,
      int outDuration) {
    if (title == null || outPath == null || outDuration == 0 || !saved) {
      return;
    }
    String artist;
    String album;
    File f = new File(outPath);
    if (f.length() <= 512) {
      f.delete();
      new AlertDialog.Builder(EditSimpleActivity.this)
          .setTitle(R.string.error)
          .setMessage(R.string.too_small_error)
          .setPositiveButton(android.R.string.ok, null)
          .setCancelable(false)
          .show();
      return;
    }
    saved = false;
    long outSize = f.length();
    artist = "" + getResources().getText(R.string.app_name_ver28);
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DATA, outPath);
    values.put(MediaStore.MediaColumns.TITLE, title.toString());
    values.put(MediaStore.MediaColumns.SIZE, outSize);
    values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
    values.put(MediaStore.Audio.Media.ARTIST, artist);
    // MediaStore durations are milliseconds; outDuration is seconds.
    values.put(MediaStore.Audio.Media.DURATION, outDuration * 1000);
    values.put(MediaStore.Audio.Media.IS_RINGTONE,
        saveType == 3);
    values.put(MediaStore.Audio.Media.IS_NOTIFICATION,
        saveType == 2);
    values.put(MediaStore.Audio.Media.IS_ALARM,
        saveType == 1);
    values.put(MediaStore.Audio.Media.IS_MUSIC,
        saveType == 0);
    switch (saveType) {
      case 1:
        album = "alarms";
        break;
      case 2:
        album = "notifications";
        break;
      case 3:
        album = "ringtones";
        break;
      default:
        album = "music";
        break;
    }
    values.put(MediaStore.Audio.Media.ALBUM, album);
    Uri newUri = getContentResolver().insert(
        MediaStore.Audio.Media.getContentUriForPath(outPath), values);
    setResult(RESULT_OK, new Intent().setData(newUri));
    // The 1/0 flags are passed in the order ringtone, alarm, notification, music.
    RingtoneInfo ringtone = new RingtoneInfo(
        0, outPath, title.toString(), artist, album,
        saveType == 3 ? 1 : 0,
        saveType == 1 ? 1 : 0,
        saveType == 2 ? 1 : 0,
        saveType == 0 ? 1 : 0,
        1
    );
    RingtoneDatabase.getInstance(context).insert(ringtone);
    saved = true;
    // Music and alarm saves close the editor at once; notification saves offer to become the
    // default notification sound; ringtone saves open ChoiceDialog.
    if (saveType == 0 ||
        saveType == 1) {
      Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show();
      onBackPressed();
      return;
    }
    if (saveType == 2) {
      new AlertDialog.Builder(EditSimpleActivity.this)
          .setTitle(R.string.success)
          .setMessage(R.string.default_noti_toast)
          .setPositiveButton(android.R.string.ok,
              new RingtoneDefaultListener(newUri))
          .setNegativeButton(android.R.string.cancel,
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                    int whichButton) {
                  onBackPressed();
                }
              })
          .setCancelable(false)
          .show();
    } else {
      new ChoiceDialog(EditSimpleActivity.this,
          Message.obtain(new UriMessageHandler(newUri)))
          .show();
    }
  }

  /**
   * Request code 2 is what onActivityResult checks to close the editor after the contact screen; a
   * failure to start it is ignored.
   */
  private void openContactChooser(Uri uri) {
    try {
      Intent intent = new Intent(Intent.ACTION_EDIT, uri);
      intent.setClassName(this.getPackageName(),
          ChooseContactActivity.class.getName());
      startActivityForResult(intent, 2);
    } catch (Exception e) {
      // Do nothing
    }
  }

  /**
   * Maps a second to a left margin for its label: value / total x slider width x 0.9, plus the
   * minimum label's width and 5 dp. Example: start 30, total 120, width 1000 px gives 225 before
   * the offsets. The start label also adds its own width and the slider's left padding.
   */
  private int computeLabelX(boolean start) {
    int padding = Math.round(5 * density);
    int x;
    if (start) {
      x = (int) ((float) startSec
          * (float) slider.getMeasuredWidth()
          / totalSec * 0.9f)
          + minText.getMeasuredWidth() + padding
          + startTimeText.getMeasuredWidth()
          + slider.getPaddingLeft();
    } else {
      x = (int) ((float) endSec
          * (float) slider.getMeasuredWidth()
          / totalSec * 0.9f)
          + minText.getMeasuredWidth() + padding;
    }
    return x;
  }

  /**
   * Builds new layout params on each call so the previous margin and rule are replaced; the start
   * label sits above the middle divider and the end label below it.
   */
  private void placeTimeLabel(boolean start) {
    if (start) {
      RelativeLayout.LayoutParams params
          = new RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.WRAP_CONTENT,
          RelativeLayout.LayoutParams.WRAP_CONTENT);
      params.setMargins(computeLabelX(start), 0, 0, 0);
      params.addRule(RelativeLayout.ABOVE, R.id.v_middle);
      startTimeText.setLayoutParams(params);
      startTimeText.setVisibility(View.VISIBLE);
    } else {
      RelativeLayout.LayoutParams params
          = new RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.WRAP_CONTENT,
          RelativeLayout.LayoutParams.WRAP_CONTENT);
      params.setMargins(computeLabelX(start), 0, 0, 0);
      params.addRule(RelativeLayout.BELOW, R.id.v_middle);
      endTimeText.setLayoutParams(params);
      endTimeText.setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected void onActivityResult(int requestCode,
      int resultCode, Intent data) {
    // Any result from the contact screen, whatever its code, closes the editor.
    if (requestCode == 2) { //return from choose contact activity
      onBackPressed(); //save ringtone succeed, out of the editor
    }
  }

  /**
   * ChoiceDialog sends the id of the pressed button in arg1: choose contact opens the contact
   * screen, make default sets the default ringtone, and any other reply closes the editor.
   */
  class UriMessageHandler extends Handler {
    final private Uri mUri;

    UriMessageHandler(Uri uri) {
      mUri = uri;
    }

    @Override
    public void handleMessage(Message response) {
      switch (response.arg1) {
        case R.id.button_choose_contact:
          openContactChooser(mUri);
          break;
        case R.id.button_make_default:
          try {
            RingtoneManager.setActualDefaultRingtoneUri(context,
                RingtoneManager.TYPE_RINGTONE, mUri);
            Toast.makeText(context,
                R.string.changed_ringtone_msg, Toast.LENGTH_SHORT).show();
          } catch (Exception e) {
            Toast.makeText(context,
                R.string.un_success, Toast.LENGTH_SHORT).show();
          }
          onBackPressed();
          break;
        default:
          onBackPressed();
      }
    }
  }

  /**
   * Makes the saved file the default notification sound; the editor closes whether or not that
   * succeeds, with a toast on failure.
   */
  class RingtoneDefaultListener implements DialogInterface.OnClickListener {
    final private Uri uri;

    RingtoneDefaultListener(Uri newUri) {
      uri = newUri;
    }

    public void onClick(DialogInterface dialog, int whichButton) {
      try {
        RingtoneManager.setActualDefaultRingtoneUri(context,
            RingtoneManager.TYPE_NOTIFICATION, uri);
      } catch (Exception e) {
        Toast.makeText(context,
            R.string.un_success, Toast.LENGTH_SHORT).show();
      }
      onBackPressed();
    }
  }

  /**
   * Used when the user backs out of the saving dialog.
   */
  class CancelListener implements DialogInterface.OnCancelListener {
    public void onCancel(DialogInterface dialog) {
      if (ffmpeg != null) {
        ffmpeg.killRunningProcesses();
      }
      onBackPressed();
    }
  }

  /**
   * Chooses the FFmpeg job. Middle cuts touching an edge need only one pass: a range at the start
   * keeps end..total, a range at the end keeps 0..start, and an empty range keeps the whole file.
   * Example: total 100 and range 0..30 run trimAndSave(30, 100).
   */
  class SaveThread extends Thread {
    @Override
    public void run() {
      try {
        switch (editMode) {
          case 0: //trim
            trimAndSave(startSec, endSec);
            break;
          case 1: //middle cut
            // A range of 0..totalSec never gets here, as saveFile rejects it for leaving 0
            // seconds.
            if (startSec == 0) {
              trimAndSave(endSec, totalSec);
            } else if (endSec == totalSec) {
              trimAndSave(0, startSec);
            } else if (startSec == endSec) {
              trimAndSave(0, totalSec);
            } else {
              cutAndJoin(startSec, endSec);
            }
            break;
        }
      } catch (Exception e) {
        loadingDialog.dismiss();
        // "No space left on device" maps to the full-storage message, "File small exception" to
        // the too-small message, and anything else to the write error.
        CharSequence errorMessage =
            e.getMessage() != null
                && e.getMessage().equals("No space left on device") ?
                getResources().getText(R.string.full_mem) : e.getMessage()
                != null
                && e.getMessage().equals("File small exception") ?
                getResources().getText(R.string.too_small_error) : getResources()
                .getText(R.string.write_error);
        // The handler was created on the main thread in onCreate, so the error dialog is built
        // there rather than on this thread.
        handler.post(new ErrorRunnable(errorMessage, e));
      }
    }

    /**
     * Keeps the exception with the message, but run only shows the message.
     */
    class ErrorRunnable implements Runnable {
      final CharSequence message;
      final Exception e;

      ErrorRunnable(CharSequence message, Exception ex) {
        this.message = message;
        e = ex;
      }

      public void run() {
        showErrorMessage(message);
      }
    }
  }
}
