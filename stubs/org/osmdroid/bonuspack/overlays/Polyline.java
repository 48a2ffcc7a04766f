/*
 * Stand-in for osmdroid bonuspack's Polyline (org.osmdroid.bonuspack.overlays): osmdroid 5.6.5's
 * own Polyline overlay (setColor, setWidth, setPoints).
 */
package org.osmdroid.bonuspack.overlays;

import android.content.Context;

public class Polyline extends org.osmdroid.views.overlay.Polyline {
    public Polyline(Context context) {
        super(context);
    }
}
