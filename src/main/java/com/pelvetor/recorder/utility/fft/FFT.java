package com.pelvetor.recorder.utility.fft;

/**
 * Recursive radix-2 FFT.
 */
public class FFT {

    /**
     * The length of x must be a power of two. The result is not divided by the length.
     */
    public static Complex[] fft(Complex[] x) {
        int n = x.length;
        if (n == 1)
            return new Complex[]{x[0]};
        if (n % 2 != 0)
            throw new IllegalArgumentException("Length " + n + " is not a power of 2");

        Complex[] half = new Complex[n / 2];
        for (int k = 0; k < n / 2; k++)
            half[k] = x[2 * k];
        Complex[] even = fft(half);
        for (int k = 0; k < n / 2; k++)
            half[k] = x[2 * k + 1];
        Complex[] odd = fft(half);

        Complex[] y = new Complex[n];
        for (int k = 0; k < n / 2; k++) {
            double angle = -2 * Math.PI * k / n;
            Complex wk = new Complex(Math.cos(angle), Math.sin(angle)).times(odd[k]);
            y[k] = even[k].plus(wk);
            y[k + n / 2] = even[k].minus(wk);
        }
        return y;
    }
}
