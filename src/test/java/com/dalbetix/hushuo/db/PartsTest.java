/*
 * Tests three helpers directly, without a screen: the DbAdapter message store, LocationService's
 * provider checks and last known location, and MRecorder's output file. Robolectric's
 * LocationManager shadow controls which providers are enabled and what location they last
 * reported. Only the recorder test starts the test host.
 */
package com.dalbetix.hushuo.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.dalbetix.hushuo.LocationService;
import com.dalbetix.hushuo.common.MRecorder;
import com.dalbetix.hushuo.host.Host;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The parts with no screen. */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {
	@Test
	public void dbAdapterKeepsMessages() {
		DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
		// createMessage returns the new row's id; the second message has no text, only an audio
		// URL.
		long first = db.createMessage("2", "1", 100, "你好", null);
		db.createMessage("1", "2", 200, null, "http://x/v.mp3");
		Cursor all = db.getAllNotes();
		assertEquals(2, all.getCount());
		// The last row is the message created last, the one with the audio URL.
		all.moveToLast();
		assertEquals("http://x/v.mp3", all.getString(all.getColumnIndex(DbAdapter.MESSAGE_AUDIO_URL)));
		// The cursor is read without moveToFirst, so getMyMessages must return it already on its
		// first row, which here is the first message created.
		Cursor mine = db.getMyMessages("2");
		assertEquals(first, mine.getLong(mine.getColumnIndex(DbAdapter.KEY_ID)));
		assertEquals("你好", mine.getString(mine.getColumnIndex(DbAdapter.MESSAGE_CONTENT)));
		db.close();
	}

	@Test
	public void locationServiceOpensSettingsOnlyWithoutProviders() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// With GPS and network both off, openGPSSettings opens the security settings screen for a
		// result.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		LocationService service = new LocationService(activity);
		service.openGPSSettings();
		assertEquals(Settings.ACTION_SECURITY_SETTINGS,
				shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		assertFalse(service.getGPSServiceEnabled());

		// One enabled provider is enough for openGPSSettings to start nothing.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		service.openGPSSettings();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(31.2);
		// getLocation returns the GPS provider's last known fix, and the latitude must match
		// exactly (delta 0).
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		assertEquals(31.2, service.getLocation().getLatitude(), 0);
	}

	@Test
	public void mRecorderRecordsToAnAmrFile() throws Exception {
		Host.start();
		MRecorder recorder = new MRecorder();
		// Starting and then stopping at once must still leave an .amr file in the app folder.
		recorder.startRecord();
		recorder.stopRecord();
		File file = new File(recorder.getAudioFilePath());
		assertTrue(file.exists());
		assertTrue(file.getName().endsWith(".amr"));
		assertEquals("/sdcard/hushuo", file.getParent());
	}
}
