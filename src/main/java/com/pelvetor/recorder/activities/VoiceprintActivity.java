/*
 * Records a ten-second voice sample from the microphone with the note recording profile and hands
 * the finished file to VoicePrintJobTask. The button toggles between starting and cancelling.
 * While recording, a Handler tick every 200 ms reads the elapsed time, advances the progress
 * circle and shows a speak-louder hint on silence. Past ten seconds the recording stops, a
 * VoiceprintUpdated event is posted and a dialog finishes the activity. Cancelling, including on
 * pause, deletes the partial file.
 */
package com.pelvetor.recorder.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.TextView;

import com.pelvetor.recorder.R;
import com.pelvetor.recorder.events.VoiceprintUpdated;
import com.pelvetor.recorder.model.preferences.Preferences;
import com.pelvetor.recorder.model.preferences.RecordProfile;
import com.pelvetor.recorder.recorder.AdvancedAudioRecorder;
import com.pelvetor.recorder.recorder.encoding.AudioEncoder;
import com.pelvetor.recorder.recorder.encoding.IAudioEncoder;
import com.pelvetor.recorder.recorder.encoding.LameEncoder;
import com.pelvetor.recorder.transcribe.VoicePrintJobTask;
import com.pelvetor.recorder.utility.Permissions;
import com.pelvetor.recorder.utility.UI;
import com.pelvetor.recorder.views.CircleProgress;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

public class VoiceprintActivity extends Activity implements View.OnClickListener, AdvancedAudioRecorder.IErrorListener {

  private FloatingActionButton mFab;
  private TextView mHint;
  private Preferences mPrefs;
  private CircleProgress mProgress;
  private AdvancedAudioRecorder mRecorder;

  private Handler m_updateTimer = new Handler();
  /**
   * Re-posts itself before doing work, so the loop continues until stopUpdating removes the
   * pending call; recordComplete, reached from updateTime, removes the one just posted.
   */
  private Runnable m_updater = new Runnable() {
    @Override
    public void run() {
      m_updateTimer.postDelayed(m_updater, 200);
      updateTime();
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_voiceprint);
    findViewById(R.id.btClose).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    mFab = (FloatingActionButton) findViewById(R.id.fab);
    mFab.setOnClickListener(this);
    mHint = (TextView) findViewById(R.id.tvMessage);
    mProgress = (CircleProgress) findViewById(R.id.pbCircle);
    // Matches the 200 ms update tick.
    mProgress.setIncrementDuration(200);
    mProgress.setBorderColor(getResources().getColor(R.color.accent));
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Leaving the screen discards any unfinished sample and its file.
    cancelRecording();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  /**
   * Created lazily and reused for later recordings.
   */
  protected Preferences getPreferences() {
    if (mPrefs == null) {
      mPrefs = new Preferences(this);
    }
    return mPrefs;
  }

  @Override
  public void onClick(View view) {
    // A non-null recorder means recording is in progress, so the button acts as cancel.
    if (mRecorder != null) {
      cancelRecording();
    } else {
      startRecorder();
    }
  }

  private void cancelRecording() {
    if (mRecorder != null) {
      stopUpdating();
      File recorderFile = mRecorder.stop();
      mRecorder = null;
      // The partial recording is deleted; only recordComplete keeps its file.
      if (recorderFile != null) {
        recorderFile.delete();
      }
      mProgress.setVisibility(View.GONE);
      mProgress.setProgress(0);
      mFab.setImageResource(R.drawable.ico_mic);
    }
  }

  private void startRecorder() {
    if (!Permissions.canRecord(this)) {
      showError(getString(R.string.error_permission_record));
    } else {
      Preferences preferences = getPreferences();
      RecordProfile profile = preferences.getNoteRecProfile();
      mHint.setText("");
      try {
        // Temporary file in the cache directory, named with the profile's extension.
        File file = File.createTempFile("voiceprint", profile.getExt(), this.getCacheDir());
        IAudioEncoder encoder = createEncoder(file, profile);
        mRecorder = new AdvancedAudioRecorder(file, MediaRecorder.AudioSource.MIC, profile.getSampleRate(), encoder, preferences, this);
        mRecorder.setSilenceTimeout(1000);
        mRecorder.start();
        startUpdating();
        mFab.setImageResource(R.drawable.ico_stop);
        mProgress.setProgress(0);
        mProgress.setVisibility(View.VISIBLE);
      } catch (Exception e) {
        mRecorder = null;
        e.printStackTrace();
        showError(e.getMessage());
      }
    }
  }

  private void updateTime() {
    if (mRecorder != null) {
      long timeMS = mRecorder.getTimeMS();
      // a voiceprint sample is complete after 10 seconds of recording
      if (timeMS > 10000) {
        recordComplete();
      } else {
        // Float division gives the fraction of the ten seconds, e.g. 2500 ms becomes 0.25; integer
        // division would yield 0 here.
        mProgress.animateProgress((float)timeMS / 10000);
        if (mRecorder.isSilent()) {
          mHint.setText(R.string.hint_speak_louder);
        } else {
          mHint.setText("");
        }
      }
    }
  }

  private void recordComplete() {
    // Updates stop first, and mRecorder is nulled right after stopping, so a later onPause cancel
    // does nothing and the file is not deleted.
    stopUpdating();
    mFab.setImageResource(R.drawable.ico_mic);
    mProgress.setVisibility(View.GONE);
    mProgress.setProgress(0);
    File file = mRecorder.stop();
    mRecorder = null;
    // Uses the application context, which outlives this activity once the dialog finishes it.
    VoicePrintJobTask.runVoicePrintJobTask(getApplicationContext(), file);
    EventBus.getDefault().post(new VoiceprintUpdated());
    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
    alertDialog.setMessage(R.string.hint_voiceprint_uploaded);
    alertDialog.setPositiveButton(android.R.string.ok, null);
    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        finish();
      }
    });
    alertDialog.show();
  }

  private void startUpdating() {
    m_updateTimer.postDelayed(m_updater, 200);
  }

  private void stopUpdating() {
    m_updateTimer.removeCallbacks(m_updater);
  }

  private IAudioEncoder createEncoder(File file, RecordProfile profile) throws Exception {
    // MIME "audio/mp3" selects LameEncoder; any other MIME uses AudioEncoder.
    return !"audio/mp3".equals(profile.getMime()) ? new AudioEncoder(file, profile) : new LameEncoder(file, profile);
  }

  private void showError(String message) {
    UI.displayError(this, getString(R.string.app_name), message, null, 0);
  }

  @Override
  public void onRecorderError(String errorMessage, Throwable e) {
    UI.displayError(this, getString(R.string.app_name), errorMessage, null, 0);
  }
}
