/*
 * Starts Bluetooth SCO audio and reports the result to the service. connect() checks availability,
 * registers mScoReceiver once for SCO state updates, arms a timeout on the main-thread handler and
 * asks the AudioManager to start SCO. A CONNECTED answer leads to onConnected, while a
 * DISCONNECTED or ERROR answer or the timeout leads to onDisconnected; both cancel the timeout and
 * answer the pending connect. Every state change goes through setState, which posts a
 * BluetoothStateChanged event. After shutdown() the mShutdown flag makes connect and both
 * callbacks return early.
 */
package com.pelvetor.recorder.recorder;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.pelvetor.recorder.events.BluetoothStateChanged;
import com.pelvetor.recorder.utility.Logger;

import org.greenrobot.eventbus.EventBus;

/**
 * Routes the recording input through a Bluetooth headset (SCO). connect() always ends in
 * VoiceRecordService.onBluetoothDone on the main thread, so the recording starts either way.
 */
public class Bluetooth {
	/**
	 * NotAvailable when isAvailable() fails; Connecting lasts from connect() until a SCO answer
	 * arrives or the timeout fires.
	 */
	public enum BluetoothState { NotAvailable, Disconnected, Connecting, Connected }

	/** How long to wait for the headset before recording from the phone's microphone. */
	private static final long CONNECT_TIMEOUT_MS = 5000;

	private final VoiceRecordService mService;
	private final AudioManager mAudioManager;
	/**
	 * Bound to the main looper, so the timeout runs on the same thread as the receiver's callbacks
	 * and the state checks need no locking.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private BluetoothState mState;
	private boolean mRegistered;
	private boolean mShutdown;

	private final BroadcastReceiver mScoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The sticky broadcast delivered at registration is the old state, not an answer.
			if (isInitialStickyBroadcast()) {
				return;
			}
			// A missing extra counts as an error and is handled like a disconnect; other states
			// such as CONNECTING are ignored and leave the timeout running.
			int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
			if (AudioManager.SCO_AUDIO_STATE_CONNECTED == state) {
				onConnected();
			} else if (AudioManager.SCO_AUDIO_STATE_DISCONNECTED == state || AudioManager.SCO_AUDIO_STATE_ERROR == state) {
				onDisconnected();
			}
		}
	};

	private final Runnable mTimeout = new Runnable() {
		@Override
		public void run() {
			Logger.w("Bluetooth SCO connection timed out");
			// SCO is stopped only while still trying; onDisconnected then answers the pending
			// connect with false.
			if (BluetoothState.Connecting == mState) {
				mAudioManager.stopBluetoothSco();
			}
			onDisconnected();
		}
	};

	public Bluetooth(VoiceRecordService service) {
		mService = service;
		mAudioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
		mState = isAvailable() ? BluetoothState.Disconnected : BluetoothState.NotAvailable;
	}

	private boolean isAvailable() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return null != adapter && adapter.isEnabled() && mAudioManager.isBluetoothScoAvailableOffCall();
	}

	public BluetoothState getState() {
		return mState;
	}

	public void connect() {
		if (mShutdown) {
			return;
		}
		if (!isAvailable()) {
			setState(BluetoothState.NotAvailable);
			mService.onBluetoothDone(false);
			return;
		}
		if (BluetoothState.Connected == mState) {
			mService.onBluetoothDone(true);
			return;
		}

		setState(BluetoothState.Connecting);
		if (!mRegistered) {
			mService.registerReceiver(mScoReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
			mRegistered = true;
		}
		// Removing first keeps a single timeout pending when connect() is called again while
		// Connecting.
		mHandler.removeCallbacks(mTimeout);
		mHandler.postDelayed(mTimeout, CONNECT_TIMEOUT_MS);
		mAudioManager.startBluetoothSco();
	}

	public void disconnect() {
		mHandler.removeCallbacks(mTimeout);
		mAudioManager.stopBluetoothSco();
		mAudioManager.setBluetoothScoOn(false);
		// NotAvailable is kept, so disconnecting never reports an unusable headset as
		// Disconnected.
		if (BluetoothState.NotAvailable != mState) {
			setState(BluetoothState.Disconnected);
		}
	}

	/**
	 * Disconnects and unregisters; no callback reaches the service afterwards.
	 */
	public void shutdown() {
		disconnect();
		mShutdown = true;
		if (mRegistered) {
			try {
				mService.unregisterReceiver(mScoReceiver);
			} catch (IllegalArgumentException e) {
				Logger.log("Bluetooth.shutdown", e);
			}
			mRegistered = false;
		}
	}

	private void onConnected() {
		// A repeated CONNECTED broadcast is ignored, so the service is answered only once.
		if (mShutdown || BluetoothState.Connected == mState) {
			return;
		}
		mHandler.removeCallbacks(mTimeout);
		mAudioManager.setBluetoothScoOn(true);
		setState(BluetoothState.Connected);
		mService.onBluetoothDone(true);
	}

	private void onDisconnected() {
		mHandler.removeCallbacks(mTimeout);
		if (mShutdown) {
			return;
		}
		// Read before setState overwrites it.
		boolean wasConnecting = BluetoothState.Connecting == mState;
		setState(BluetoothState.Disconnected);
		// Only a pending connect() is answered; a headset dropping later just changes the state.
		if (wasConnecting) {
			mService.onBluetoothDone(false);
		}
	}

	private void setState(BluetoothState state) {
		// Only real changes are posted, so a repeated state sends no event.
		if (mState != state) {
			mState = state;
			EventBus.getDefault().post(new BluetoothStateChanged(state));
		}
	}
}
