package com.dalbetix.hushuo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.Window;

import com.baidu.location.LocationClient;
import com.dalbetix.hushuo.home.ListenActivityGroup;
import com.dalbetix.hushuo.util.EnvironmentShare;

import java.io.File;

public class SplashScreen extends Activity {
	protected volatile boolean _active = true;
	protected int _splashTime = 2000;
	private LocationClient mLocClient;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);

		/*
		 * Waits on a background thread, making sure the recorder folder
		 * exists, then opens the listen screen.
		 */
		Thread splashTread = new Thread() {
			@Override
			public void run() {
				try {
					int waited = 0;
					// The loop sleeps 100 ms and counts 100 per pass, so with _splashTime 2000 it
					// ends after 20 passes, about 2 s plus the folder checks.
					while (_active && (waited < _splashTime)) {
						mLocClient = ((Hushuo) getApplication()).mLocationClient;
						try {
							String mFilePath = Environment
									.getExternalStorageDirectory()
									.getAbsolutePath()
									+ EnvironmentShare.AUDIO_RECORDER_FOLDER;
							File mFile = new File(mFilePath);
							if (!mFile.exists()) {
								mFile.mkdirs();
							}
							sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// Once a touch clears _active the loop ends at the next check, so the next
						// screen opens early.
						if (_active) {
							waited += 100;
						}
					}
				} finally {
					Intent intent = new Intent();
					intent.setClass(SplashScreen.this,
							ListenActivityGroup.class);
					intent.putExtra("from_flag", "splash_screen");
					startActivity(intent);
					finish();
				}
			}
		};
		splashTread.start();
	}

	/*
	 * Processing touch event
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			/*
			 * Touching the screen ends the splash wait early.
			 */
			_active = false;
		}
		return true;
	}

	public void getLocation() {
		mLocClient = ((Hushuo) getApplication()).mLocationClient;
		mLocClient.addRecerveListener(((Hushuo) getApplication()).new MyReceiveListenner());
		mLocClient.start();
		mLocClient.getLocation();
	}

	@Override
	public void onDestroy() {
		// mLocClient is set by the splash thread or getLocation; if neither ran, it is still null
		// here.
		mLocClient.stop();
		super.onDestroy();
	}

}
