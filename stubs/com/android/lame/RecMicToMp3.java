// Stand-in for com.android.lame.RecMicToMp3, the LAME JNI microphone-to-MP3 recorder (not served):
// it records the microphone with AudioRecord and hands the encoding on to jump3r (de.sciss:jump3r,
// a Java port of LAME). Used by the container's "mp3" service (LUA_MP3Service: the constructor,
// start, stop and isRecording); LUA_AudioPlayerService only declares a field of this type.
package com.android.lame;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class RecMicToMp3 {

	private final String mFilePath;
	private final int mSampleRate;
	private volatile boolean mIsRecording = false;
	private Thread mThread;

	public RecMicToMp3(String filePath, int sampleRate) {
		mFilePath = filePath;
		mSampleRate = sampleRate;
	}

	/**
	 * Starts recording on a thread of its own; the MP3 file is complete once stop() returns.
	 */
	public synchronized void start() {
		if (mIsRecording) {
			return;
		}
		mIsRecording = true;
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				record();
			}
		}, "RecMicToMp3");
		mThread.start();
	}

	private void record() {
		int minSize = AudioRecord.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		AudioRecord audioRecord = null;
		LameEncoder encoder = new LameEncoder(new javax.sound.sampled.AudioFormat(mSampleRate, 16, 1, true, false),
				32, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
		try (OutputStream out = new FileOutputStream(mFilePath)) {
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, 4096) * 2);
			audioRecord.startRecording();
			byte[] pcm = new byte[encoder.getPCMBufferSize()];
			byte[] mp3 = new byte[encoder.getMP3BufferSize()];
			while (mIsRecording) {
				int read = audioRecord.read(pcm, 0, pcm.length);
				if (read <= 0) {
					break;
				}
				int n = encoder.encodeBuffer(pcm, 0, read, mp3);
				if (n > 0) {
					out.write(mp3, 0, n);
				}
			}
			int n = encoder.encodeFinish(mp3);
			if (n > 0) {
				out.write(mp3, 0, n);
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		} finally {
			encoder.close();
			if (audioRecord != null) {
				audioRecord.release();
			}
			mIsRecording = false;
		}
	}

	public void stop() {
		Thread thread;
		synchronized (this) {
			mIsRecording = false;
			thread = mThread;
			mThread = null;
		}
		if (thread != null) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public boolean isRecording() {
		return mIsRecording;
	}
}
