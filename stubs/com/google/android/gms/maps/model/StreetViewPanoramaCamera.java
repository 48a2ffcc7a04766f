/*
 * Stand-in for Google Maps' StreetViewPanoramaCamera (com.google.android.gms.maps.model): only
 * the type is used; the stand-in panorama has no camera to report.
 */
package com.google.android.gms.maps.model;

public class StreetViewPanoramaCamera {
}
