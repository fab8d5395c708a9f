/*
 * Searches statuses for the text the user enters and shows the results as a paged list that loads
 * more when scrolled to the end. Both the search button and the scroll listener start a
 * LoadThread. Its getData asks statusesClient.search for page TOTAL_PAGE of PAGE_SIZE items and
 * parses them into loadedItems; the thread then bumps TOTAL_PAGE and messages handler on the UI
 * thread. handler appends the page, shows a toast when the first page is empty and re-enables the
 * search button. isRefresh keeps scroll loads to one at a time and pauses them after a page with
 * no items, until a later load returns items.
 */
package com.dalbetix.hushuo.square;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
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
import com.dalbetix.hushuo.common.AudioItemAdapter;
import com.dalbetix.hushuo.listen.OthersAudioInfo;
import com.dalbetix.hushuo.model.Audio;
import com.dalbetix.hushuo.mycenter.MyAudioInfo;
import com.dalbetix.hushuo.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HushuoSearch extends Activity {
	
	private Button btnSearch;
	private TextView txtLoading;
	private EditText edtQueryStr;
	
	private String queryStr;
	
	private ListView lvList;
	
	private List<Audio> listItems = null;
	// The page the load thread read; the handler adds it to listItems on the UI thread.
	private List<Audio> loadedItems = null;
	private AudioItemAdapter adapter = null;
	JSONArray timeline = null;
	/**
	 * The next page number to request, starting at 1. Each load increments it after fetching, so
	 * when handler runs it is one past the page just shown.
	 */
	private int TOTAL_PAGE = 1;
	/**
	 * Number of items requested per page.
	 */
	private int PAGE_SIZE = 10;
	private boolean isFirstRun = true;
	/**
	 * Cleared when a scroll load starts and set again only when a page with items arrives. After
	 * an empty or failed page, the end of the list starts no further loads until a search brings
	 * back results.
	 */
	private boolean isRefresh = true;
	
	private int accountId = 0;
	private Util util = null;
	private HushuoServiceClient client = null;
	private StatusesClient statusesClient = null;
	InputMethodManager imm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hushuo_search);
		
		Hushuo.getInstance().addActivity(this);
		
		findViews();
		
		Initialize();
		
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
 	
		client = HushuoServiceClient.getInstance(this);
		statusesClient = client.getStatusesClient();
		
		util = new Util(this);
		accountId = util.getInt("account_id");
		
		setListeners();
	}
	
	private void findViews() {
		btnSearch = (Button) findViewById(R.id.btn_hs_search);
		txtLoading = (TextView) findViewById(R.id.txt_hs_load);
		edtQueryStr = (EditText) findViewById(R.id.edt_hs_search);
	}
	
	private void setListeners() {
		btnSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Toggles the soft keyboard while an input method is active, normally closing the
				// one opened for the search field.
				if (imm.isActive())
				{
					imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 
						InputMethodManager.HIDE_NOT_ALWAYS);
				}
				queryStr = edtQueryStr.getText().toString();
				// An empty query does nothing: no request is sent and the current results stay on
				// screen.
				if (queryStr!= null && !queryStr.equals(""))
				{
					// A new search restarts at page 1 and clears the old results before loading. The
					// button stays off while a page loads, so two loads never share the page counter.
					TOTAL_PAGE = 1;
					listItems.clear();
					adapter.notifyDataSetChanged();
					
					txtLoading.setVisibility(View.VISIBLE);
					btnSearch.setEnabled(false);
					new LoadThread().start();
				}
			}
		});
	}
	
	private class LoadThread extends Thread{

		@Override
		public void run() {
			
			super.run();
			getData();
			// Incremented after getData, so a new search fetches page 1 and leaves TOTAL_PAGE at 2
			// when handler checks it.
			TOTAL_PAGE++;
			handler.sendEmptyMessage(0);
		}
		
	}
	
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// There are three outcomes. A page with items is appended. An empty page or a failed
			// request (timeline null) adds nothing, and only on the first page, when TOTAL_PAGE is
			// 2, is the not-found toast with the query shown. Example: page 1 returns 10 items and
			// page 2 returns none, so the list keeps 10 rows, TOTAL_PAGE ends at 3 and no toast
			// appears.
			if(timeline != null){
				if(timeline.length() > 0){
					listItems.addAll(loadedItems);
					adapter.notifyDataSetChanged();
					isRefresh = true;
					Log.i("Hushuo", "page:" + TOTAL_PAGE);
				}else{
					Log.i("Hushuo", "page:" + TOTAL_PAGE);
					if(TOTAL_PAGE == 2){
						Toast.makeText(HushuoSearch.this, "哎哟，未找到与  "+queryStr+" 相关的胡说，可以再找找。", 1000).show();
					}
				}
			}else{
				Log.i("Hushuo", "page:" + TOTAL_PAGE);
				if(TOTAL_PAGE == 2){
					Toast.makeText(HushuoSearch.this, "哎哟，未找到与  "+queryStr+" 相关的胡说，可以再找找。", 1000).show();
				}
			}
			
			// Runs for every outcome, so the loading text is hidden and the button is re-enabled
			// even after a failure.
			txtLoading.setVisibility(View.GONE);
			btnSearch.setEnabled(true);
		}
		
	};
	
	private void Initialize() {
		lvList = (ListView)findViewById(R.id.lv_hs_item);
		listItems = new ArrayList<Audio>();
		adapter = new AudioItemAdapter(this, listItems);
		
		lvList.setAdapter(adapter);
		
		lvList.setOnItemClickListener(lsn_lvList);
		lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The first callback comes from laying out the list, not from the user scrolling
				if (isFirstRun){
					isFirstRun = false;
				}else if((firstVisibleItem+visibleItemCount)==totalItemCount && totalItemCount!=0 && isRefresh){
					isRefresh = false;
					txtLoading.setVisibility(View.VISIBLE);
					btnSearch.setEnabled(false);
					new LoadThread().start();
				}
			}
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
		});
	}
	
	AdapterView.OnItemClickListener lsn_lvList = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapter, View view, int position, long itemid) {
			// As in the hot list, a login is needed, and the stored account id decides between
			// MyAudioInfo and OthersAudioInfo.
			if(client.isLoged()) {
				Intent itt = new Intent();
				Audio audioItem = (Audio)listItems.get(position);
				itt.putExtra("statusId", audioItem.getId());
				if (accountId == audioItem.getUserId())
				{
					itt.setClass(HushuoSearch.this, MyAudioInfo.class);
				}
				else
				{
					itt.setClass(HushuoSearch.this, OthersAudioInfo.class);
				}
				startActivity(itt);
			}else {
				Toast.makeText(HushuoSearch.this, "您还没有登录，请登录。", 1000).show();
			}
		}
	};
	
	private void getData() {
		try{
			// Reset so that a failed request leaves null, which handler treats as no result,
			// instead of the previous page.
			timeline = null;
			// getData runs on the LoadThread and collects the page in loadedItems; the handler adds
			// them to listItems on the UI thread.
			loadedItems = new ArrayList<Audio>();
			timeline = statusesClient.search(queryStr, TOTAL_PAGE, PAGE_SIZE);
			
			if(timeline != null)
			{
				// A JSON error stops the loop, with the earlier items already in loadedItems.
				// timeline is then non-null and non-empty, so handler still appends that partial
				// page. These items get no publish time, unlike those in the hot list.
				for(int i=0; i<timeline.length(); i++)
				{
					JSONObject status = timeline.getJSONObject(i);
					JSONObject publisher = status.getJSONObject("user");
					
					Audio audio = new Audio(status.getInt("id"));
					audio.setMemberName(publisher.getString("screen_name"));
					audio.setAudioName(status.getString("text"));
					audio.setHeadimage(publisher.getString("profile_image_url"));
					audio.setAudioUrl(status.getString("voice_url"));
					audio.setDuration(status.getInt("duration"));
					audio.setCommentsCount(status.getInt("comments_count"));
					audio.setPlayCount(status.getInt("playcount"));
					audio.setUserId(publisher.getInt("id"));
					audio.innerObject = status;
					loadedItems.add(audio);
				}
			}
		}catch(JSONException ex){
			ex.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Resets the adapter's player, if it has one, when the screen stops being visible.
		if((adapter!= null) && (adapter.getMplayer()!=null))
			adapter.getMplayer().reset();
	}
	
}
