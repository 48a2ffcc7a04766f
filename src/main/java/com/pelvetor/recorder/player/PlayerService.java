/*
 * Driven two ways: start intents reach onStartCommand, which routes to startFile, togglePlay or
 * playerStop, while bound clients call the same public methods through LocalBinder and hear back
 * through IPlayerListener. The static sActive and sCurrentFile let other components ask about the
 * session without binding. mFile, mSeekOffset and mDuration outlive a stop, so a still-bound
 * client can seek and play the last file again through restart. In earpiece mode the player uses
 * the voice-call stream and the AudioManager switches to communication mode, with the earlier mode
 * saved once and put back on stop or destroy.
 */
package com.pelvetor.recorder.player;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import com.pelvetor.recorder.model.preferences.Preferences;
import com.pelvetor.recorder.utility.Logger;

import java.io.File;
import java.io.IOException;

/**
 * Plays one record file with MediaPlayer, on the speaker or the earpiece. The session counts as
 * running from play() until playerStop(), so a caller can bind right after play() returns.
 */
public class PlayerService extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnSeekCompleteListener, AudioManager.OnAudioFocusChangeListener {

    public static final String EXTRA_FILE = "file";
    public static final String ACTION_TOGGLE = "com.pelvetor.recorder.player.TOGGLE";
    public static final String ACTION_STOP = "com.pelvetor.recorder.player.STOP";

    /**
     * Callbacks on the main thread.
     */
    public interface IPlayerListener {
        void onPlayerPlay(File file);
        void onPlayerStop();
        void onSeekComplete();
        void onPausedChanged(boolean bPaused);
    }

    public class LocalBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }

    /**
     * Static so IsRunning and getCurrentFile answer without a binding; volatile so a read from
     * another thread sees the latest write.
     */
    private static volatile boolean sActive;
    private static volatile File sCurrentFile;

    private final IBinder mBinder = new LocalBinder();
    private IPlayerListener mListener;
    private MediaPlayer mPlayer;
    private boolean mPrepared;
    /** The last file played; kept after a stop so togglePlay can restart it. */
    private File mFile;
    /** Where the next start begins, set by seekTo while nothing is prepared. */
    private int mSeekOffset;
    private int mDuration;
    private boolean mEarpiece;
    /**
     * -1 means no mode is saved; any other value is the AudioManager mode from before earpiece
     * playback, put back once by restoreAudioMode.
     */
    private int mSavedAudioMode = -1;

    /**
     * True from play() until playerStop() or onDestroy().
     */
    public static boolean IsRunning(Context ctx) {
        return sActive;
    }

    public static void play(Context ctx, File file) {
        // Set here already: callers bind right after this returns.
        sActive = true;
        ctx.startService(new Intent(ctx, PlayerService.class).putExtra(EXTRA_FILE, file.getAbsolutePath()));
    }

    /**
     * The file of the running session, or null.
     */
    public static File getCurrentFile() {
        return sCurrentFile;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start with neither action nor path, such as the one restart sends, changes nothing
        // here.
        if (null != intent) {
            String action = intent.getAction();
            String path = intent.getStringExtra(EXTRA_FILE);

            if (ACTION_TOGGLE.equals(action)) {
                togglePlay();
            } else if (ACTION_STOP.equals(action)) {
                playerStop();
            } else if (null != path) {
                startFile(new File(path));
            }
        }
        // The system does not recreate the service on its own after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Same teardown as playerStop, but with no listener call and no stopSelf, since the
        // service is already ending.
        releasePlayer();
        abandonFocus();
        restoreAudioMode();
        sActive = false;
        sCurrentFile = null;
        super.onDestroy();
    }

    public void SetHandler(IPlayerListener listener) {
        mListener = listener;
        // A listener that binds to a loaded file starts its position updates from here.
        if (null != listener && isLoaded()) {
            listener.onPlayerPlay(mFile);
        }
    }

    private boolean isLoaded() {
        // After a stop, mFile is kept but mPlayer is null, so this is false until the file is
        // started again.
        return null != mPlayer && mPrepared && null != mFile;
    }

    private void startFile(File file) {
        sActive = true;
        // The loaded file keeps its position; only a paused one is resumed.
        if (isLoaded() && file.equals(mFile)) {
            sCurrentFile = file;
            if (!mPlayer.isPlaying()) {
                resume();
            }
            return;
        }

        // mSeekOffset is not reset by the release, so a position chosen while stopped still
        // applies to the new player.
        releasePlayer();
        mFile = file;
        sCurrentFile = file;
        // The earpiece setting is read again for every new file, before prepare fixes the stream
        // type.
        mEarpiece = new Preferences(this).getEarphone();
        applyAudioMode();

        try {
            mPlayer = new MediaPlayer();
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnSeekCompleteListener(this);
            prepare();
            // For example, seekTo(5000) while stopped stores 5000; the start seeks there and then
            // clears it, so later starts begin at 0.
            if (mSeekOffset > 0) {
                mPlayer.seekTo(mSeekOffset);
            }
            mSeekOffset = 0;
            requestFocus();
            mPlayer.start();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            Logger.log("PlayerService.startFile", e);
            playerStop();
            return;
        }

        if (null != mListener) {
            mListener.onPlayerPlay(file);
            mListener.onPausedChanged(false);
        }
    }

    @SuppressWarnings("deprecation")
    private void prepare() throws IOException {
        // Cleared first so that, if prepare throws, isLoaded stays false and releasePlayer skips
        // stop().
        mPrepared = false;
        // The stream type has to be set before prepare, which is why updateEarpiece prepares the
        // file again.
        mPlayer.setAudioStreamType(mEarpiece ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC);
        mPlayer.setDataSource(mFile.getAbsolutePath());
        mPlayer.prepare();
        mPrepared = true;
        mDuration = mPlayer.getDuration();
    }

    private void releasePlayer() {
        if (null != mPlayer) {
            try {
                // stop() is only called on a prepared player; an unprepared one goes straight to
                // release().
                if (mPrepared) {
                    mPlayer.stop();
                }
            } catch (IllegalStateException e) {
                Logger.log("PlayerService.releasePlayer", e);
            }
            mPlayer.release();
            mPlayer = null;
        }
        mPrepared = false;
    }

    /**
     * Unlike togglePlay, this never pauses: a playing file keeps playing.
     */
    public void playerPlay() {
        if (isLoaded()) {
            if (!mPlayer.isPlaying()) {
                resume();
            }
        } else {
            restart();
        }
    }

    public void playerStop() {
        sActive = false;
        sCurrentFile = null;
        releasePlayer();
        abandonFocus();
        restoreAudioMode();
        // A pending offset is dropped, so getPosition reports 0 and a restart plays from the
        // beginning.
        mSeekOffset = 0;

        if (null != mListener) {
            mListener.onPlayerStop();
        }
        // While a client is still bound the service object stays alive, which keeps mFile for
        // restart.
        stopSelf();
    }

    public void togglePlay() {
        if (isLoaded()) {
            if (mPlayer.isPlaying()) {
                // Pausing keeps the prepared player and the audio focus, so resume continues at
                // the same position.
                mPlayer.pause();
                if (null != mListener) {
                    mListener.onPausedChanged(true);
                }
            } else {
                resume();
            }
        } else {
            restart();
        }
    }

    /**
     * Stopped but still bound: plays the last file again from the stored offset.
     */
    private void restart() {
        if (null != mFile) {
            // playerStop called stopSelf, so the service is started again and outlives its clients
            // while playing; this intent carries no extras, so onStartCommand ignores it.
            startService(new Intent(this, PlayerService.class));
            startFile(mFile);
        }
    }

    private void resume() {
        sActive = true;
        // Focus is requested again on every resume.
        requestFocus();
        mPlayer.start();
        if (null != mListener) {
            mListener.onPausedChanged(false);
        }
    }

    public void seekTo(int msec) {
        if (isLoaded()) {
            mPlayer.seekTo(msec);
        } else {
            // With nothing to seek, the offset waits for the next start, and the listener hears
            // completion at once.
            mSeekOffset = msec;
            if (null != mListener) {
                mListener.onSeekComplete();
            }
        }
    }

    public int getPosition() {
        // Before playback starts this is the stored offset, so a seek bar can show a position
        // chosen while stopped.
        return isLoaded() ? mPlayer.getCurrentPosition() : mSeekOffset;
    }

    /**
     * The last known duration, also after a stop.
     */
    public int getDuration() {
        return mDuration;
    }

    public boolean isPaused() {
        // Also true when nothing is loaded, such as after a stop.
        return !isLoaded() || !mPlayer.isPlaying();
    }

    /**
     * Re-reads the earpiece setting. The stream type can change only before prepare, so a loaded
     * file is prepared again at the same position.
     */
    public void updateEarpiece() {
        boolean earpiece = new Preferences(this).getEarphone();
        if (earpiece == mEarpiece) {
            return;
        }
        mEarpiece = earpiece;
        // The audio mode changes even when nothing is loaded, so the next start already uses it.
        applyAudioMode();

        if (isLoaded()) {
            // Position and play state are read before reset, which discards both.
            int pos = mPlayer.getCurrentPosition();
            boolean playing = mPlayer.isPlaying();
            try {
                // reset returns the player to idle, the only state in which prepare can set a data
                // source again.
                mPlayer.reset();
                prepare();
                mPlayer.seekTo(pos);
                if (playing) {
                    mPlayer.start();
                }
            } catch (IOException | IllegalArgumentException | IllegalStateException e) {
                Logger.log("PlayerService.updateEarpiece", e);
                playerStop();
            }
        }
    }

    private void applyAudioMode() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (mEarpiece) {
            // Saved only once, so switching to the earpiece twice cannot overwrite the original
            // with communication mode.
            if (-1 == mSavedAudioMode) {
                mSavedAudioMode = am.getMode();
            }
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            am.setSpeakerphoneOn(false);
        } else {
            // Leaving the earpiece puts back the saved mode, if one was saved.
            restoreAudioMode();
        }
    }

    private void restoreAudioMode() {
        if (-1 != mSavedAudioMode) {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            am.setMode(mSavedAudioMode);
            mSavedAudioMode = -1;
        }
    }

    @SuppressWarnings("deprecation")
    private void requestFocus() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Focus is asked for on the stream that actually plays.
        am.requestAudioFocus(this, mEarpiece ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
    }

    @SuppressWarnings("deprecation")
    private void abandonFocus() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Another app took the audio: pause rather than play over it.
        if (focusChange < 0 && isLoaded() && mPlayer.isPlaying()) {
            // The player is loaded and playing here, so togglePlay pauses it; gaining focus never
            // resumes playback.
            togglePlay();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The end of the file ends the session, so the next play starts from the beginning.
        playerStop();
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Forwarded for seeks from seekTo and also for the seek that updateEarpiece makes.
        if (null != mListener) {
            mListener.onSeekComplete();
        }
    }
}
