/*
 * Draws a progress ring around the view's padded bounds. Progress is kept between 0 and 1.
 * setProgress() moves it at once. animateProgress() runs a linear ValueAnimator from the current
 * value to the target, and each animation frame stores the new value and redraws. Both methods
 * cancel any animation still running first, so only one animator ever writes mProgress.
 */
package com.pelvetor.recorder.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * A ring that fills clockwise from the top in proportion to the progress (0..1).
 */
public class CircleProgress extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused by every onDraw call, so drawing allocates no new rectangle.
     */
    private final RectF mOval = new RectF();
    /**
     * Always between 0 and 1, because every setter passes its value through clamp(); onDraw
     * multiplies it by 360 to get the sweep angle.
     */
    private float mProgress;
    private int mIncrementDuration = 200;
    /**
     * Holds the last animator started. It is cleared only by cancelAnimation(), so it can still
     * point at an animator that has already finished.
     */
    private ValueAnimator mAnimator;

    public CircleProgress(Context context) {
        this(context, null);
    }

    public CircleProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setColor(Color.WHITE);
        // A 4 dp stroke, converted to pixels: density 2 gives 8 px.
        mPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    /**
     * Length of each animateProgress step in ms.
     */
    public void setIncrementDuration(int ms) {
        mIncrementDuration = ms;
    }

    public void setBorderColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    /**
     * Jumps to the fraction at once, ending a running animation.
     */
    public void setProgress(float fraction) {
        // Cancelled first, or a running animator would overwrite the new value on its next frame.
        cancelAnimation();
        mProgress = clamp(fraction);
        invalidate();
    }

    /**
     * Moves from the current value to the fraction over the increment duration.
     */
    public void animateProgress(float fraction) {
        cancelAnimation();
        // Starts from the current mProgress, so a new target set in the middle of an animation
        // continues from where the ring stands, with no jump back.
        mAnimator = ValueAnimator.ofFloat(mProgress, clamp(fraction));
        mAnimator.setDuration(mIncrementDuration);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mProgress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    private void cancelAnimation() {
        if (null != mAnimator) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    private static float clamp(float fraction) {
        return Math.max(0f, Math.min(1f, fraction));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Half the stroke width is inset on each side, so the stroke, which is centred on the
        // oval's edge, stays inside the padding. An 8 px stroke gives a 4 px inset.
        float inset = mPaint.getStrokeWidth() / 2;
        mOval.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        // An angle of -90 degrees is the top of the ring, and the sweep runs clockwise. A progress
        // of 0.25 sweeps 90 degrees, ending at the right-hand side.
        canvas.drawArc(mOval, -90f, 360f * mProgress, false, mPaint);
    }
}
