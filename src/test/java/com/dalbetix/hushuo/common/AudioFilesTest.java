/*
 * Checks the audio pieces that have no screen: Recorder capturing PCM from a simulated microphone
 * and wrapping it in a WAV header, Encoder's MP3 output and its refusals, and Util's preference
 * defaults and text formats. feedTone installs a Robolectric AudioRecord source that other test
 * classes also call, so their recordings capture a real tone instead of silence. Files are written
 * and read under /sdcard/hushuo after Host.start.
 */
package com.dalbetix.hushuo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalbetix.hushuo.Screens;
import com.dalbetix.hushuo.host.Host;
import com.dalbetix.hushuo.util.EnvironmentShare;
import com.dalbetix.hushuo.util.Util;
import com.dalbetix.lame.Encoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/** Recorder's WAV files, Encoder's MP3 and errors, Util's defaults and formats. */
@RunWith(RobolectricTestRunner.class)
public class AudioFilesTest {
	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	/** Feeds the microphone a 440 Hz tone, as AudioRecord.read would return it. */
	public static void feedTone() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// The sample counter is kept across reads, so the sine wave carries on from one buffer
			// into the next.
			long sample = 0;

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// Fills whole 16-bit samples only: with an odd size the last byte is left alone,
				// and the count returned below is rounded down to match (a size of 9 writes and
				// reports 8 bytes).
				for (int i = 0; i + 1 < size; i += 2, sample++) {
					// A 440 Hz tone at amplitude 8000 of a possible 32767, computed for 22050
					// samples a second; sample 0 gives 0.
					short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 22050));
					// Low byte first: little-endian 16-bit PCM, the same order the WAV checks
					// below read with.
					data[offset + i] = (byte) v;
					data[offset + i + 1] = (byte) (v >> 8);
				}
				try {
					// Paces reads at 44100 bytes a second, that is 22050 two-byte samples, so
					// recording runs in real time; a 4096-byte read sleeps 92 ms.
					Thread.sleep(size * 1000L / 44100);
				} catch (InterruptedException e) {
					// Restores the interrupt flag so the recording thread can still see the
					// interruption.
					Thread.currentThread().interrupt();
				}
				return size - size % 2;
			}
		});
	}

	@Test
	public void recorderWritesPcmThenAWavWithTheGivenRate() throws Exception {
		feedTone();
		Recorder recorder = new Recorder();
		recorder.startRecord();
		File pcm = new File(EnvironmentShare.getTempFilename());
		// Waits until more than 20000 bytes, about 0.45 s at the fed rate, reach the temporary PCM
		// file.
		Host.waitFor(() -> pcm.length() > 20000);
		// Calling stop a second time must not throw.
		recorder.stopRecord();
		recorder.stopRecord();
		// The length after stopping is the data size the WAV header must record.
		long length = pcm.length();
		File wav = new File("/sdcard/hushuo/test.wav");
		// The rate passed here, not the tone's rate, goes into the header.
		recorder.copyWaveFile(pcm.getPath(), wav.getPath(), 11025);
		ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(length + 44, wav.length());
		assertEquals("RIFF", new String(header.array(), 0, 4));
		// The file is the 44-byte PCM WAV header plus the data; the RIFF size counts everything
		// after its first 8 bytes, so it is length + 36.
		assertEquals(length + 36, header.getInt(4));
		assertEquals("WAVEfmt ", new String(header.array(), 8, 8));
		// Offsets 20 and 22 hold format 1 (plain PCM) and one channel.
		assertEquals(1, header.getShort(20));
		assertEquals(1, header.getShort(22));
		assertEquals(11025, header.getInt(24));
		// Byte rate = 11025 samples/s × 1 channel × 2 bytes = 22050; offset 34 holds 16 bits per
		// sample and offset 40 the data size.
		assertEquals(22050, header.getInt(28));
		assertEquals(16, header.getShort(34));
		assertEquals(length, header.getInt(40));
	}

	@Test
	public void encoderMakesA22kHzMp3FromTheWav() throws Exception {
		// Screens.mp3 gives the path of an encoded sample. The scan finds the first MPEG frame
		// sync, 0xFF followed by a byte with its top three bits set, which must occur before the
		// end of the array.
		byte[] out = Files.readAllBytes(new File(Screens.mp3()).toPath());
		int i = 0;
		while (!((out[i] & 0xff) == 0xff && (out[i + 1] & 0xe0) == 0xe0))
			i++;
		// In the second header byte, version bits 10 mean MPEG-2 and layer bits 01 mean Layer III;
		// in the third byte, sample-rate index 0 means 22050 Hz for MPEG-2.
		assertEquals("MPEG-2", 2, (out[i + 1] >> 3) & 3);
		assertEquals("layer III", 1, (out[i + 1] >> 1) & 3);
		assertEquals("22050 Hz", 0, (out[i + 2] >> 2) & 3);
		assertTrue(out.length > 1000);
	}

	@Test
	public void encoderRefusesMissingAndNon16BitFiles() throws Exception {
		Encoder missing = new Encoder(new File("/sdcard/hushuo/none.wav"), new File("/sdcard/hushuo/none.mp3"));
		try {
			// A missing input fails at initialize with FileNotFoundException, and cleanup must
			// still be callable afterwards.
			missing.initialize();
			fail();
		} catch (FileNotFoundException e) {
			missing.cleanup();
		}
		File wav = new File("/sdcard/hushuo/eight.wav");
		// Builds a valid WAV from 100 zero bytes, then overwrites byte 34, the low byte of bits
		// per sample, with 8.
		new Recorder().copyWaveFile(shortPcm(), wav.getPath(), 8000);
		byte[] bytes = Files.readAllBytes(wav.toPath());
		bytes[34] = 8;
		Files.write(wav.toPath(), bytes);
		try {
			new Encoder(wav, new File("/sdcard/hushuo/eight.mp3")).initialize();
			fail();
		} catch (FileNotFoundException e) {
			// FileNotFoundException extends IOException, so it is caught first: the refusal must
			// come from the bit-depth check, not from a failed file lookup.
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage().contains("16-bit"));
		}
	}

	private static String shortPcm() throws IOException {
		File raw = new File("/sdcard/hushuo/short.pcm");
		// 100 zero bytes are 50 silent 16-bit samples.
		Files.write(raw.toPath(), new byte[100]);
		return raw.getPath();
	}

	@Test
	public void utilDefaultsAndFormats() {
		Util util = new Util(RuntimeEnvironment.getApplication());
		// Unset keys give null, the given default, 0 and false.
		assertNull(util.getString("unset"));
		assertEquals("0", util.getString("unset", "0"));
		assertEquals(0, util.getInt("unset"));
		assertEquals(false, util.getBoolean("unset"));
		assertEquals("00:00", Util.formatDuration(0));
		// Seconds become mm:ss, so 65 is 1 minute 5 seconds.
		assertEquals("01:05", Util.formatDuration(65));
		// Takes characters 5 up to 16 of a yyyy-MM-dd HH:mm:ss stamp, which drops the year and the
		// seconds.
		assertEquals("12-12 05:06", Util.getMiddleString("2026-12-12 05:06:07", 5, 16));
	}
}
