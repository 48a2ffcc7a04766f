/*
 * Draws an animated wave whose height follows the strongest data bin and whose wavelength follows
 * that bin's index, then draws fainter scaled copies. Level and period are smoothed across calls
 * through the mLevel and mPeriod fields, so one renderer keeps its state from frame to frame.
 */
package com.pelvetor.recorder.views.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.pelvetor.recorder.utility.fft.Complex;

public class LineRenderer extends IRenderer {
    private Paint   mPaint;
    private double  mLevel;
    private double  mPeriod;

    public LineRenderer(Paint paint) {
        mPaint = paint;
    }

    /**
     * Render the waveform.
     */
    @Override
    public void render(Canvas canvas, Complex[] data, Rect rect) {
        final float height_half = rect.height() / 2;

        int level_i = 0;
        double  level = 0d;

        for (int i = 0; i < data.length; ++i) {
            Complex cmp = data[i];
            // Squared magnitude; the strict comparison keeps the earliest index when two bins tie.
            double cur_level = cmp.re() * cmp.re()  +  cmp.im() * cmp.im();

            if ( ! (level >= cur_level)) {
                level_i = i;
                level = cur_level;
            }
        }

        // The amplitude is capped at a quarter of the rect height, so the wave stays inside the
        // rect.
        if (level > height_half / 2f) {
            level = height_half / 2f;
        }

        final int PIXELS_PER_POINT = 10;
        // One segment per 10 pixels, so a width of 1000 gives 100 segments and 400 floats.
        final int data_count = rect.width() / PIXELS_PER_POINT;

        float[] points = new float[data_count * 4];
        double  pi = Math.PI;

        // Spans level_i+1 half-cycles across the width; for example, bin 0 gives one half-cycle.
        double period = pi * (level_i + 1) / data_count;

        // The phase sweeps a full turn once per second of wall-clock time.
        double shift = -2d * pi * (System.currentTimeMillis() % 1000) / 1000d;

        // Exponential smoothing: level reacts at 0.5 per frame and period more slowly at 0.2.
        mLevel   = 0.5d * mLevel   + 0.5d * level;
        mPeriod  = 0.8d * mPeriod  + 0.2d * period;

        for (int i = 0; i != data_count; ++i) {
            if (i > 0) {
                // Each segment starts where the previous one ended, and the first starts at the
                // left edge on the midline.
                points[i * 4 + 0] = points[i * 4 + 2 - 4];
                points[i * 4 + 1] = points[i * 4 + 3 - 4];

            } else {
                points[i * 4 + 0] = 0f;
                points[i * 4 + 1] = height_half;
            }

            // A sine envelope pulls both ends toward the midline.
            double falloff = Math.sin(pi * i / data_count);

            points[i * 4 + 2] = i * PIXELS_PER_POINT;
            points[i * 4 + 3] = (float) (mLevel * Math.sin(mPeriod * i + shift) * falloff + height_half);
        }

        mPaint.setAlpha(255);
        canvas.drawLines(points, mPaint);


        float[] lines = {0.8f, 0.75f, 0.6666666f, 0.5f, -1f};

        for (int l = 0; lines.length != l; ++l) {
            float scale = lines[l];

            for (int i = 0; points.length / 2 != i; ++i) {
                // Scaling is in place, so the factors multiply: offsets become 0.8, 0.6, 0.4 and
                // 0.2 of the original, and the last copy is mirrored at -0.2.
                points[i * 2 + 1] = (points[i * 2 + 1] - height_half) * scale + height_half;
            }


            // Integer math makes the copies fainter; l=0 gives alpha 186 and l=4 gives 38.
            mPaint.setAlpha(255 - (32 + 223 * (l + 1) / (lines.length + 1)));
            canvas.drawLines(points, mPaint);
        }
    }
}
