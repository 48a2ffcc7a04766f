/*
 * Native MP3 encoder calls from the mp3lame library; they take no handle, and LameEncoder calls
 * init, encode, flush and close in that order.
 */
package com.pelvetor.recorder.recorder.encoding;

public abstract class Lame
{
	static
	{
		System.loadLibrary("mp3lame");
	}

	public static native void init(int audiosrcrate,
		int chn,
		int rateout,
		int kbitrate,
		int encodingQuality);

	public static native int encode(byte[] buffer_l,
		int samples,
		byte[] mp3buf);

	public static native int flush(byte[] mp3buf);

	public static native void close();
}
