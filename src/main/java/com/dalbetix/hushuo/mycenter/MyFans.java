/*
 * Shows the users returned by StatusesClient.followers as a list that loads ten users per page as
 * the list is scrolled to its end. The scroll listener starts a LoadThread. That thread fetches
 * one page, parses it into loadedItems and posts an empty message. The handler then appends that
 * page to listItems on the UI thread and refreshes the adapter. isRefresh lets only one fetch run
 * at a time, TOTAL_PAGE holds the next page number, and tapping a row opens OthersInfo for that
 * user's id.
 */
package com.dalbetix.hushuo.mycenter;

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
import com.dalbetix.hushuo.listen.OthersInfo;
import com.dalbetix.hushuo.model.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFans extends Activity 
{
	private ListView lvList;
	private TextView txtLoading;
	private UserItemAdapter adapter;
	private List<User> listItems = null;
	// The page the load thread read; the handler adds it to listItems on the UI thread.
	private List<User> loadedItems = null;
	private User user;
	private JSONArray usersArray = null;
	
	/**
	 * Next page to request, starting at 1; LoadThread bumps it after every fetch, whether or not
	 * the fetch succeeded.
	 */
	private int TOTAL_PAGE = 1;
	private int PAGE_SIZE = 10;
	/**
	 * True while a new page may be requested. The scroll listener clears it before starting a
	 * load, and the handler sets it back only when the page held at least one user, so an empty or
	 * failed page ends paging.
	 */
	private boolean isRefresh = true;
	
	private StatusesClient statusesClient = null;
	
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
		lvList = (ListView)findViewById(R.id.lv_al_item);
		txtLoading = (TextView)findViewById(R.id.loadtext);
		
		listItems = new ArrayList<User>();
		adapter = new UserItemAdapter(this, listItems);
		lvList.setAdapter(adapter);
		lvList.setOnItemClickListener(lsn_lv_audioitems);
		lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
				
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) { }
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
					
				// True when the last row is on screen. With an empty list 0 + 0 == 0 holds, so the
				// first page is requested as soon as the list reports a scroll. Clearing isRefresh
				// before starting the thread stops repeated onScroll calls from starting a second
				// load.
				if((firstVisibleItem + visibleItemCount == totalItemCount) && isRefresh) {
					txtLoading.setVisibility(View.VISIBLE);
					isRefresh = false;
					new LoadThread().start();
				}
			}
		});
	}
    
    AdapterView.OnItemClickListener lsn_lv_audioitems = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent();
			intent.setClass(MyFans.this, OthersInfo.class);
			// position indexes listItems directly, because the adapter was built on that same
			// list.
			intent.putExtra("otherUserId", listItems.get(position).getUserId());
			startActivity(intent);
		}
	};
    
    /**
     * Created on the UI thread, so handleMessage runs there, which is where listItems may change
     * while the adapter reads it.
     */
    Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// usersArray is null when the request threw or returned nothing, and empty when the
			// page had no users; in both cases isRefresh stays false.
			if(usersArray != null && usersArray.length() > 0) {
				listItems.addAll(loadedItems);
				adapter.notifyDataSetChanged();
				isRefresh = true;
			}
			txtLoading.setVisibility(View.GONE);
		}	
	};
	
	private class LoadThread extends Thread {
		
		@Override
		public void run() {
			super.run();
			getData();
			// Advanced before the message is sent, so the next load started after the handler
			// re-enables paging asks for the following page.
			TOTAL_PAGE++;
			handler.sendEmptyMessage(0);
		}
	}
	
    /**
     * Runs on the worker thread. It collects users in loadedItems, and the handler adds them to
     * listItems on the UI thread.
     */
    private void getData() {
		try {
			// Cleared first so a failed request leaves null here, not the previous page's array,
			// which the handler would read as a new page.
			usersArray = null;
			loadedItems = new ArrayList<User>();
			usersArray = statusesClient.followers(null, TOTAL_PAGE, PAGE_SIZE);
			if(usersArray == null) return;
			for(int i = 0; i < usersArray.length(); i++) {
				JSONObject statuse = usersArray.getJSONObject(i);
				JSONObject statusObj = null;
				// "status" is optional; a follower without it keeps no last-post name.
				if(statuse.has("status")) {
					statusObj = statuse.getJSONObject("status");
				}

				user = new User();
				user.setUserId(statuse.getInt("id"));
				user.setUserName(statuse.getString("screen_name"));
				user.setHeadimage(statuse.getString("profile_image_url"));
				if(statusObj!=null)
					user.setLastHushuoName(statusObj.getString("text"));
				
				// The follower's whole JSON object is kept on the User as text.
				user.setUserInfo(statuse.toString());
				// If a JSON error hits partway through a page, the entries already collected are
				// still shown.
				loadedItems.add(user);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
