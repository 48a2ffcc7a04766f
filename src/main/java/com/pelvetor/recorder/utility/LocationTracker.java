/*
 * Subscribes to platform location updates and tracks which provider, GPS or network, is currently
 * reliable. It reports both provider changes and new positions to one listener. start registers
 * updates for each provider the granted permissions allow, stop removes them, and mActive gates
 * every callback to the listener. GPS is chosen only while it is enabled, reported available and
 * has delivered a status snapshot; otherwise the network provider is chosen.
 */
package com.pelvetor.recorder.utility;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

public class LocationTracker implements android.location.GpsStatus.Listener, android.location.LocationListener {
	private LocationManager mLM;
	private boolean mActive = false;
	private String mProvider = LocationManager.GPS_PROVIDER;
	/**
	 * Last status reported for the GPS provider by onStatusChanged; start seeds it.
	 */
	private int mGPSiStatus = android.location.LocationProvider.OUT_OF_SERVICE;
	
	private final IListener mListener;
	private final Context mContext;

	private Location mLastLocation;
	/**
	 * Snapshot from the latest GpsStatus event. While it is null, GPS is never chosen.
	 */
	private android.location.GpsStatus mGPSStatus;
	
	public interface IListener {
		void locationProviderUpdated();
		void positionUpdated(Location location);
	}

	public LocationTracker(final @NonNull Context context, final @NonNull IListener core) {
		mListener = core;
		mContext = context;
		mLM = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean start() {
		final boolean coarse = ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		final boolean fine = ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		// At least one location permission is needed; without either, nothing is registered and
		// start returns false.
		if (coarse || fine) {
			try {
				if (null != mLM) {
					try {
						mLM.addGpsStatusListener(this);
					} catch (UnsupportedOperationException | SecurityException e) {
						// API 31+ refuses GpsStatus to apps targeting it (and Robolectric to all);
						// without fine location it is refused too, and network updates still start
						Logger.log("LocationTracker", e);
					}
					// GPS updates need fine location and network updates need coarse location.
					// Both use a minimum interval of 1000 ms and a minimum distance of 2 m.
					if (fine && mLM.isProviderEnabled(LocationManager.GPS_PROVIDER))
					mLM.requestLocationUpdates(LocationManager.GPS_PROVIDER,
							1000L, 2.f, this);
					if (coarse && mLM.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
						mLM.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
							1000L, 2.f, this);
							// Runs whatever the network check gave, because the preceding if
							// guards only its own call. It seeds the GPS status from whether GPS
							// is enabled.
							mGPSiStatus = mLM.isProviderEnabled(LocationManager.GPS_PROVIDER)
									? android.location.LocationProvider.AVAILABLE : android.location.LocationProvider.OUT_OF_SERVICE;
				}
				// Marked active before selectProvider, so the listener hears the initial provider
				// choice.
				mActive = true;
				selectProvider();
				return true;
			} catch (final Exception e) {
				Logger.log("LocationTracker", e);
			}
		}
		return false;
	}

	public void stop() {
		if (null != mLM) {
			// Errors are ignored here so that stop still clears mActive.
			try {
				mLM.removeUpdates(this);
				mLM.removeGpsStatusListener(this);
			} catch (SecurityException | UnsupportedOperationException ignored) {
			}
		}
		mActive = false;
	}
	
	private void selectProvider() {
		if (null != mLM) {
			mProvider = LocationManager.GPS_PROVIDER;
			if (!isGPSReliable()) {
				mProvider = LocationManager.NETWORK_PROVIDER;
			}
			if (mActive) {
				mListener.locationProviderUpdated();
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		mLastLocation = location;
		if (mActive) {
			mListener.positionUpdated(mLastLocation);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Disabling a provider that is not in use leaves the choice unchanged.
		if (mProvider.equals(provider)) {
			selectProvider();
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		selectProvider();
	}
	
	private boolean isGPSReliable() {
		return mLM.isProviderEnabled(LocationManager.GPS_PROVIDER)
			&& android.location.LocationProvider.AVAILABLE == mGPSiStatus
			&& null != mGPSStatus;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		if (provider.equals(LocationManager.GPS_PROVIDER)) {
			mGPSiStatus = status;
		}
		selectProvider();
	}

	@Override
	public void onGpsStatusChanged(int event) {
		mGPSStatus = mLM.getGpsStatus(null);
		
		if (mActive) {
			mListener.locationProviderUpdated();
		}
		
		// Once GPS is the provider, only a stop event triggers a re-check; other events only
		// notify the listener.
		if (!mProvider.equals(LocationManager.GPS_PROVIDER)
				|| event == GpsStatus.GPS_EVENT_STOPPED) {
			selectProvider();
		}
	}
}
