/*
 * Searches for friends by a query string and shows the results in a paged list. A search click
 * resets paging and starts a LoadThread. Reaching the end of the list starts another LoadThread
 * for the next page. The thread fetches a page through StatusesClient, advances the page counter,
 * and posts to the handler. The handler then appends the page and re-enables loading on the UI
 * thread. isRefresh and the disabled search button keep one load running at a time. Tapping a row
 * opens OthersInfo for a logged-in user.
 */
package com.dalbetix.hushuo.mycenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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

public class AddFriend extends Activity {
	
	private Button btnBack;
	private Button btnSearch;
	private EditText edtQueryStr;
	private TextView txtLoading;

	private ListView lvList;
	private UserItemAdapter adapter;
	/**
	 * Backing list of the adapter. It is changed only on the UI thread, by the search click and
	 * the handler.
	 */
	private List<User> listItems = null;
	// The page the load thread read; the handler adds it to listItems on the UI thread.
	private List<User> loadedItems = null;
	
	private User user;	
	/**
	 * Shared between the worker and the handler. getData clears it first, so the handler sees null
	 * when the request fails before returning.
	 */
	JSONArray usersArray = null;
	private String queryStr;
	
	/**
	 * Next page to request, starting at 1. LoadThread adds one after every load, so when the
	 * handler runs it is one past the loaded page. A first search loads page 1, and the handler
	 * sees 2.
	 */
	private int TOTAL_PAGE = 1;
	private int PAGE_SIZE = 10;
	
	private boolean isFirstRun = true;
	/**
	 * Gates scroll loading. It is cleared when a load starts and set again only when a page brings
	 * results, so an empty page stops further scroll loads.
	 */
	private boolean isRefresh = true;
	
	private HushuoServiceClient client = null;
	private StatusesClient statusesClient = null;
	InputMethodManager imm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		setContentView(R.layout.add_friend);
		Hushuo.getInstance().addActivity(this);
		findViews();
		Initialize();	
		
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		
		client = HushuoServiceClient.getInstance(AddFriend.this);		
		statusesClient = client.getStatusesClient();		
		setListeners();
	}
	
	private void findViews()
	{
		btnBack = (Button)findViewById(R.id.btn_af_back);
		btnSearch = (Button)findViewById(R.id.btn_af_search);
		txtLoading = (TextView)findViewById(R.id.txt_af_load);
		edtQueryStr = (EditText)findViewById(R.id.edt_af_search);
	}
	
	private void setListeners()
	{
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Toggles the soft keyboard while the input method is active, dismissing the one
				// opened for typing the query.
				if(imm.isActive()) {
					imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
				}
				queryStr = edtQueryStr.getText().toString();
				// An empty query starts nothing.
				if(queryStr != null && !queryStr.equals("")) {
					// Restarting at page 1 with an empty list keeps the new query's results from
					// mixing with the previous ones.
					TOTAL_PAGE = 1;
					listItems.clear();
					adapter.notifyDataSetChanged();
					txtLoading.setVisibility(View.VISIBLE);
					// Blocks the scroll listener, and the button blocks another search, from starting
					// a second load while this one runs.
					isRefresh = false;
					btnSearch.setEnabled(false);
					new LoadThread().start();
				}
			}
		});
	}
	
	private void Initialize(){
		lvList = (ListView)findViewById(R.id.lv_af_item);				
		listItems = new ArrayList<User>();
		adapter= new UserItemAdapter(this, listItems);
		lvList.setAdapter(adapter);
		lvList.setOnItemClickListener(lsn_lvList);
		// load the next page once the end of the list is reached
		lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Fires when the last row is visible, the list is not empty and no load is
				// running. For example, with 10 rows, 6 visible from row 4: 4 + 6 = 10. The
				// empty-list test stops the list cleared by a search from triggering a load.
				if(firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0 && isRefresh) {
					isRefresh = false;
					txtLoading.setVisibility(View.VISIBLE);
					btnSearch.setEnabled(false);
					new LoadThread().start();
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});
	}
	
	/**
	 * Runs on the worker thread and collects users in loadedItems; the handler adds them to
	 * listItems on the UI thread.
	 */
	private void getData(){
		try{
			usersArray = null;
			// A fresh list per load, so the handler appends only this page.
			loadedItems = new ArrayList<User>();
			Log.i("Hushuo", "TatalPage:" + TOTAL_PAGE);
				usersArray = statusesClient.searchFriend(queryStr, TOTAL_PAGE, PAGE_SIZE);

				if(usersArray != null) {
					for (int i = 0; i < usersArray.length(); i++) {
						user = new User();
						JSONObject uAudio = usersArray.getJSONObject(i);
						// Status is optional; without it lastHushuoName stays "".
						if (uAudio.has("status")) {
							JSONObject lastStatus = uAudio.getJSONObject("status");
							user.setLastHushuoName(lastStatus.getString("text"));
						}
		
						// A missing id, screen_name or profile_image_url throws and ends this
						// loop, so users already collected are shown and the rest of the page is
						// dropped.
						user.setUserId(uAudio.getInt("id"));
						user.setUserName(uAudio.getString("screen_name"));
						user.setHeadimage(uAudio.getString("profile_image_url"));
						user.setUserInfo(uAudio.toString());
						loadedItems.add(user);
					}
				}
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Created on the main thread during construction, so handleMessage runs on the UI thread and
	 * may touch views and listItems.
	 */
	Handler handler = new Handler(){
		 @Override
		public void handleMessage(Message msg) {
				super.handleMessage(msg);	
				if(usersArray != null) {				
					// A non-empty page is appended. An empty or failed page shows the "not found"
					// toast only when TOTAL_PAGE is 2, meaning the first page of a search came
					// back empty.
					if(usersArray.length()>0){	
						listItems.addAll(loadedItems);
						adapter.notifyDataSetChanged();
						// Only a page with results re-arms scroll loading.
						isRefresh = true;
						Log.i("Hushuo", "page:" + TOTAL_PAGE);
					}
					else{
						
						Log.i("Hushuo", "page:" + TOTAL_PAGE);	
						if (TOTAL_PAGE == 2){							
							Toast.makeText(AddFriend.this, "哎哟，未找到与  " + queryStr + " 相关的朋友，可以再找找。", 1000).show();
						}
					}		
				}else{
					Log.i("Hushuo", "page:" + TOTAL_PAGE);
					if (TOTAL_PAGE == 2) {						
						Toast.makeText(AddFriend.this, "哎哟，未找到与  " + queryStr + " 相关的朋友，可以再找找。", 1000).show();
					}
				}
				// Runs in every case, hiding the indicator and allowing a new search.
				txtLoading.setVisibility(View.GONE);
				btnSearch.setEnabled(true);
		 	};
		};
	
		private class LoadThread extends Thread{
		 	 @Override
		 	 public void run() {
		 		 	super.run();
		 		 	getData();		 
		 		 	// Incremented even when the page failed or was empty. It happens before the
		 		 	// message is sent, so the handler always sees the next page number.
		 		 	TOTAL_PAGE = TOTAL_PAGE + 1;
		 		 	handler.sendEmptyMessage(0);
		 	 	}
		}
		
		AdapterView.OnItemClickListener lsn_lvList = new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long itemid) {
				// Passes the tapped user's id as the "otherUserId" extra. A user who is not logged
				// in gets a toast instead.
				if (client.isLoged()) {
					Intent intent = new Intent();
					intent.putExtra("otherUserId", listItems.get(position).getUserId());
					intent.setClass(AddFriend.this, OthersInfo.class);
					startActivity(intent);
				} else {
					Toast.makeText(AddFriend.this, "您还没有登录，请登录。", 1000).show();
				}
			}
		};


		@Override
		protected void onPause() {
			super.onPause();
		}
		
		@Override
		protected void onStop() {
			super.onStop();
		}
}
