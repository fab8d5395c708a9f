/*
 * Host stand-in: does the phone's part for runs and tests under Robolectric. It makes /sdcard,
 * starts the server stand-in once and points the app at it, measures what MediaPlayer plays, idles the main looper while the
 * app's own threads work, and reads or draws what a screen shows.
 */
package com.dalbetix.hushuo.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class Host {
	public static HushuoServer server;

	public static synchronized HushuoServer start() throws IOException {
		new File("/sdcard/hushuo").mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationOf(source), 0));
		if (server == null) {
			server = new HushuoServer();
			System.setProperty("hushuo.server", server.start());
		}
		return server;
	}

	/** Measures the played file or download: a WAV from its header, an MP3 by walking its frames. */
	static int durationOf(DataSource source) {
		try {
			Field field = DataSource.class.getDeclaredField("dataSource");
			field.setAccessible(true);
			String path = (String) field.get(source);
			InputStream in = path.startsWith("http") ? new URL(path).openStream() : new FileInputStream(path);
			byte[] b = in.readAllBytes();
			in.close();
			ByteBuffer le = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
			if (b.length >= 44 && new String(b, 0, 4, "US-ASCII").equals("RIFF"))
				return (int) (le.getInt(40) * 1000L / le.getInt(28));
			return mp3Duration(b);
		} catch (Exception e) {
			throw new IllegalStateException("can't measure " + source, e);
		}
	}

	private static final int[][] BITRATES = { { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 },
			{ 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 } };
	private static final int[][] RATES = { { 11025, 12000, 8000 }, {}, { 22050, 24000, 16000 },
			{ 44100, 48000, 32000 } };

	private static int mp3Duration(byte[] b) {
		int i = 0;
		if (b.length > 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3')
			i = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f));
		double seconds = 0;
		while (i + 4 <= b.length && (b[i] & 0xff) == 0xff && (b[i + 1] & 0xe0) == 0xe0) {
			int version = (b[i + 1] >> 3) & 3, mpeg1 = version == 3 ? 1 : 0;
			int bitrate = BITRATES[mpeg1][(b[i + 2] >> 4) & 15] * 1000, rate = RATES[version][(b[i + 2] >> 2) & 3];
			if (bitrate == 0)
				break;
			i += (mpeg1 == 1 ? 144 : 72) * bitrate / rate + ((b[i + 2] >> 1) & 1);
			seconds += (mpeg1 == 1 ? 1152.0 : 576.0) / rate;
		}
		if (seconds == 0)
			throw new IllegalArgumentException("not a WAV or MP3 file");
		return (int) (seconds * 1000);
	}

	/** Idles the main looper until the condition holds; fails after 20 s. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The next activity the app started, waiting for it while the app's threads run. */
	public static Intent nextStarted() {
		Application app = RuntimeEnvironment.getApplication();
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Every text the view tree shows, in order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}

	/** Draws the activity's window into a PNG file. */
	public static void screenshot(Activity activity, File file) throws IOException {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
