/*
 * Robolectric tests of the location display in the player. A record with GPS points is opened from
 * the list under a chosen location_display mode, and the shown map's overlays are counted. Several
 * points draw a track polyline, and one point draws a marker. The pano mode falls back to the map
 * when no panorama is found or the availability check fails, and shows the panorama view once the
 * patched StreetViewPanorama reports a location. Every test switches the network off before making
 * records. The activity and player service are created by the first open and reused after that.
 */
package com.pelvetor.recorder.fragments;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.pelvetor.recorder.App;
import com.pelvetor.recorder.activities.MainActivity;
import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.model.io.RecordsFileIO;
import com.pelvetor.recorder.player.PlayerService;
import com.pelvetor.recorder.views.LocationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.overlays.Polyline;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static com.pelvetor.recorder.fragments.Records.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    /**
     * Created by the first open and kept, so later opens in a test click rows of the same list.
     */
    private ActivityController<MainActivity> mC;
    private ServiceController<PlayerService> mS;

    @After
    public void tearDown() {
        stop(mC);
    }

    /**
     * Makes a note named after the file and stores the varargs as alternating latitude and
     * longitude pairs. An odd count makes latLng[i + 1] throw ArrayIndexOutOfBoundsException. The
     * test fails unless writing the file succeeds.
     */
    private static Record gps(String name, long date, double... latLng) throws Exception {
        Record rec = make(Record.Source.Note, name, 2, date, name, null, null, null);
        List<Record.GPSLocation> ll = new ArrayList<>();
        for (int i = 0; i < latLng.length; i += 2) {
            Record.GPSLocation g = new Record.GPSLocation();
            g.Latitude = latLng[i];
            g.Longitude = latLng[i + 1];
            ll.add(g);
        }
        rec.setLocation(ll);
        assertTrue(RecordsFileIO.toFile(rec));
        return rec;
    }

    /**
     * Opens list row i with this location display and returns the shown map's track points and
     * markers as "points/markers", or null when no location view shows.
     */
    private String open(int i, String mode) {
        // The mode is committed before the row is clicked, so the location view is built with it.
        App.get().getSharedPreferences("global", 0).edit().putString("location_display", mode).commit();
        if (mC == null) {
            mS = player();
            mC = start();
        }
        click(mC.get(), i);
        deliver(mS);
        // After the click, the service is served and the looper advances 200 ms before the views
        // are inspected.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        View root = mC.get().getWindow().getDecorView();
        LocationView lv = (LocationView) find(root, LocationView.class);
        MapView map = (MapView) find(root, MapView.class);
        String res = null;
        // A missing or hidden location view, or no map, counts as no location display and leaves
        // the result null.
        if (lv != null && lv.getVisibility() == View.VISIBLE && map != null) {
            int points = 0, markers = 0;
            // Points are summed over every Polyline and markers over every ItemizedIconOverlay,
            // and all other overlays are ignored. For example, three GPS points make one polyline
            // of 3 and no marker, which gives "3/0".
            for (Overlay o : map.getOverlays())
                if (o instanceof Polyline)
                    points += ((Polyline) o).getPoints().size();
                else if (o instanceof ItemizedIconOverlay)
                    markers += ((ItemizedIconOverlay<?>) o).size();
            res = points + "/" + markers;
        }
        // Going back to the list after each open lets the next call click a row again.
        mC.get().onBackPressed();
        idle();
        return res;
    }

    @Test
    public void mapShowsTrackOrMarkerAndPanoFallsBackToMap() throws Exception {
        // no network: osmdroid's tile downloader (app holds ACCESS_NETWORK_STATE) skips every tile
        shadowOf((ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Dating the track a DAY earlier places it below spot in the list.
        gps("track.m4a", System.currentTimeMillis() - DAY, 52.5200, 13.4050, 52.5210, 13.4070, 52.5230, 13.4100);
        gps("spot.m4a", System.currentTimeMillis(), 48.8584, 2.2945);
        // newest first: spot is row 0, track row 1
        assertEquals("3/0", open(1, "map"));
        // the stand-in finds no panorama, so the map shows the marker instead
        assertEquals("0/1", open(0, "pano"));
        assertNull(open(0, "none"));
    }

    /**
     * A shadow whose availability check always answers 1. With it, pano mode ends up showing the
     * map, as the test below asserts.
     */
    @Implements(GoogleApiAvailability.class)
    public static class NoPlayServices {
        @Implementation
        public int isGooglePlayServicesAvailable(Context c) {
            return 1;
        }
    }

    @Test
    @Config(shadows = NoPlayServices.class, instrumentedPackages = "com.google.android.gms.common")
    public void panoWithoutPlayServicesShowsTheMap() throws Exception {
        shadowOf((ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        gps("spot.m4a", System.currentTimeMillis(), 48.8584, 2.2945);
        assertEquals("0/1", open(0, "pano"));
    }

    /** A panorama that finds imagery once sFound is set. */
    @Implements(StreetViewPanorama.class)
    public static class FoundPano {
        /**
         * Static so the test can change it between opens. When it is null, setPosition reports no
         * panorama.
         */
        static StreetViewPanoramaLocation sFound;
        private StreetViewPanorama.OnStreetViewPanoramaChangeListener mL;

        @Implementation
        public void setOnStreetViewPanoramaChangeListener(StreetViewPanorama.OnStreetViewPanoramaChangeListener l) {
            mL = l;
        }

        @Implementation
        public void setPosition(LatLng p) {
            // Calls the stored listener synchronously with sFound, so setting the listener has to
            // come first or mL is null.
            mL.onStreetViewPanoramaChange(sFound);
        }
    }

    @Test
    @Config(shadows = FoundPano.class, instrumentedPackages = "com.google.android.gms.maps")
    public void panoFoundAfterNoneShowsAgain() throws Exception {
        shadowOf((ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        gps("spot.m4a", System.currentTimeMillis(), 48.8584, 2.2945);
        // Reset because the static field keeps its value from earlier tests in the same JVM.
        FoundPano.sFound = null;
        assertEquals("0/1", open(0, "pano"));
        click(mC.get(), 0); // open again, and let it find a panorama
        deliver(mS);
        idle();
        View root = mC.get().getWindow().getDecorView();
        // The location is set before display() runs again, so this time the listener gets a
        // panorama and the panorama view becomes visible.
        FoundPano.sFound = new StreetViewPanoramaLocation();
        ((LocationView) find(root, LocationView.class)).display();
        assertEquals(View.VISIBLE, find(root, StreetViewPanoramaView.class).getVisibility());
    }
}
