/*
 * Shows the users that a given user follows, fetched page by page from the service's friends call.
 * Scrolling to the last row starts a LoadThread, which runs getData off the UI thread into
 * loadedItems and then posts to handler. The handler appends that page to listItems on the UI
 * thread and reopens loading. The UI thread and the load thread share isRefresh, TOTAL_PAGE,
 * usersArray and loadedItems, and isRefresh allows only one load at a time.
 */
package com.dalbetix.hushuo.listen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.dalbetix.hushuo.model.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HisConcern extends Activity{
	private UserItemAdapter adapter;
	private List<User> listItems = null;
	// The page the load thread read; the handler adds it to listItems on the UI thread.
	private List<User> loadedItems = null;
	private ListView lvList;
	private User user;
	private TextView txtLoading;
	private int userId;
	private JSONArray usersArray;
	StatusesClient statusesClient = null;
	
	/**
	 * Next page to request, starting at 1 and advanced after every load attempt.
	 */
	private int TOTAL_PAGE = 1;
	private int PAGE_SIZE = 10; 
	/**
	 * True while no load is running and more pages may follow.
	 */
	private boolean isRefresh = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);
		Hushuo.getInstance().addActivity(this);
		HushuoServiceClient hc = HushuoServiceClient.getInstance(this);
		statusesClient = hc.getStatusesClient();

		userId  = getIntent().getIntExtra("userId", 0);
		Initialize();
	}
	// 初始化函数，参照hisaudio
	private void Initialize() {
		lvList = (ListView) findViewById(R.id.lv_al_item);
		txtLoading = (TextView) findViewById(R.id.loadtext);

		listItems = new ArrayList<User>();
		adapter = new UserItemAdapter(this, listItems);


		lvList.setAdapter(adapter);
		lvList.setOnItemClickListener(lsn_lv_audioitems);
		lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// All rows down to the last are visible; with an empty list 0 + 0 == 0, so the
				// first callback loads page 1.
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					if (isRefresh)
					{
						txtLoading.setVisibility(View.VISIBLE);
						// Cleared before starting the thread so further scroll callbacks don't
						// start a second load.
						isRefresh = false;
						new LoadThread().start();
					}
				}
			}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});	
	}
	//获取数据函数，参照hisaudio
	private void getData() {
		try {
			 usersArray = null;
			 loadedItems = new ArrayList<User>();
				try {
					// Any failure here leaves usersArray null, which handler treats as no more
					// data.
					usersArray = statusesClient.friends(userId, TOTAL_PAGE, PAGE_SIZE);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (usersArray != null){
					// A JSONException on any entry ends the loop through the outer catch; users
					// read before it stay in loadedItems and are still shown.
					for (int i = 0; i < usersArray.length(); ++i) {
						user = new User();
						JSONObject publisher = usersArray.getJSONObject(i);
						// A user's latest status is optional; without one, the last-post text is
						// left unset.
						if (publisher.has("status")){
							JSONObject  status = publisher.getJSONObject("status");
							user.setLastHushuoName(status.getString("text"));
						}
						user.setUserId(publisher.getInt("id"));
						user.setUserName(publisher.getString("screen_name"));
						user.setHeadimage(publisher.getString("profile_image_url"));
						user.setUserInfo(publisher.toString());
						loadedItems.add(user);
					}
				}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * listView 单击事件，点击后，到其他用户的id
	 */
	AdapterView.OnItemClickListener lsn_lv_audioitems = new AdapterView.OnItemClickListener() {
		//当某一item被单击
		public void onItemClick(AdapterView<?> arg0,//The AdapterView where the click happened
				View arg1,//The view within the AdapterView that was clicked 
				int position,//The position of the view in the adapter
				long arg3//The row id of the item that was clicked
				)
		{
			// position indexes listItems directly, since the adapter shows that same list.
			User users = listItems.get(position);
			Intent intent=new Intent();
			intent.setClass(HisConcern.this, OthersInfo.class);
			intent.putExtra("otherUserId",users.getUserId());
			startActivity(intent);
		} 
	};

	
	/**
	 * 线程
	 */
	private class LoadThread extends Thread {
		@Override
		public void run() {
			super.run();
			getData();
			// Advanced whether or not the request succeeded.
			TOTAL_PAGE = TOTAL_PAGE + 1;
			handler.sendEmptyMessage(0);
		}
	}

	/**
	 * 回调函数，更新数据
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// On a null or empty page isRefresh stays false, so scrolling never starts another
			// load.
			if (usersArray != null && usersArray.length() > 0) {
				listItems.addAll(loadedItems);
				adapter.notifyDataSetChanged();
				isRefresh = true;
			}
			txtLoading.setVisibility(View.GONE);
		}
	};
}
