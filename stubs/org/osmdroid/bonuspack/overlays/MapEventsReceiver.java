/*
 * Stand-in for osmdroid bonuspack's MapEventsReceiver (org.osmdroid.bonuspack.overlays): the
 * receiver of osmdroid 5.6.5's own MapEventsOverlay (singleTapConfirmedHelper, longPressHelper).
 */
package org.osmdroid.bonuspack.overlays;

public interface MapEventsReceiver extends org.osmdroid.events.MapEventsReceiver {
}
