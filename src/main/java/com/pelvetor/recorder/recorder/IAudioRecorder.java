/*
 * Defines the contract for an audio recorder: start, pause or resume, and stop, which returns the
 * recorded file. Progress is reported through a weakly referenced listener that receives FFT data,
 * pause and silence changes, and the end of recording.
 */
package com.pelvetor.recorder.recorder;

import com.pelvetor.recorder.utility.fft.Complex;

import java.io.File;
import java.lang.ref.WeakReference;

public interface IAudioRecorder {
    // Callbacks from the recorder
    interface IRecordListener{
        void onFftDataCapture(Complex[] data);

        void onPauseChanged(boolean isPause);
        void onSilentChanged(boolean isSilent);
        void onRecordEnd();
        boolean canSubmitFFT();
    }

    void start() throws Exception;
    long getTimeMS();

    // pause/resume
    boolean isPaused();
    void pause(boolean pause);

    File stop();

    boolean isSilent();

    void setHandler(WeakReference<IRecordListener> listener);
}
