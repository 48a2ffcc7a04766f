/*
 * Encodes 16-bit PCM into an MPEG-4 file with a platform MediaCodec encoder and a MediaMuxer. The
 * constructor creates and starts both. submit first drains any ready encoded output, then copies
 * the PCM into codec input buffers. Each input is timestamped from the running byte count. The
 * muxer track is added, and the muxer started, only when a drain sees the codec report its output
 * format. stop queues an empty end-of-stream input, drains until that flag comes back, then stops
 * and releases the codec and the muxer.
 */
package com.pelvetor.recorder.recorder.encoding;

import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import com.pelvetor.recorder.model.preferences.RecordProfile;
import com.pelvetor.recorder.utility.Logger;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AudioEncoder implements IAudioEncoder
{
	/**
	 * Total PCM bytes queued so far, and the only source of presentation timestamps.
	 */
	private long mAudioBytesReceived;
	private MediaCodec mAudioEncoder;
	private MediaMuxer mMuxer;
	private boolean mMuxerStarted;
	private int mSamplingRate;
	/**
	 * Mutable holder so drainEncoder can record the muxer track index through its parameter.
	 */
	private TrackIndex mAudioTrackIndex = new TrackIndex();
	private MediaCodec.BufferInfo mAudioBufferInfo;

	public AudioEncoder(File file, RecordProfile profile) throws Exception
	{
		mAudioBytesReceived = 0;
		mSamplingRate = profile.getSampleRate();
		mAudioBufferInfo = new MediaCodec.BufferInfo();

		MediaFormat mAudioFormat = profile.getMediaFormat();

		// On Lollipop and later, look for an encoder that supports the full format, not just the
		// MIME type; if none is found, the MIME lookup below is used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);

			String correctCodecName = codecList.findEncoderForFormat(mAudioFormat);
			if (correctCodecName != null)
				mAudioEncoder = MediaCodec.createByCodecName(correctCodecName);
		}

		if (mAudioEncoder == null)
		{
			mAudioEncoder = MediaCodec.createEncoderByType(profile.getMime());
		}

		if (mAudioEncoder == null)
			throw new Exception("Could not find the codec " + profile.getMime());

		// The codec must be configured as an encoder and started before submit dequeues any input
		// buffer.
		mAudioEncoder.configure(mAudioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		mAudioEncoder.start();

		mMuxer = new MediaMuxer(file.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
	}

	/**
	 * Nothing to do here: the constructor already started the codec.
	 */
	@Override
	public void start()
	{

	}

	@Override
	public void stop()
	{
		try
		{
			ByteBuffer[] inputBuffers = mAudioEncoder.getInputBuffers();
			// submit end of stream
			int inputBufferIndex = mAudioEncoder.dequeueInputBuffer(-1);
			if (inputBufferIndex >= 0)
			{
				ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
				((Buffer) inputBuffer).clear();
				// 2 bytes per 16-bit sample
				long presentationTimeUs = mAudioBytesReceived * 1000000 / 2 / mSamplingRate;
				// A zero-length buffer carries only the end-of-stream flag, timestamped at the end
				// of the audio; the codec and muxer are closed only if an input buffer was
				// obtained.
				mAudioEncoder.queueInputBuffer(inputBufferIndex, 0, 0,
					presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);

				// Draining with endOfStream true waits for the end-of-stream output, so every
				// encoded frame is written before the muxer is stopped.
				closeEncoderAndMuxer(mAudioEncoder, mAudioBufferInfo, mAudioTrackIndex);
			}
		}
		catch (Throwable t)
		{
			Logger.e("Audio encoder stop exception: " + t.toString());
			Logger.log("AudioEncoder", t);
		}
	}

	private void closeEncoderAndMuxer(MediaCodec encoder,
		MediaCodec.BufferInfo mBufferInfo,
		TrackIndex track)
	{
		drainEncoder(encoder, mBufferInfo, track, true);
		try
		{
			encoder.stop();
			encoder.release();
			closeMuxer();
		}
		catch (Exception e)
		{
			Logger.log("AudioEncoder", e);
		}
	}

	private void closeMuxer()
	{
		// MediaMuxer.stop throws if the muxer never started, for example when no format change
		// arrived, so only a started muxer is stopped; release then closes the output either way.
		if (mMuxerStarted)
			mMuxer.stop();
		mMuxer.release();
		mMuxer = null;
		mMuxerStarted = false;
	}

	@Override
	public void submit(byte[] data, int len)
	{
		// Draining first returns output buffers to the codec, so the blocking input dequeue below
		// can get a free buffer.
		drainEncoder(mAudioEncoder, mAudioBufferInfo, mAudioTrackIndex, false);

		try
		{
			int start_idx = 0;
			ByteBuffer[] mAudioInputBuffers = mAudioEncoder.getInputBuffers();
			// Input larger than one codec buffer is split; for example, 10000 bytes into 4096-byte
			// buffers queues 4096, 4096 and 1808.
			do
			{
				int inputBufferIndex = mAudioEncoder.dequeueInputBuffer(-1);
				if (inputBufferIndex < 0)
				{
					return;
				}
				ByteBuffer inputBuffer = mAudioInputBuffers[inputBufferIndex];
				((Buffer) inputBuffer).clear();
				int capacity = inputBuffer.capacity();
				int to_write = Math.min(len, capacity);
				inputBuffer.put(data, start_idx, to_write);
				// Bytes over two give the sample count, converted to microseconds: 88200 bytes at
				// 44100 Hz gives 1,000,000 us. This assumes one channel of 16-bit samples.
				long presentationTimeUs = mAudioBytesReceived * 1000000 / 2 / mSamplingRate;
				mAudioEncoder.queueInputBuffer(inputBufferIndex, 0, to_write, presentationTimeUs, 0);
				mAudioBytesReceived += to_write;
				len -= to_write;
				start_idx += to_write;
			}
			while (len > 0);
		}
		catch (Throwable t)
		{
			Logger.log("AudioEncoder", t);
		}
	}

	/**
	 * Each dequeue waits up to 100 microseconds. With endOfStream false it returns once nothing is
	 * ready; with true it keeps polling until a buffer flagged end of stream arrives.
	 */
	private void drainEncoder(MediaCodec encoder,
		MediaCodec.BufferInfo mBufferInfo,
		TrackIndex track,
		boolean endOfStream)
	{
		ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
		while (true)
		{
			int encoderStatus = encoder.dequeueOutputBuffer(mBufferInfo, 100);
			if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER)
			{
				// no output available yet
				if (!endOfStream)
				{
					break;      // out of while
				}
			}
			else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
			{
				// not expected for an encoder
				encoderOutputBuffers = encoder.getOutputBuffers();
			}
			else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
			{
				// should happen before receiving buffers, and should only happen once
				if (mMuxerStarted)
				{
					throw new RuntimeException("format changed after muxer start");
				}
				MediaFormat newFormat = encoder.getOutputFormat();

				// now that the output format is known, start the muxer
				track.index = mMuxer.addTrack(newFormat);
				Logger.d("encoder output format changed: " + newFormat + ". Added track index: " + track.index);
				mMuxer.start();
				mMuxerStarted = true;
				Logger.i("All tracks added. Muxer started");
			}
			else if (encoderStatus < 0)
			{
				//let's ignore it
				Logger.w("unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
			}
			else
			{
				ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
				if (encodedData == null)
				{
					throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
				}
				// Codec-config data is not written as a sample; the muxer gets it through the
				// output format added above.
				if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
				{
					mBufferInfo.size = 0;
				}
				if (mBufferInfo.size != 0)
				{
					if (!mMuxerStarted)
					{
						throw new RuntimeException("muxer hasn't started");
					}

					// adjust the ByteBuffer values to match BufferInfo
					((Buffer) encodedData).position(mBufferInfo.offset);
					((Buffer) encodedData).limit(mBufferInfo.offset + mBufferInfo.size);

					mMuxer.writeSampleData(track.index, encodedData, mBufferInfo);
				}

				// Every dequeued buffer goes back to the codec, whether written or not.
				encoder.releaseOutputBuffer(encoderStatus, false);

				if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
				{
					if (!endOfStream)
					{
						Logger.w("reached end of stream unexpectedly");
					}
					break;      // out of while
				}
			}
		}
	}

	class TrackIndex
	{
		int index = 0;
	}
}
