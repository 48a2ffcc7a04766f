/*
 * Stand-in for Google Maps' StreetViewPanorama (com.google.android.gms.maps): it has no imagery,
 * so every position it is moved to reports "no panorama here" (a null location) to the change
 * listener, asynchronously on the main thread as the real one does.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

public class StreetViewPanorama {
    public interface OnStreetViewPanoramaCameraChangeListener {
        void onStreetViewPanoramaCameraChange(StreetViewPanoramaCamera camera);
    }

    public interface OnStreetViewPanoramaChangeListener {
        void onStreetViewPanoramaChange(StreetViewPanoramaLocation location);
    }

    private OnStreetViewPanoramaChangeListener mChangeListener;

    /** The camera never moves without imagery, so this listener is never called. */
    public void setOnStreetViewPanoramaCameraChangeListener(OnStreetViewPanoramaCameraChangeListener listener) {
    }

    public void setOnStreetViewPanoramaChangeListener(OnStreetViewPanoramaChangeListener listener) {
        mChangeListener = listener;
    }

    public void setPosition(LatLng position) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mChangeListener != null)
                    mChangeListener.onStreetViewPanoramaChange(null);
            }
        });
    }
}
