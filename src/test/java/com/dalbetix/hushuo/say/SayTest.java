/*
 * Covers the recording, playback and publish screens. Recording writes raw PCM to
 * /sdcard/hushuo/temp.pcm. PlayActivity builds /sdcard/hushuo/temp.wav from it at a sample rate
 * set by its sliders and sizes its seek bar from the byte count. Publish uploads the audio with
 * the text, tags and saved position. Each test starts with Host running and the client logged out,
 * and checks the next started activity, the WAV header or the status the server stored.
 */
package com.dalbetix.hushuo.say;

import static com.dalbetix.hushuo.Screens.click;
import static com.dalbetix.hushuo.Screens.login;
import static com.dalbetix.hushuo.Screens.startedClass;
import static com.dalbetix.hushuo.Screens.type;
import static com.dalbetix.hushuo.Screens.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalbetix.hushuo.HushuoServiceClient;
import com.dalbetix.hushuo.R;
import com.dalbetix.hushuo.Screens;
import com.dalbetix.hushuo.common.AudioFilesTest;
import com.dalbetix.hushuo.home.ListenActivityGroup;
import com.dalbetix.hushuo.host.Host;
import com.dalbetix.hushuo.host.HushuoServer;
import com.dalbetix.hushuo.util.Util;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Record, play back with the sliders, publish. */
@RunWith(RobolectricTestRunner.class)
public class SayTest {
	@Before
	public void setUp() throws Exception {
		Host.start();
		HushuoServiceClient.getInstance(RuntimeEnvironment.getApplication()).logout();
	}

	@Test
	public void recordingCountsDownAndStopOpensPlayback() throws Exception {
		// Runs before the activity is built, ahead of recording.
		AudioFilesTest.feedTone();
		ActivityController<RecordingActivity> controller = Robolectric.buildActivity(RecordingActivity.class).setup();
		RecordingActivity recording = controller.get();
		TextView time = recording.findViewById(R.id.txt_recording_recordtime);
		// The countdown starts at 00:59; idling the looper two seconds must bring it to 00:57.
		assertEquals("00:59", time.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("00:57", time.getText().toString());
		File pcm = new File("/sdcard/hushuo/temp.pcm");
		// Waits for more than 44100 bytes of PCM before stopping, so there is audio to play back.
		Host.waitFor(() -> pcm.length() > 44100);
		click(recording, R.id.btn_recording_stoprecord);
		assertEquals(PlayActivity.class.getName(), startedClass());
		click(recording, R.id.btn_recording_rerecord);
		assertEquals(RecordingActivity.class.getName(), startedClass());
		click(recording, R.id.btn_recording_cancel);
		assertEquals(ListenActivityGroup.class.getName(), startedClass());
		controller.pause();
	}

	@Test
	public void playbackRateIsTheSlidersMeanTimes2205() throws Exception {
		File pcm = new File("/sdcard/hushuo/temp.pcm");
		RandomAccessFile raw = new RandomAccessFile(pcm, "rw");
		// 44100 bytes of raw PCM; the seek bar lengths below are derived from this count.
		raw.setLength(44100);
		raw.close();
		PlayActivity play = Robolectric.buildActivity(PlayActivity.class).setup().get();
		((SeekBar) play.findViewById(R.id.sb_play_scale)).setProgress(20);
		((SeekBar) play.findViewById(R.id.sb_play_halftone)).setProgress(14);
		// A scale slider at 20 shows 10, half its progress.
		assertEquals("10", ((TextView) play.findViewById(R.id.txt_scale_num)).getText().toString());
		click(play, R.id.btn_play_play);
		RandomAccessFile wav = new RandomAccessFile("/sdcard/hushuo/temp.wav", "r");
		// Offset 24 of a WAV header holds the sample rate as a little-endian int, hence
		// reverseBytes; with these sliders it must be 14*2205 = 30870 Hz.
		wav.seek(24);
		assertEquals(14 * 2205, Integer.reverseBytes(wav.readInt()));
		wav.close();
		// The seek bar max is the play time in ms: 44100 bytes at 30870 Hz and two bytes per
		// sample gives 44100000/61740 = 714 after integer division.
		assertEquals(44100 * 1000 / (14 * 2205 * 2), ((SeekBar) play.findViewById(R.id.sb_play_seekbar)).getMax());
		click(play, R.id.btn_play_play);
		for (int id : new int[] { R.id.sb_play_scale, R.id.sb_play_halftone, R.id.sb_play_minitrim })
			((SeekBar) play.findViewById(id)).setProgress(0);
		click(play, R.id.btn_play_play);
		// With every slider at 0 the rate drops to 2*2205 = 4410 Hz, so the same bytes give
		// 44100000/8820 = 5000 ms.
		assertEquals(44100 * 1000 / (2 * 2205 * 2), ((SeekBar) play.findViewById(R.id.sb_play_seekbar)).getMax());
		click(play, R.id.btn_play_play);
		click(play, R.id.btn_play_publish);
		assertEquals(Publish.class.getName(), startedClass());
		click(play, R.id.btn_play_rerecord);
		assertEquals(RecordingActivity.class.getName(), startedClass());
	}

	@Test
	public void publishNeedsTextAndTagsThenSendsTheMp3() throws Exception {
		String name = Screens.name("say");
		login(name);
		Util util = new Util(RuntimeEnvironment.getApplication());
		// The locate flag and a saved position make Publish attach lng 120.5 and lat 30.25 to the
		// status.
		util.saveBoolean("is_locate", true);
		util.saveString("longitude", "120.5");
		util.saveString("latitude", "30.25");
		// Copies tone.wav from beside Screens.mp3() over temp.wav, the file Publish uploads from.
		java.nio.file.Files.copy(new File(Screens.mp3()).toPath().resolveSibling("tone.wav"),
				new File("/sdcard/hushuo/temp.wav").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		Publish publish = Robolectric.buildActivity(Publish.class).setup().get();
		type(publish, R.id.edt_p_des_content, "我说的话");
		click(publish, R.id.btn_p_publish);
		// Text alone is refused; a tag is also required.
		waitForToast("音频描述或标签不能为空");
		GridView labels = publish.findViewById(R.id.gv_p_hotlabels);
		// Hot label 1 fills the tag field with a leading space, and the server stores the tag
		// string exactly as entered.
		labels.performItemClick(null, 1, 1);
		assertEquals(" 搞笑", ((EditText) publish.findViewById(R.id.edt_p_labelcontent)).getText().toString());
		click(publish, R.id.btn_p_publish);
		assertEquals(ListenActivityGroup.class.getName(), startedClass());
		HushuoServer.Status status = Host.server.statuses.get(Host.server.statuses.size() - 1);
		assertEquals("我说的话", status.text);
		assertEquals(" 搞笑", status.tags);
		// The stored duration for this tone file is 1.
		assertEquals(1, status.duration);
		assertEquals(120.5, status.lng, 0);
		assertEquals(30.25, status.lat, 0);
		// The uploaded voice must be named temp.mp3 and owned by the logged-in user.
		assertTrue(status.voice.endsWith("temp.mp3"));
		assertEquals(Host.server.user(name).id, status.userId);
	}
}
