package com.dalbetix.hushuo;

import android.app.Activity;
import android.app.ActivityGroup;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dalbetix.hushuo.common.Recorder;

import com.dalbetix.hushuo.host.Host;
import com.dalbetix.hushuo.host.HushuoServer;
import com.dalbetix.hushuo.util.Util;
import com.dalbetix.lame.Encoder;
import com.dalbetix.net.AccessToken;
import com.dalbetix.net.Weibo;

import java.io.File;
import java.nio.file.Files;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** What the screen tests share: a logged-in user as the app keeps one, typing, toasts. */
public class Screens {
	/** A user name no other test has taken. */
	public static String name(String prefix) {
		// Keeps the last six digits of nanoTime. Example: "user" plus 482913 gives user482913.
		return prefix + System.nanoTime() % 1000000;
	}

	/** Registers a user through the client and saves the login as Register does; answers its id. */
	public static int login(String name) throws Exception {
		Host.start();
		HushuoServiceClient client = HushuoServiceClient.getInstance(RuntimeEnvironment.getApplication());
		int id = ClientTest.register(client, name);
		Util util = new Util(RuntimeEnvironment.getApplication());
		util.saveInt("account_id", id);
		util.saveString("account_name", name);
		util.saveString("login_account", name);
		util.saveString("login_password", "secret1");
		return id;
	}

	/** Logs the app in as a user made before, as Login saves it. */
	public static void as(String name) {
		// Sets the token directly without a request, so the user must already exist on the server.
		Weibo.getInstance().setAccessToken(new AccessToken(name, "secret1"));
		Util util = new Util(RuntimeEnvironment.getApplication());
		util.saveInt("account_id", Host.server.user(name).id);
		util.saveString("account_name", name);
		util.saveString("login_account", name);
	}

	/** A one-second MP3 tone, made the way the app makes its voices. */
	public static String mp3() throws Exception {
		File mp3 = new File("/sdcard/hushuo/tone.mp3");
		// Made once and reused by later calls.
		if (!mp3.exists()) {
			// 44100 bytes hold 22050 16-bit samples, which is one second at 22050 Hz.
			byte[] pcm = new byte[44100];
			for (int i = 0; i < pcm.length / 2; i++) {
				// A 440 Hz sine at amplitude 8000, well inside the 16-bit range.
				short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 22050));
				// Low byte first, the little-endian order WAV data uses.
				pcm[2 * i] = (byte) v;
				pcm[2 * i + 1] = (byte) (v >> 8);
			}
			File raw = new File("/sdcard/hushuo/tone.pcm"), wav = new File("/sdcard/hushuo/tone.wav");
			Files.write(raw.toPath(), pcm);
			new Recorder().copyWaveFile(raw.getPath(), wav.getPath(), 22050);
			Encoder encoder = new Encoder(wav, mp3);
			encoder.initialize();
			encoder.encode();
			encoder.cleanup();
		}
		return mp3.getPath();
	}

	/** Publishes a status as the logged-in user; answers its id. */
	public static int publish(String text, String tags, Double lng, Double lat) throws Exception {
		return HushuoServiceClient.getInstance(RuntimeEnvironment.getApplication()).getStatusesClient()
				.update(text, tags, lng, lat, mp3(), 1).getInt("id");
	}

	/** Shows the last rows, as a user scrolling down does, so the list loads its next page. */
	public static void scrollToEnd(ListView list) {
		list.setSelection(list.getCount() - 1);
		// A fixed 320 by 400 layout pass applies the selection without a real window.
		list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 320, 400);
	}

	/** Waits until the list holds that many rows besides its headers. */
	public static void waitForRows(ListView list, int rows) {
		// Header rows are not counted.
		Host.waitFor(() -> list.getCount() - list.getHeaderViewsCount() == rows);
	}

	public static HushuoServer.User user(String name) {
		return Host.server.user(name);
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	public static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/** Waits for the toast the app's thread ends with. */
	public static void waitForToast(String text) {
		Host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	public static String startedClass() {
		return Host.nextStarted().getComponent().getClassName();
	}

	public static Activity current(ActivityGroup group) {
		return group.getLocalActivityManager().getCurrentActivity();
	}
}
