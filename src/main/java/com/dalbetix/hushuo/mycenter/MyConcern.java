/*
 * Lists the users that the stored "account_id" follows, ten per request, and loads the next page
 * when the list is scrolled to its end. A worker thread fetches page `TOTAL_PAGE` into
 * `loadedItems`. The handler then appends those rows on the main thread and allows another load
 * only if the page was non-empty, so an empty page stops further loading. Tapping a row opens
 * `OthersInfo` with that user's id.
 */
package com.dalbetix.hushuo.mycenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbetix.hushuo.Hushuo;
import com.dalbetix.hushuo.HushuoServiceClient;
import com.dalbetix.hushuo.R;
import com.dalbetix.hushuo.StatusesClient;
import com.dalbetix.hushuo.common.UserItemAdapter;
import com.dalbetix.hushuo.listen.OthersInfo;
import com.dalbetix.hushuo.model.User;
import com.dalbetix.hushuo.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyConcern extends Activity {

	private TextView txtLoading;
	private ListView lvList;
	private UserItemAdapter adapter;

	private List<User> listItems = null;
	// The page the load thread read; the handler adds it to listItems on the UI thread.
	private List<User> loadedItems = null;
	private User user;
	private JSONArray usersArray;

	private StatusesClient statusesClient = null;

	/**
	 * The next page number to request. It starts at 1 and advances after every load, whether or
	 * not rows came back.
	 */
	private int TOTAL_PAGE = 1;
	private int PAGE_SIZE = 10;

	private int userId = 0;
	/**
	 * Gate for starting a load. It is false while a load runs and stays false after a load that
	 * returned nothing.
	 */
	private boolean isRefresh = true;

	private Util util;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		Hushuo.getInstance().addActivity(this);

		HushuoServiceClient client = HushuoServiceClient.getInstance(this);

		statusesClient = client.getStatusesClient();

		Initialize();
	}

	private void Initialize() {
		util = new Util(this);
		userId = util.getInt("account_id");

		lvList = (ListView) findViewById(R.id.lv_al_item);
		txtLoading = (TextView) findViewById(R.id.loadtext);

		listItems = new ArrayList<User>();
		adapter = new UserItemAdapter(this, listItems);
		lvList.setAdapter(adapter);
		lvList.setOnItemClickListener(lsn_lv_audioitems);

		lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// With an empty list 0 + 0 == 0, so this holds before any rows exist, and that is
				// how the first page gets requested. Clearing `isRefresh` keeps repeated scroll
				// callbacks from starting parallel loads.
				if (firstVisibleItem + visibleItemCount == totalItemCount && isRefresh == true) {
					txtLoading.setVisibility(View.VISIBLE);
					isRefresh = false;

					new LoadThread().start();
				}
			}
		});
	}

	AdapterView.OnItemClickListener	lsn_lv_audioitems = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			Intent intent = new Intent();
			intent.setClass(MyConcern.this, OthersInfo.class);
			intent.putExtra("otherUserId", listItems.get(position).getUserId());
			Log.i("Hushuo", "otherUserId:" + listItems.get(position).getUserId());
			startActivity(intent);
		}
	};

	private class LoadThread extends Thread {
		@Override
		public void run() {
			super.run();

			getData();
			TOTAL_PAGE++;
			handler.sendEmptyMessage(0);
		}
	}

	Handler	handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Checks `usersArray`, not `loadedItems`. If one entry fails to parse, the users read
			// before it are still added, e.g. a bad fourth entry of ten adds three.
			if (usersArray != null && usersArray.length() > 0) {
				listItems.addAll(loadedItems);
				adapter.notifyDataSetChanged();
				isRefresh = true;
			}
			txtLoading.setVisibility(View.GONE);
		}
	};

	private void getData() {
		try {
			// Both are reset before the request, so a failed request leaves `usersArray` null and
			// the handler adds nothing.
			usersArray = null;
			loadedItems = new ArrayList<User>();
			usersArray = statusesClient.friends(userId, TOTAL_PAGE, PAGE_SIZE);
			if (usersArray != null) {
				for (int i = 0; i < usersArray.length(); i++) {
					user = new User();
					JSONObject publisher = null;
					publisher = usersArray.getJSONObject(i);

					// "status" is optional; a user with no status keeps the last-status name
					// unset.
					if (publisher.has("status")) {
						JSONObject lastStatus;
						lastStatus = publisher.getJSONObject("status");
						user.setLastHushuoName(lastStatus.getString("text"));
					}

					// A missing "id", "screen_name" or "profile_image_url" throws and ends the
					// loop, dropping this user and all later ones.
					user.setUserId(publisher.getInt("id"));
					user.setUserName(publisher.getString("screen_name"));
					user.setHeadimage(publisher.getString("profile_image_url"));

					// 保存用户信息
					user.setUserInfo(publisher.toString());
					// Collected on the worker thread; the handler adds it to listItems.
					loadedItems.add(user);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
