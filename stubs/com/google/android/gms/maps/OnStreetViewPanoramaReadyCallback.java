/*
 * Stand-in for Google Maps' OnStreetViewPanoramaReadyCallback (com.google.android.gms.maps):
 * receives the panorama of a StreetViewPanoramaView in stubs/.
 */
package com.google.android.gms.maps;

public interface OnStreetViewPanoramaReadyCallback {
    void onStreetViewPanoramaReady(StreetViewPanorama panorama);
}
