/*
 * Converts a 16-bit PCM WAV file to MP3 with jump3r's LameEncoder. Calls must come in order:
 * initialize opens the input and reads chunks until the data chunk, leaving the stream on the
 * first sample; encode then reads exactly that chunk's length and writes the MP3; cleanup closes
 * both streams. setPreset must come before encode.
 */
package com.dalbetix.lame;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;

/**
 * Encodes a 16-bit PCM WAV file to MP3; the encoding itself is done by jump3r, a Java port of LAME.
 */
public class Encoder {
	public static final int LAME_PRESET_DEFAULT = 0;
	public static final int LAME_PRESET_MEDIUM = 1;
	public static final int LAME_PRESET_STANDARD = 2;
	public static final int LAME_PRESET_EXTREME = 3;
	/**
	 * Indexed by the preset constants. Default and medium share the middle quality, and every
	 * preset but default passes true as the last LameEncoder argument.
	 */
	private static final int[] QUALITY = { LameEncoder.QUALITY_MIDDLE, LameEncoder.QUALITY_MIDDLE,
			LameEncoder.QUALITY_HIGH, LameEncoder.QUALITY_HIGHEST };

	private File inFile, outFile;
	private DataInputStream in;
	private OutputStream out;
	private AudioFormat format;
	private long dataLength;
	private int preset = LAME_PRESET_DEFAULT;

	public Encoder(File inFile, File outFile) {
		this.inFile = inFile;
		this.outFile = outFile;
	}

	/**
	 * Opens the WAV file and reads its header up to the data chunk.
	 */
	public void initialize() throws IOException {
		in = new DataInputStream(new BufferedInputStream(new FileInputStream(inFile)));
		String riff = readTag();
		readIntLE();
		if (!"RIFF".equals(riff) || !"WAVE".equals(readTag()))
			throw new IOException("not a WAV file");
		while (true) {
			String tag = readTag();
			// Chunk sizes are unsigned 32-bit, so the mask keeps a size above 2^31 positive.
			long length = readIntLE() & 0xffffffffL;
			if ("fmt ".equals(tag)) {
				// The fmt body holds the format tag, channels and sample rate, then a skipped
				// 4-byte byte rate and 2-byte block align, then bits per sample: 16 bytes in all,
				// after which any extension is skipped.
				int audioFormat = readShortLE(), channels = readShortLE(), sampleRate = readIntLE();
				in.skipBytes(6);
				int bits = readShortLE();
				in.skipBytes((int) length - 16);
				if (audioFormat != 1 || bits != 16)
					throw new IOException("not 16-bit PCM");
				format = new AudioFormat(sampleRate, 16, channels, true, false);
			} else if ("data".equals(tag)) {
				if (format == null)
					throw new IOException("no fmt chunk");
				dataLength = length;
				return;
			} else {
				in.skipBytes((int) length);
			}
		}
	}

	public void setPreset(int preset) {
		this.preset = preset;
	}

	public void encode() throws IOException {
		LameEncoder lame = new LameEncoder(format, LameEncoder.BITRATE_AUTO,
				LameEncoder.CHANNEL_MODE_AUTO, QUALITY[preset], preset != LAME_PRESET_DEFAULT);
		out = new FileOutputStream(outFile);
		byte[] pcm = new byte[lame.getPCMBufferSize()];
		byte[] mp3 = new byte[lame.getMP3BufferSize()];
		long left = dataLength;
		int read;
		// Stops at the data chunk length so trailing chunks are never encoded; each read is capped
		// by what is left.
		while (left > 0 && (read = in.read(pcm, 0, (int) Math.min(pcm.length, left))) > 0) {
			left -= read;
			// An odd last byte is dropped so that only whole 16-bit samples are encoded: 4097
			// bytes read encode 4096.
			out.write(mp3, 0, lame.encodeBuffer(pcm, 0, read - read % 2, mp3));
		}
		out.write(mp3, 0, lame.encodeFinish(mp3));
		lame.close();
	}

	public void cleanup() {
		try {
			if (in != null)
				in.close();
			if (out != null)
				out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private String readTag() throws IOException {
		byte[] tag = new byte[4];
		in.readFully(tag);
		return new String(tag, "US-ASCII");
	}

	private int readIntLE() throws IOException {
		return Integer.reverseBytes(in.readInt());
	}

	private int readShortLE() throws IOException {
		return Short.reverseBytes(in.readShort()) & 0xffff;
	}
}
