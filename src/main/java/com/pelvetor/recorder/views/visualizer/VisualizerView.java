package com.pelvetor.recorder.views.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.pelvetor.recorder.utility.fft.Complex;
import com.pelvetor.recorder.views.visualizer.renderer.IRenderer;

/**
 * Shows the latest FFT frame of the recording through a renderer. A new frame is asked for only
 * after the previous one was drawn, so the recorder skips the FFT while the view lags behind.
 */
public class VisualizerView extends View {
    private IRenderer mRenderer;
    private Complex[] mData;
    private final Rect mRect = new Rect();
    /**
     * Read from the recorder thread.
     */
    private volatile boolean mDrawn = true;

    public VisualizerView(Context context) {
        super(context);
    }

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VisualizerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setRenderer(IRenderer renderer) {
        mRenderer = renderer;
    }

    /**
     * UI thread only.
     */
    public void updateVisualizerFFT(Complex[] fft) {
        mData = fft;
        mDrawn = false;
        invalidate();
    }

    public boolean canSubmitFFT() {
        return mDrawn;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (null != mRenderer && null != mData) {
            mRect.set(0, 0, getWidth(), getHeight());
            mRenderer.render(canvas, mData, mRect);
        }
        mDrawn = true;
    }
}
