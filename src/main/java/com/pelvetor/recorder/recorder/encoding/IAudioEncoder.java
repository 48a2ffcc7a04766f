/*
 * Contract for encoders: start, feed PCM through submit, then stop.
 */
package com.pelvetor.recorder.recorder.encoding;

public interface IAudioEncoder
{
    void start();

    void submit(byte[] buf, int read);

    void stop();
}
