/*
 * Immutable complex number used by the FFT; each operation returns a new instance and leaves both
 * operands unchanged.
 */
package com.pelvetor.recorder.utility.fft;

/**
 * Immutable complex number.
 */
public class Complex {
    private final double mRe;
    private final double mIm;

    public Complex(double re, double im) {
        mRe = re;
        mIm = im;
    }

    public double re() {
        return mRe;
    }

    public double im() {
        return mIm;
    }

    public Complex plus(Complex b) {
        return new Complex(mRe + b.mRe, mIm + b.mIm);
    }

    public Complex minus(Complex b) {
        return new Complex(mRe - b.mRe, mIm - b.mIm);
    }

    /**
     * For example, (1+2i)·(3+4i) gives real 3−8 = −5 and imaginary 4+6 = 10.
     */
    public Complex times(Complex b) {
        return new Complex(mRe * b.mRe - mIm * b.mIm, mRe * b.mIm + mIm * b.mRe);
    }
}
