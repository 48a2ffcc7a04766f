/*
 * Encodes 16-bit mono PCM into an MP3 file through the native Lame calls. init runs in the
 * constructor, encode in each submit, and flush then close in stop. start must run before submit
 * or stop, because it opens the stream they write to.
 */
package com.pelvetor.recorder.recorder.encoding;

import com.pelvetor.recorder.model.preferences.RecordProfile;
import com.pelvetor.recorder.utility.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class LameEncoder implements IAudioEncoder
{
	private final File mFile;
	private FileOutputStream mStream;
	private byte[] mBuffer;

	public LameEncoder(File file, RecordProfile profile)
	{
		int bitrate = profile.getBitrate();
		int audiosrcrate = profile.getSampleRate();

		int encodingQuality = 2;
		int chn = 1;
		int rateout = audiosrcrate;
		// Bitrate goes to Lame in kbit/s, so 128000 becomes 128; the output rate equals the input
		// rate, so no resampling is requested.
		Lame.init(audiosrcrate, chn, rateout, bitrate / 1000, encodingQuality);
		mFile = file;
	}

	@Override
	public void start()
	{
		try
		{
			mStream = new FileOutputStream(mFile);
		}
		catch (FileNotFoundException e)
		{
			Logger.log("LameEncoder", e);
			e.printStackTrace();
			// No output: the start fails, and the encoder opened by the constructor is closed.
			Lame.close();
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	@Override
	public void stop()
	{
		try
		{
			ensureBuffer(0);
			int flushed = Lame.flush(mBuffer);
			if (flushed > 0)
			{
				appendFile(flushed);
			}
			mStream.close();
		}
		catch (IOException e)
		{
			Logger.log("LameEncoder", e);
			e.printStackTrace();
		}

		// This is outside the try, so it also runs after an IOException.
		Lame.close();
	}

	@Override
	public void submit(byte[] buffer, int read)
	{
		// Two bytes per 16-bit sample.
		int samples = read / 2;
		ensureBuffer(samples);

		int encoded = Lame.encode(buffer, samples, mBuffer);
		if (encoded < 0)
		{
			Logger.e("LameEncoder.submit returned " + encoded);
		}
		else if (encoded > 0)
		{
			appendFile(encoded);
		}
	}

	private void ensureBuffer(int samples)
	{
		// minimum size of mp3 buffer is 1.25*buffer_l.length + 7200
		int reqSize = (int) (7200.0 + 1.25 * samples);

		if (mBuffer == null || mBuffer.length < reqSize)
			mBuffer = new byte[reqSize];
	}

	private void appendFile(int encoded)
	{
		try
		{
			mStream.write(mBuffer, 0, encoded);
		}
		catch (IOException e)
		{
			Logger.log("LameEncoder", e);
			e.printStackTrace();
		}
	}

}
