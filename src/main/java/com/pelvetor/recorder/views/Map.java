/*
 * Shows a recorded GPS trail on an osmdroid MapView that it finds among its children by the id
 * maptrack. A record whose points spread far enough is drawn as a red polyline; any other record
 * is drawn as a single marker. initControls attaches the overlays lazily, and set, displayTrack
 * and displayLocation each call it first, so they work in any order after inflation. The item and
 * map gesture callbacks all return false, so those events are never consumed here.
 */
package com.pelvetor.recorder.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.pelvetor.recorder.R;
import com.pelvetor.recorder.model.Record;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.api.IMapController;
import org.osmdroid.bonuspack.overlays.MapEventsOverlay;
import org.osmdroid.bonuspack.overlays.MapEventsReceiver;
import org.osmdroid.bonuspack.overlays.Polyline;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class Map extends FrameLayout implements MapEventsReceiver, ItemizedIconOverlay.OnItemGestureListener<OverlayItem> {
    private MapView m_map;
    private Polyline m_track;
    private ItemizedIconOverlay<OverlayItem> m_overlay;

    /**
     * Runs its setup once, guarded by m_map being null. It needs the inflated layout to already
     * hold a MapView with id maptrack when it is first called.
     */
    void initControls() {
        if (m_map == null) {
            m_map = (MapView) findViewById(R.id.maptrack);
            m_overlay = new ItemizedIconOverlay<OverlayItem>(getContext(),
                    new ArrayList<OverlayItem>(),
                    this);
            m_track = new Polyline(getContext());
            m_track.setColor(Color.RED);
            m_track.setWidth(2);
            m_map.getOverlayManager().add(m_overlay);
            // Added after the marker overlay, so osmdroid draws the track above the markers.
            m_map.getOverlayManager().add(m_track);
            m_map.getController().setZoom(17);
            m_map.setBuiltInZoomControls(false);
            m_map.setMultiTouchControls(true);

            // Routes map taps and long presses to singleTapConfirmedHelper and longPressHelper
            // below.
            m_map.getOverlayManager().add(new MapEventsOverlay(getContext(), this));
        }
    }

    public void set(Record rec) {
        initControls();
        List<Record.GPSLocation> track = rec.getLocation();
        // A record with no points returns here and leaves whatever the map already shows
        // untouched.
        if (track.size() == 0)
            return;
        ArrayList<GeoPoint> pts = new ArrayList<>();
        for (Record.GPSLocation p : track) {
            GeoPoint geoPoint = new GeoPoint(p.Latitude, p.Longitude);
            pts.add(geoPoint);
        }
        final BoundingBoxE6 box = BoundingBoxE6.fromGeoPoints(pts);
        int meters = 100;
        // A trail counts as a track only with two or more points and a bounding-box diagonal above
        // 100 m. For example, two fixes 50 m apart give a 50 m diagonal, so only the first point
        // is shown as a marker at zoom 17. A single fix always takes the marker path.
        boolean isTrack = pts.size() > 1 && box.getDiagonalLengthInMeters() > meters;
        if (isTrack) {
            displayTrack(pts, box);
        } else {
            displayLocation(pts.get(0), true);
        }
    }

    public void displayTrack(ArrayList<GeoPoint> track, final BoundingBoxE6 box) {
        initControls();
        m_track.setPoints(track);
        // A null box sets the points but keeps the current viewport.
        if (box != null) {
            // The Handler binds to the calling thread's looper, so this must run on a looper
            // thread. The zoom runs 100 ms later instead of immediately.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    m_map.zoomToBoundingBox(box);
                }
            }, 100);
        }
    }

    public void displayLocation(GeoPoint geoPoint, boolean zoomin) {
        initControls();
        // Old markers are cleared even when geoPoint is null, so passing null just removes the
        // marker.
        m_overlay.removeAllItems();
        if (geoPoint != null) {
            IMapController controller = m_map.getController();
            // With zoomin false the current zoom level is kept and the map is only re-centred.
            if (zoomin)
                controller.setZoom(17);

            controller.setCenter(geoPoint);
            final OverlayItem item = new OverlayItem(
                    "",
                    "",
                    geoPoint);
            item.setMarker(getResources().getDrawable(R.drawable.location));
            // Anchors the icon's bottom centre on the coordinate rather than its middle.
            item.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
            m_overlay.addItem(item);
        }
    }

    public Map(Context context) {
        super(context);
    }

    public Map(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Map(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returning false leaves marker gestures unconsumed for other handlers.
     */
    @Override
    public boolean onItemLongPress(int i, OverlayItem item) {
        return false;
    }

    @Override
    public boolean onItemSingleTapUp(int index, OverlayItem item) {
        return false;
    }

    /**
     * Map-level taps are reported here but not consumed.
     */
    @Override
    public boolean longPressHelper(GeoPoint p) {
        return false;
    }

    @Override
    public boolean singleTapConfirmedHelper(GeoPoint loc) {
        return false;
    }
}
