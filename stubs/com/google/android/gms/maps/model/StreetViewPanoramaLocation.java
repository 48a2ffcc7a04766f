/*
 * Stand-in for Google Maps' StreetViewPanoramaLocation (com.google.android.gms.maps.model): only
 * the type is used; the stand-in panorama reports no location (null).
 */
package com.google.android.gms.maps.model;

public class StreetViewPanoramaLocation {
}
