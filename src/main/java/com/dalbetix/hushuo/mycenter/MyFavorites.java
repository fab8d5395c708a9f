/*
 * Lists the entries returned by FavoritesClient.favorites, ten per page, loading more as the list
 * is scrolled to its end, and lets a long press remove one. Paging works as on the followers
 * screen: the scroll listener starts loadThread, getData fills loadedItems, and the handler's case
 * 0 appends the page on the UI thread. For deletion, onContextItemSelected sends the destroy
 * request on a new thread, and the handler's case 1 removes the row at the given position when the
 * response reports success. A row tap opens OthersAudioInfo with the post id.
 */
package com.dalbetix.hushuo.mycenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.dalbetix.hushuo.FavoritesClient;
import com.dalbetix.hushuo.Hushuo;
import com.dalbetix.hushuo.HushuoServiceClient;
import com.dalbetix.hushuo.R;
import com.dalbetix.hushuo.common.AudioItemAdapter;
import com.dalbetix.hushuo.listen.OthersAudioInfo;
import com.dalbetix.hushuo.model.Audio;
import com.dalbetix.net.WeiboException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFavorites extends Activity {
	private ListView lv_audioitems;
	private AudioItemAdapter adapter;
	private List<Audio> listItems = null;
	// The page the load thread read; the handler adds it to listItems on the UI thread.
	private List<Audio> loadedItems = null;
	private Audio audio;
	/**
	 * Raw page from the last fetch. It is written on the worker thread and read by the handler to
	 * decide whether a page arrived.
	 */
	JSONArray timeline = null;
	HushuoServiceClient client = null;
	FavoritesClient favoritesClient = null;
	
	private boolean isFirstRun = true;// 是否是第一次运行
	/**
	 * Cleared by the scroll listener before a load and set again only when a non-empty page
	 * arrives; an empty or failed page ends paging.
	 */
	private boolean isRefresh = true;
	/**
	 * Next page to request, starting at 1.
	 */
	private int TOTAL_PAGE = 1;
	private int PAGE_SIZE = 10;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		Hushuo.getInstance().addActivity(this);
		client = HushuoServiceClient.getInstance(this);
		favoritesClient = client.getFavoritesClient();
		Initialize();
	}
	
	private void Initialize() {
		lv_audioitems = (ListView) findViewById(R.id.lv_al_item);
		listItems = new ArrayList<Audio>();
		lv_audioitems.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) { }
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				Log.i("Hushuo","firstVisibleItem:"+ firstVisibleItem + ";visibleItemCount:"+ visibleItemCount + ";totalItemCount:"+ totalItemCount);
				// With an empty list 0 + 0 == 0, so the first page loads as soon as the list
				// reports a scroll.
				if((firstVisibleItem + visibleItemCount == totalItemCount) && isRefresh) {
					//loadThread 为刷新数据的线程
					Log.e("list view", "list view refresh:"+listItems.size());
					isRefresh = false;
					findViewById(R.id.loadtext).setVisibility(View.VISIBLE);
					new loadThread().start();
				 }
			}
		});
		// The adapter wraps listItems, so positions from clicks, the context menu and removal all
		// index this same list.
		adapter = new AudioItemAdapter(this, listItems);
		lv_audioitems.setAdapter(adapter);
		// Gives rows a long-press menu, built by onCreateContextMenu.
		registerForContextMenu(lv_audioitems);
		lv_audioitems.setOnItemClickListener(lsn_lv_audioitems);
	}
	
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				if(timeline != null && timeline.length() > 0) {
					listItems.addAll(loadedItems);
					adapter.notifyDataSetChanged();
					isRefresh = true;
				}
				findViewById(R.id.loadtext).setVisibility(View.GONE);
				break;
			case 1:
				// The delete thread's answer for row arg1; null when the request threw.
				try {
					JSONObject obj = (JSONObject) msg.obj;
					// Only a response whose "success" is true counts. A response without that key
					// throws JSONException, which is logged, and no toast is shown.
					if(obj != null && obj.getBoolean("success") == true) {
						Toast.makeText(MyFavorites.this, "已删除", 1000).show();;
						// arg1 is an int, so this removes by index: the row that was long-pressed.
						listItems.remove(msg.arg1);
						adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(MyFavorites.this, "连接异常", 1000).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Log.i("Hushuo",e.toString());
				}
				break;
			}
		}
	};
	
	//	 list 中的每一项被点击时的监听事件
	AdapterView.OnItemClickListener lsn_lv_audioitems = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
			Intent intent = new Intent();
			intent.setClass(MyFavorites.this, OthersAudioInfo.class);
			audio = listItems.get(position);
			intent.putExtra("statusId", audio.getId());
			startActivity(intent);
		}
	};
	
	class loadThread extends Thread {
		@Override
		public void run() {
			Log.i("Hushuo","page:" +TOTAL_PAGE);
			getData();
			// Advanced after every attempt, failed or not.
			TOTAL_PAGE++;
			Message msg = new Message();
			msg.what = 0;
			handler.sendMessage(msg);
		}
	};
	
	// 从网络读取数据存入 loadedItems
	private void getData() {
		try {
			try {
				timeline = null;
				loadedItems = new ArrayList<Audio>();
				// A WeiboException leaves timeline null, so the method returns with an empty
				// loadedItems and the handler sees no page.
				timeline = client.getFavoritesClient().favorites(TOTAL_PAGE, PAGE_SIZE);
			} catch (WeiboException e) {
				e.printStackTrace();
			}
			if (timeline == null) return;
			for (int i = 0; i < timeline.length(); i++) {
				JSONObject status = timeline.getJSONObject(i);
				// Each status must carry "user" and every field read below. A missing one throws
				// JSONException and ends the loop, keeping the entries parsed so far.
				JSONObject user = status.getJSONObject("user");
				Audio audio = new Audio(status.getInt("id"));
				audio.setMemberName(user.getString("screen_name"));
				audio.setAudioName(status.getString("text"));
				audio.setHeadimage(user.getString("profile_image_url"));
				audio.setPublishTime(status.getString("created_at"));
				audio.setDuration(status.getInt("duration"));
				audio.setAudioUrl(status.getString("voice_url"));
				audio.setCommentsCount(status.getInt("comments_count"));
				audio.setPlayCount(status.getInt("playcount"));
				// Keeps the raw status JSON on the Audio.
				audio.innerObject = status;
				loadedItems.add(audio);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo(); 
		// Final so the worker thread and the reply message can use it.
		final int position = menuInfo.position;
		switch (item.getItemId()) {
		// Only delete acts; choosing MENU_CANCEL just lets the menu close.
		case MENU_DELETE:
			Log.i("Hushuo","position:" + position);
			// When not logged in, nothing is sent and the handler gets no message.
			if(client.isLoged()) {
				// The network call runs on a worker thread; the handler's case 1 shows the outcome.
				new Thread() {
					public void run() {
						JSONObject obj = null;
						try {
							// Reads listItems from the worker thread at the captured position.
							obj = favoritesClient.destroy(listItems.get(position).getId());
						} catch (WeiboException e) {
							e.printStackTrace();
							Log.i("Hushuo",e.toString());
						} catch (JSONException e) {
							e.printStackTrace();
							Log.i("Hushuo",e.toString());
						}
						// obj stays null if either exception was thrown, and case 1 then shows the
						// connection-error toast.
						handler.obtainMessage(1, position, 0, obj).sendToTarget();
					}
				}.start();
			}
			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Item ids shared by onCreateContextMenu and onContextItemSelected.
	 */
	private static final int MENU_DELETE = 0;
	private static final int MENU_CANCEL = 1;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		menu.add(0, MENU_DELETE, 0, "删除");
		menu.add(0, MENU_CANCEL, 0, "取消");
		menu.setHeaderTitle("是否删除?");
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// When the activity stops, resets the adapter's player if it has one.
		if(adapter != null && adapter.getMplayer() != null)
			adapter.getMplayer().reset();
	}

}
