/*
 * Shows a recording's GPS position as either a Street View panorama or an inflated Map view,
 * inside the map_holder child, and lets the user enlarge or shrink that holder. The host calls
 * init with the record and mode, then forwards onCreate and the other lifecycle calls so a
 * panorama can exist, and then calls display. The holder carries one view at a time. Whenever the
 * panorama is absent, fails to build or has no imagery at the position, the map is used instead.
 */
package com.pelvetor.recorder.views;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.model.preferences.Preferences;
import com.pelvetor.recorder.model.preferences.Preferences.LocationDisplay;
import com.pelvetor.recorder.utility.Logger;

import java.util.List;

public class LocationView extends FrameLayout implements OnStreetViewPanoramaReadyCallback
{
    private Preferences.LocationDisplay mMode;
    /**
     * Whether the holder fills its parent; flipped by the toggle button and cleared by minimize.
     */
    private boolean mMaximized = false;
    private Map mMap;
    private ImageButton mToggle;

    private StreetViewPanoramaView mPanoView;
    private StreetViewPanorama mPano;
    /**
     * One listener instance serves both panorama callbacks.
     */
    private PanoListener mPanoListener = new PanoListener();

    private Record mRec;
    private IListener mListener;

    public interface IListener
    {
        void onToggleLocationView(LocationView view, boolean maximized);
    }

    public LocationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void init(IListener listener, Record rec, Preferences.LocationDisplay locDplMode) {
        mRec = rec;
        mMode = locDplMode;
        mListener = listener;
        // Without a display mode, a record or GPS data, no map is made and the toggle is not
        // wired.
        if ( mMode != LocationDisplay.none && mRec != null && mRec.hasGPS() )
            makeLocationView();
    }

    /**
     * The panorama view exists only if onCreate ran in pano mode with Play services available.
     * Otherwise the map is shown, created here if need be. The panorama is requested
     * asynchronously once, and later calls just reposition it.
     */
    public void display()
    {
        if ( mListener != null )
            mListener.onToggleLocationView(this, mMaximized);
        if (mPanoView == null) {
            if ( mMap == null )
                createMapView();
            displayLocationOnMap();
        }
        else {
            setVisibility(VISIBLE);
            if ( mPano == null ) {
                // The result arrives in onStreetViewPanoramaReady; while mPano stays null each
                // call requests again.
                mPanoView.getStreetViewPanoramaAsync(this);
            }
            else
                displayLocationOnPano();
        }
    }

    public boolean isMaximized()
    {
        return mMaximized;
    }

    public void minimize()
    {
        mMaximized = false;
        // Relies on makeLocationView having set mToggle, whose icon is updated at the end.
        toggleLocationView(mMaximized);
    }

    private void createMapView()
    {
        mMap = (Map)getLayoutInflater().inflate(R.layout.location, null);
        mMap.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void makeLocationView()
    {
        // In pano mode no map is made here; display or the panorama change listener creates one
        // when needed.
        if ( LocationDisplay.map == mMode )
            createMapView();
        mToggle = (ImageButton)findViewById(R.id.toggle);
        mToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mMaximized = !mMaximized;
                toggleLocationView(mMaximized);
            }
        });
    }

    private void toggleLocationView(boolean maximize)
    {
        boolean recreateMapHack = false;
        LinearLayout ll = (LinearLayout) findViewById(R.id.map_holder);
        // idx is -1 when mMap is null or not in the holder, e.g. while the panorama is shown.
        int idx = ll.indexOfChild(mMap);
        if ( -1 != idx ) {
            // the map is dropped here and rebuilt after resizing
            recreateMapHack = true;
            ll.removeView(mMap);
            mMap = null;
        }
        ViewGroup.LayoutParams p = ll.getLayoutParams();
        // Maximized matches the parent; otherwise the fixed location_map_height dimension applies.
        if ( maximize )
            p.height = ViewGroup.LayoutParams.MATCH_PARENT;
        else
            p.height = getResources().getDimensionPixelSize(R.dimen.location_map_height);
        ll.setLayoutParams(p);

        if (mListener != null)
            mListener.onToggleLocationView(LocationView.this, maximize);

        if (recreateMapHack) {
            // The fresh map is given the record and placed first in the holder.
            createMapView();
            displayLocationOnMap();
        }
        // Both callers pass mMaximized, so the icon matches the argument.
        mToggle.setImageResource(mMaximized ? R.drawable.ic_location_collapse : R.drawable.ic_location_expand_);
    }


    private LayoutInflater getLayoutInflater() {
        return mInflater;
    }

    private final LayoutInflater mInflater;


    private void displayLocationView(View v)
    {
        LinearLayout ll = (LinearLayout) findViewById(R.id.map_holder);
        // Swaps only when v is not already first, clearing the holder so map and panorama never
        // show together.
        if ( ll.indexOfChild(v) != 0 )
        {
            ll.removeAllViews();
            ll.addView(v, 0);
        }
    }

    @Override
    public void onStreetViewPanoramaReady(StreetViewPanorama streetViewPanorama)
    {
        // A callback after detachment is ignored and mPano stays null, so the next display asks
        // again.
        if ( !isAttachedToWindow() )
            return;
        mPano = streetViewPanorama;
        mPano.setOnStreetViewPanoramaCameraChangeListener(mPanoListener);
        mPano.setOnStreetViewPanoramaChangeListener(mPanoListener);

        displayLocationView(mPanoView);
        displayLocationOnPano();
    }

    private class PanoListener implements StreetViewPanorama.OnStreetViewPanoramaCameraChangeListener, StreetViewPanorama.OnStreetViewPanoramaChangeListener
    {
        @Override
        public void onStreetViewPanoramaCameraChange(StreetViewPanoramaCamera streetViewPanoramaCamera)
        {
        }

        @Override
        public void onStreetViewPanoramaChange(StreetViewPanoramaLocation streetViewPanoramaLocation)
        {
            if ( mPanoView != null )
                if ( streetViewPanoramaLocation == null ) {
                    mPanoView.setVisibility(GONE);
                    if ( mMap == null )
                        createMapView();
                    displayLocationOnMap();
                }
                else {
                    mPanoView.setVisibility(VISIBLE);
                    displayLocationView(mPanoView);
                }
        }
    }

    private void displayLocationOnMap()
    {
        if ( mMap != null )
        {
            // This view is made visible only here and in display's panorama branch.
            setVisibility(VISIBLE);
            mMap.set(mRec);
            displayLocationView(mMap);
        }
    }

    private void displayLocationOnPano()
    {
        if ( mPano != null ) {
            List<Record.GPSLocation> ll = mRec.getLocation();
            if (ll != null && !ll.isEmpty()) {
                // Only the record's first GPS fix positions the panorama.
                Record.GPSLocation loc = ll.get(0);
                mPano.setPosition(new LatLng(loc.Latitude, loc.Longitude));
            }
        }
    }

    public void onCreate(Bundle savedInstanceState)
    {
        // Needs init to have set pano mode first; otherwise mPanoView stays null and display takes
        // the map path.
        if (
                LocationDisplay.pano == mMode
                && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()) ==
                        ConnectionResult.SUCCESS
                )
        {
            try {
                mPanoView = new StreetViewPanoramaView(getContext());
                mPanoView.onCreate(savedInstanceState);
                mPanoView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }catch (Exception e)
            {
                // Any failure while building the panorama is logged and the map path is taken
                // instead.
                Logger.log("StreetViewPanoramaView", e);
                mPanoView = null;
            }
        }
    }

    public void onResume()
    {
        // The panorama view needs these lifecycle calls forwarded; each does nothing when it was
        // never created.
        if ( mPanoView != null )
            mPanoView.onResume();
    }

    public void onPause()
    {
        if ( mPanoView != null )
            mPanoView.onPause();
    }

    public void onSaveInstanceState(Bundle outState) {
        if ( mPanoView != null )
            mPanoView.onSaveInstanceState(outState);
    }

    public void onDestroy()
    {
        if ( mPanoView != null )
            mPanoView.onDestroy();
    }
}
