/*
 * Records microphone audio as 16-bit mono PCM at 22050 Hz into a temporary file on a background
 * thread, and can later turn such a raw file into a WAV file by adding a 44-byte RIFF header.
 * startRecord opens the AudioRecord and starts the writer thread. stopRecord clears the shared
 * volatile flag, waits for that thread, and then releases the recorder. copyWaveFile depends only
 * on bufferSize.
 */
package com.dalbetix.hushuo.common;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.dalbetix.hushuo.util.EnvironmentShare;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

//录音：16 位单声道 PCM 写入临时文件，再加上 WAV 头
public class Recorder {
	public static final int RECORDER_SAMPLERATE = 22050;
	private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
	private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

	private AudioRecord audioRecord = null;
	private Thread recordingThread = null;
	private volatile boolean isRecording = false;
	private int bufferSize;

	public Recorder() {
		// Takes at least 4096 bytes even when the device minimum is smaller. The same size serves
		// as the AudioRecord buffer, the size of each read and the chunk size of the WAV copy.
		bufferSize = Math.max(4096, AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE,
				RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING));
	}

	// 开始录音
	public void startRecord() {
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, RECORDER_SAMPLERATE,
				RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING, bufferSize);
		audioRecord.startRecording();
		// Set before the thread starts, otherwise the writer loop could see false and exit at
		// once.
		isRecording = true;
		final String tempFile = EnvironmentShare.getTempFilename();
		recordingThread = new Thread(new Runnable() {
			public void run() {
				writeAudioDataToFile(tempFile);
			}
		}, "AudioRecorder Thread");
		recordingThread.start();
	}

	private void writeAudioDataToFile(String filename) {
		byte[] data = new byte[bufferSize];
		try {
			FileOutputStream out = new FileOutputStream(filename);
			// Runs until stopRecord clears the flag. A read of zero or a negative error code
			// writes nothing.
			while (isRecording) {
				int read = audioRecord.read(data, 0, bufferSize);
				if (read > 0)
					out.write(data, 0, read);
			}
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 停止录音，可重复调用
	public void stopRecord() {
		if (audioRecord == null)
			return;
		isRecording = false;
		try {
			// Joining first ensures the writer has finished its last read and closed the file
			// before the recorder is stopped and released.
			recordingThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		audioRecord.stop();
		audioRecord.release();
		audioRecord = null;
		recordingThread = null;
	}

	// 把 PCM 文件写成 WAV 文件，头中的采样率为 sampleRate
	public void copyWaveFile(String inFilename, String outFilename, int sampleRate) {
		try {
			FileInputStream in = new FileInputStream(inFilename);
			FileOutputStream out = new FileOutputStream(outFilename);
			// The PCM file size becomes the data length. One second at 22050 Hz is 44100 bytes, so
			// the RIFF size field is 44136.
			long totalAudioLen = in.getChannel().size();
			writeWaveFileHeader(out, totalAudioLen, sampleRate, 1, 16);
			byte[] data = new byte[bufferSize];
			int read;
			while ((read = in.read(data)) != -1)
				out.write(data, 0, read);
			in.close();
			out.close();
		} catch (IOException e) {
			Log.e("Hushuo", "copyWaveFile", e);
		}
	}

	private void writeWaveFileHeader(FileOutputStream out, long audioLen, int sampleRate,
			int channels, int bits) throws IOException {
		// For 22050 Hz, mono, 16 bits: 22050 * 1 * 16 / 8 = 44100 bytes per second.
		long byteRate = sampleRate * channels * bits / 8;
		byte[] header = new byte[44];
		System.arraycopy("RIFF".getBytes(), 0, header, 0, 4);
		putInt(header, 4, audioLen + 36);
		System.arraycopy("WAVEfmt ".getBytes(), 0, header, 8, 8);
		putInt(header, 16, 16); // fmt 块长度
		header[20] = 1; // PCM
		header[22] = (byte) channels;
		putInt(header, 24, sampleRate);
		putInt(header, 28, byteRate);
		header[32] = (byte) (channels * bits / 8); // block align
		header[34] = (byte) bits;
		System.arraycopy("data".getBytes(), 0, header, 36, 4);
		putInt(header, 40, audioLen);
		out.write(header, 0, 44);
	}

	private static void putInt(byte[] b, int offset, long value) {
		for (int i = 0; i < 4; i++)
			b[offset + i] = (byte) (value >> (8 * i));
	}
}
