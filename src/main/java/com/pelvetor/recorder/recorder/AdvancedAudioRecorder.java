package com.pelvetor.recorder.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.SystemClock;

import com.pelvetor.recorder.App;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.model.preferences.Preferences;
import com.pelvetor.recorder.recorder.encoding.IAudioEncoder;
import com.pelvetor.recorder.utility.Logger;
import com.pelvetor.recorder.utility.fft.Complex;
import com.pelvetor.recorder.utility.fft.FFT;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * Records 16-bit mono PCM with AudioRecord on a worker thread and hands it to the encoder in
 * chunks of at most 4096 bytes. It also tracks silence and feeds the visualizer with FFT frames.
 */
public class AdvancedAudioRecorder implements IAudioRecorder {
	/**
	 * Reported from the worker thread; the receiver decides which thread handles it.
	 */
	public interface IErrorListener {
		void onRecorderError(String message, Throwable e);
	}

	/** 2048 samples: a power of two for the FFT, and small enough for one codec input buffer. */
	private static final int CHUNK_BYTES = 4096;
	/** RMS level (of 32767) below which a chunk counts as silent. */
	private static final double SILENCE_LEVEL = 400;

	private final File mFile;
	private final int mAudioSource;
	private final int mSampleRate;
	private final IAudioEncoder mEncoder;
	private final IErrorListener mErrorListener;
	private volatile WeakReference<IRecordListener> mListener = new WeakReference<>(null);

	private AudioRecord mRecord;
	private Thread mThread;
	private volatile boolean mRunning;
	private boolean mEncoderStarted;
	private boolean mStopped;
	private volatile boolean mPaused;
	private volatile boolean mSilent;
	private volatile long mSilenceTimeoutMS = 3000;
	private volatile long mBytesWritten;

	// Clock of the recorded time (elapsedRealtime), with paused spans left out.
	private long mStartMS = -1;
	private long mPausedMS;
	private long mPauseStartMS;
	private long mStopMS = -1;

	public AdvancedAudioRecorder(File file, int audioSource, int sampleRate, IAudioEncoder encoder,
			Preferences prefs, IErrorListener errorListener) {
		mFile = file;
		mAudioSource = audioSource;
		mSampleRate = sampleRate;
		mEncoder = encoder;
		mErrorListener = errorListener;
	}

	public void setSilenceTimeout(long ms) {
		mSilenceTimeoutMS = ms;
	}

	@Override
	public void start() throws Exception {
		// The encoder opens its output here, so it must start before the first submit; starting
		// it first also lets a failed start close it again through stop().
		mEncoder.start();
		mEncoderStarted = true;

		int minSize = AudioRecord.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		AudioRecord record = null;
		try {
			if (minSize > 0) {
				record = new AudioRecord(mAudioSource, mSampleRate, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, CHUNK_BYTES) * 2);
			}
		} catch (Exception e) {
			Logger.log("AdvancedAudioRecorder.start", e);
			record = null;
		}

		if (null == record || AudioRecord.STATE_INITIALIZED != record.getState()) {
			throw failStart(record);
		}

		record.startRecording();
		if (AudioRecord.RECORDSTATE_RECORDING != record.getRecordingState()) {
			throw failStart(record);
		}

		mRecord = record;
		mStartMS = SystemClock.elapsedRealtime();
		mRunning = true;
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				recordLoop();
			}
		}, "AdvancedAudioRecorder");
		mThread.start();
	}

	/**
	 * Releases what start() opened, marks the source as failing and returns the exception to throw.
	 */
	private Exception failStart(AudioRecord record) {
		if (null != record) {
			record.release();
		}
		if (null != App.get()) {
			App.get().getSourceState().onRecordSourceFailed(mAudioSource);
		}
		stop();
		String message = null == App.get() ? "Audio source " + Preferences.getSourceName(mAudioSource) + " is not supported"
				: App.get().getString(R.string.err_not_supported, Preferences.getSourceName(mAudioSource));
		return new Exception(message);
	}

	private void recordLoop() {
		byte[] buf = new byte[CHUNK_BYTES];
		boolean reportedFine = false;
		long silentSamples = 0;

		while (mRunning) {
			int n;
			try {
				n = mRecord.read(buf, 0, buf.length);
				if (n < 0) {
					if (mRunning) {
						mErrorListener.onRecorderError("The audio input failed (error " + n + ")", null);
					}
					break;
				}
				if (0 == n) {
					continue;
				}

				if (!reportedFine) {
					reportedFine = true;
					if (null != App.get()) {
						App.get().getSourceState().onRecordSourceFine(mAudioSource);
					}
				}

				if (!mPaused) {
					mEncoder.submit(buf, n);
					mBytesWritten += n;
					silentSamples = updateSilence(buf, n, silentSamples);
					submitFFT(buf, n);
				}
			} catch (Exception e) {
				if (mRunning) {
					mErrorListener.onRecorderError(e.toString(), e);
				}
				break;
			}
		}
	}

	/**
	 * Silent once the level stays low for the whole timeout; returns the new count of quiet
	 * samples.
	 */
	private long updateSilence(byte[] buf, int n, long silentSamples) {
		if (getLevel(buf, n) < SILENCE_LEVEL) {
			silentSamples += n / 2;
		} else {
			silentSamples = 0;
		}
		boolean silent = silentSamples * 1000 / mSampleRate >= mSilenceTimeoutMS;
		if (silent != mSilent) {
			mSilent = silent;
			IRecordListener l = getListener();
			if (null != l) {
				try {
					l.onSilentChanged(silent);
				} catch (Exception e) {
					Logger.log("AdvancedAudioRecorder.onSilentChanged", e);
				}
			}
		}
		return silentSamples;
	}

	private void submitFFT(byte[] buf, int n) {
		IRecordListener l = getListener();
		if (null != l) {
			try {
				if (l.canSubmitFFT()) {
					l.onFftDataCapture(fft(buf, n));
				}
			} catch (Exception e) {
				Logger.log("AdvancedAudioRecorder.onFftDataCapture", e);
			}
		}
	}

	private IRecordListener getListener() {
		WeakReference<IRecordListener> ref = mListener;
		return null == ref ? null : ref.get();
	}

	private static double getLevel(byte[] buf, int n) {
		int samples = n / 2;
		if (0 == samples) {
			return 0;
		}
		double sum = 0;
		for (int i = 0; i < samples; ++i) {
			short s = sample(buf, i);
			sum += (double) s * s;
		}
		return Math.sqrt(sum / samples);
	}

	/**
	 * FFT of one chunk (little-endian samples scaled to [-1,1], zero-padded to 2048),
	 * returning the lower half of the bins, not divided by the length.
	 */
	private static Complex[] fft(byte[] buf, int n) {
		Complex[] x = new Complex[CHUNK_BYTES / 2];
		for (int i = 0; i < x.length; ++i) {
			x[i] = new Complex(i < n / 2 ? sample(buf, i) / 32768.0 : 0, 0);
		}
		return Arrays.copyOf(FFT.fft(x), x.length / 2);
	}

	/** The i-th 16-bit little-endian sample. */
	private static short sample(byte[] buf, int i) {
		return (short) ((buf[2 * i] & 0xff) | (buf[2 * i + 1] << 8));
	}

	@Override
	public synchronized long getTimeMS() {
		if (mStartMS < 0) {
			return 0;
		}
		long now = mStopMS >= 0 ? mStopMS : (mPaused ? mPauseStartMS : SystemClock.elapsedRealtime());
		return Math.max(0, now - mStartMS - mPausedMS);
	}

	@Override
	public boolean isPaused() {
		return mPaused;
	}

	/**
	 * The listener hears the change on the calling thread (the UI touches views there).
	 */
	@Override
	public void pause(boolean pause) {
		synchronized (this) {
			if (pause == mPaused || mStopMS >= 0) {
				return;
			}
			if (pause) {
				mPauseStartMS = SystemClock.elapsedRealtime();
			} else if (mStartMS >= 0) {
				mPausedMS += SystemClock.elapsedRealtime() - mPauseStartMS;
			}
			mPaused = pause;
		}

		IRecordListener l = getListener();
		if (null != l) {
			try {
				l.onPauseChanged(pause);
			} catch (Exception e) {
				Logger.log("AdvancedAudioRecorder.onPauseChanged", e);
			}
		}
	}

	/**
	 * Returns the file, or null (and no file) when the start failed or no audio was written.
	 */
	@Override
	public File stop() {
		synchronized (this) {
			if (mStopped) {
				return mBytesWritten > 0 ? mFile : null;
			}
			mStopped = true;
			if (mStartMS >= 0) {
				mStopMS = mPaused ? mPauseStartMS : SystemClock.elapsedRealtime();
			}
		}

		mRunning = false;
		try {
			if (null != mRecord) {
				// also ends a blocking read
				mRecord.stop();
			}
		} catch (Exception e) {
			Logger.log("AdvancedAudioRecorder.stop", e);
		}
		if (null != mThread) {
			try {
				mThread.join();
			} catch (InterruptedException e) {
				Logger.log("AdvancedAudioRecorder.stop", e);
			}
			mThread = null;
		}
		if (null != mRecord) {
			mRecord.release();
			mRecord = null;
		}

		if (mEncoderStarted) {
			try {
				mEncoder.stop();
			} catch (Exception e) {
				Logger.log("AdvancedAudioRecorder.stop", e);
			}
		}

		if (0 == mBytesWritten) {
			//noinspection ResultOfMethodCallIgnored
			mFile.delete();
			return null;
		}
		return mFile;
	}

	@Override
	public boolean isSilent() {
		return mSilent;
	}

	@Override
	public void setHandler(WeakReference<IRecordListener> listener) {
		mListener = listener;
	}
}
