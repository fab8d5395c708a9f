/*
 * The start: does the phone's part. It starts the server stand-in on 127.0.0.1, launches
 * SplashScreen as the phone would, follows its intent into the home screen, prints the texts the
 * screen shows and writes a screenshot to target/home.png. Run: mvn -q test -Dtest=HushuoLauncher
 */
package com.dalbetix.hushuo.host;

import android.content.Intent;

import com.dalbetix.hushuo.SplashScreen;
import com.dalbetix.hushuo.home.ListenActivityGroup;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HushuoLauncher {
	@Test
	public void launch() throws Exception {
		System.out.println("server stand-in at " + Host.start().start());
		Robolectric.buildActivity(SplashScreen.class).setup();
		Intent next = Host.nextStarted();
		ListenActivityGroup home = Robolectric.buildActivity(ListenActivityGroup.class, next).setup().get();
		Host.waitFor(() -> true);
		System.out.println("screen: " + home.getClass().getSimpleName());
		for (String text : Host.texts(home.getWindow().getDecorView()))
			System.out.println("  " + text);
		File png = new File("target/home.png");
		Host.screenshot(home, png);
		System.out.println("screenshot: " + png.getAbsolutePath());
	}
}
