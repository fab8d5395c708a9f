/*
 * Screen that starts, stops and queries a Baidu location client owned by the Hushuo application
 * object. onCreate takes the shared client, hands this screen's TextView to the application, and
 * registers a location-changed listener. The start button toggles the client between running and
 * stopped. The location button asks the client for a fix. onDestroy stops the client.
 */
package com.dalbetix.hushuo.location;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.dalbetix.hushuo.Hushuo;
import com.dalbetix.hushuo.R;
import com.dalbetix.hushuo.util.Util;

public class boot extends Activity {
	private TextView mTv = null;
	private Button mStartBtn;
	private Button mLocBtn;
	Util util;
	private LocationClient mLocClient;
	/**
	 * True after the start button has started the client; it picks the branch in the toggle and
	 * the button's label.
	 */
	private boolean mIsStart;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		Hushuo.getInstance().addActivity(this);
		mTv = (TextView) findViewById(R.id.textview);
		mIsStart = false;
		mLocClient = ((Hushuo)getApplication()).mLocationClient;
		((Hushuo)getApplication()).mTv = mTv;
		util = new Util(boot.this);

		mStartBtn = (Button) findViewById(R.id.StartBtn);
		mLocBtn = (Button) findViewById(R.id.locBtn);
		mLocClient.addLocationChangedlistener(((Hushuo)getApplication()).new MyLocationChangedListener());
		mStartBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Each start click registers a new receive listener instance before starting the
				// client.
				if (!mIsStart) {
					mLocClient.addRecerveListener(((Hushuo)getApplication()).new MyReceiveListenner());
					mLocClient.start();
					mStartBtn.setText("停止");
					mIsStart = true;
				} else {
					mLocClient.stop();
					mIsStart = false;
					mStartBtn.setText("开始");
				}
			}

		});

		mLocBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mLocClient.getLocation();
			}
		});

	}


	

	/**
	 * Does in one call what the two buttons do in sequence: it reads the client from the
	 * application again, registers a receive listener, starts the client and requests a fix.
	 */
	public void getLocation()
	{
		
		mLocClient = ((Hushuo)getApplication()).mLocationClient;
		mLocClient.addRecerveListener(((Hushuo)getApplication()).new MyReceiveListenner());
		mLocClient.start();
		mLocClient.getLocation();
	}


	@Override
	public void onDestroy() {
		// Stops the shared client whenever the screen is destroyed, whether or not mIsStart is
		// true.
		mLocClient.stop();
		super.onDestroy();
	}

}
