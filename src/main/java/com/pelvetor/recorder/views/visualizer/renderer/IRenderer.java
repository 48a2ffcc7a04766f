/*
 * Base for renderers that draw a frame of complex-valued data into a rectangle.
 */
package com.pelvetor.recorder.views.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.pelvetor.recorder.utility.fft.Complex;

public abstract class IRenderer {
    public abstract void render(Canvas canvas, Complex[] data, Rect rect);
}
