/*
 * Stand-in for osmdroid bonuspack's MapEventsOverlay (org.osmdroid.bonuspack.overlays): osmdroid
 * 5.6.5's own overlay, which passes taps and long presses to the receiver.
 */
package org.osmdroid.bonuspack.overlays;

import android.content.Context;

public class MapEventsOverlay extends org.osmdroid.views.overlay.MapEventsOverlay {
    public MapEventsOverlay(Context context, MapEventsReceiver receiver) {
        super(context, receiver);
    }
}
