package com.dalbetix.hushuo;

import android.app.Activity;
import android.app.Application;
import android.util.Log;
import android.widget.TextView;

import com.baidu.location.LocationChangedListener;
import com.baidu.location.LocationClient;
import com.baidu.location.ReceiveListener;
import com.dalbetix.hushuo.util.Util;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Application object that holds location state and the list of open activities.
 */
public class Hushuo extends Application {
	/*******
	 * Location service state and listeners for location data
	 ******/
	private String latitude;
	private String longitude;
	private Util util;
	private List<Activity> activityList = new LinkedList<Activity>();
	private static Hushuo instance;
	public TextView mTv;
	
	public LocationClient mLocationClient = null;
	public class MyReceiveListenner implements ReceiveListener {

		@Override
		public void onReceive(String strData) {
			// != compares references, so this catches only the literal "" instance and not every
			// empty string.
			if (strData != null && strData != "")
			{
				logMsg(strData);
			}
		}
		
	}
	public class MyLocationChangedListener implements LocationChangedListener {

		@Override
		public void onLocationChanged() {
		}
		
	}
	//Hushuo - onCreate runs whenever the app starts, regardless of which
	//Activity is on top.
	@Override
	public void onCreate()
	{
		mLocationClient = new LocationClient(this);
		// Coordinates are requested as gcj02, so the x and y values saved later are in that
		// system.
		mLocationClient.setCoorType("gcj02");
	}
	/***********
	 * Activity list in order to manage all activities
	 **********/
	public static Hushuo getInstance()
	{
		// Builds a plain object when none is set, which is not the system-created Application, and
		// nothing here assigns instance in onCreate.
		if (instance == null)
		{
			instance = new Hushuo();
		}
		return instance;
	}
	//add activity
	public void addActivity(Activity activity)
	{
		activityList.add(activity);
		Log.i("ActivityCount:", "count:" + activityList.size());
	}
	//exit application
	public void exit()
	{
		for (Activity activity : activityList)
		{
			activity.finish();
		}
		// Kills the process after finishing every registered activity. Activities are never
		// removed from the list.
		System.exit(0);
	}
	
	//Hushuo - Show the location data on the screen that handed on mTv, and save its point as longitude/latitude
	public void logMsg(String str) {
		mData = str;
        Log.i("Hushuo", mData);
        if (mTv != null) {
        	mTv.setText(str);
        }
        if (str != null && str != "") {
        	try {
				// Expects JSON shaped like {"content":{"point":{"x":..,"y":..}}}, where x is saved
				// as longitude and y as latitude. Any other shape is caught and only printed.
				util = new Util(Hushuo.this);
				JSONObject jsonObj;
				JSONTokener jsonParser = new JSONTokener(str);
				jsonObj = (JSONObject) jsonParser.nextValue();
				JSONObject content = jsonObj.getJSONObject("content");
				JSONObject point = content.getJSONObject("point");
				
				longitude = point.getString("x");
				latitude = point.getString("y");
				
				util.saveString("longitude", longitude);
				util.saveString("latitude", latitude);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
    }
	private String mData;
}
