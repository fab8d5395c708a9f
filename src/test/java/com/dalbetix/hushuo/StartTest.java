/*
 * Drives the launch screen and the tabbed home screen under Robolectric against the local test
 * host. Before each test the host is started and the shared service client is logged out, so every
 * screen here opens with no user session. The splash test checks where launch leads and that the
 * storage folder gets created. The home tests check which embedded screen the group shows after
 * tab clicks, a refresh, or a "homepage" extra.
 */
package com.dalbetix.hushuo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static com.dalbetix.hushuo.Screens.current;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.dalbetix.hushuo.home.AudioCategories;
import com.dalbetix.hushuo.home.ConcernAudio;
import com.dalbetix.hushuo.home.ListenActivityGroup;
import com.dalbetix.hushuo.host.Host;
import com.dalbetix.hushuo.mycenter.MyInfo;
import com.dalbetix.hushuo.say.RecordingActivity;
import com.dalbetix.hushuo.square.HushuoSquareGroup;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launch and the home screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void setUp() throws Exception {
		Host.start();
		HushuoServiceClient.getInstance(RuntimeEnvironment.getApplication()).logout();
	}

	@Test
	public void splashMakesTheFolderAndOpensHome() {
		// File.delete removes a directory only when it is empty, so the folder is cleared only if
		// nothing was left in it; the isDirectory check below then shows the splash created it.
		new File("/sdcard/hushuo").delete();
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// The splash hands off to the home group, and the from_flag extra tells the home screen it
		// was opened from the splash.
		Intent next = Host.nextStarted();
		assertEquals(ListenActivityGroup.class.getName(), next.getComponent().getClassName());
		assertEquals("splash_screen", next.getStringExtra("from_flag"));
		assertTrue(new File("/sdcard/hushuo").isDirectory());
		// Waits instead of asserting at once, so the splash may finish a little after the
		// hand-off.
		Host.waitFor(splash::isFinishing);
	}

	@Test
	public void homeTabsSwitchTheEmbeddedScreen() {
		ListenActivityGroup home = Robolectric.buildActivity(ListenActivityGroup.class).setup().get();
		TextView title = home.findViewById(R.id.l_title);
		// With no extra, the group embeds the first tab's screen.
		assertTrue(current(home) instanceof ConcernAudio);
		GridView bar = home.findViewById(R.id.gv_l_bottombar);
		Class<?>[] tabs = { ConcernAudio.class, HushuoSquareGroup.class, AudioCategories.class, MyInfo.class };
		int[] titles = { R.string.concernaudio, R.string.hushuo_square, R.string.allcategories, R.string.mycenter };
		// Walks the tabs from the last (index 3) down to 0, so every click is a real switch from
		// another tab, including the click on tab 0, which is already shown at start; the clicked
		// index serves as both position and id.
		for (int i = tabs.length - 1; i >= 0; i--) {
			bar.performItemClick(null, i, i);
			assertEquals(tabs[i], current(home).getClass());
			assertEquals(home.getString(titles[i]), title.getText().toString());
		}
		// Refresh must rebuild the embedded screen: afterwards a new ConcernAudio instance is
		// shown, not the one shown before the click, even though tab 0 was already current.
		Activity shown = current(home);
		home.findViewById(R.id.btn_l_refresh).performClick();
		assertNotSame(shown, current(home));
		assertEquals(ConcernAudio.class, current(home).getClass());

		// Record opens RecordingActivity as a separate activity rather than as an embedded tab.
		home.findViewById(R.id.btn_l_record).performClick();
		assertEquals(RecordingActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void homepageExtraPicksTheTab() {
		// Index 2 is the third entry of the tab order checked above, AudioCategories.
		Intent intent = new Intent().putExtra("homepage", 2);
		ListenActivityGroup home = Robolectric.buildActivity(ListenActivityGroup.class, intent).setup().get();
		assertTrue(current(home) instanceof AudioCategories);
	}
}
