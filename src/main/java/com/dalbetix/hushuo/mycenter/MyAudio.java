/*
 * Lists the logged-in user's audio posts page by page and lets the user set one as their
 * introduction or delete it. Reaching the list's end starts LoadThread, which fetches page
 * TOTAL_PAGE for the saved account_id, builds Audio items into loadedItems and posts message 2.
 * The handler then appends them to listItems. Context menu picks start createInThread or
 * deleteThread. These write the shared respone field and post message 1 or 0. Leaving the screen
 * resets the adapter's player.
 */
package com.dalbetix.hushuo.mycenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbetix.hushuo.AccountClient;
import com.dalbetix.hushuo.Hushuo;
import com.dalbetix.hushuo.HushuoServiceClient;
import com.dalbetix.hushuo.R;
import com.dalbetix.hushuo.StatusesClient;
import com.dalbetix.hushuo.common.AudioItemAdapter;
import com.dalbetix.hushuo.model.Audio;
import com.dalbetix.hushuo.util.Util;
import com.dalbetix.net.WeiboException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAudio extends Activity {

	private Audio audio;
	private ListView lv_audioitems;
	private List<Audio> listItems = null;
	// The page the load thread read; the handler adds it to listItems on the UI thread.
	private List<Audio> loadedItems = null;

	private AudioItemAdapter adapter;

	private TextView txtLoading;
	/**
	 * Next page number to request, starting at 1. For example, after page 1 returns 10 items it
	 * becomes 2, and the next end-of-list scroll asks for page 2.
	 */
	private int TOTAL_PAGE = 1;
	private int PAGE_SIZE = 10;
	/**
	 * Lets only one load run at a time. It is cleared when a load starts and set again only after
	 * a non-empty page arrives.
	 */
	private boolean isRefresh = true;
	HushuoServiceClient client = null;
	JSONArray timeline = null;
	AccountClient accountClient;
	StatusesClient statusesClient;
	/**
	 * Result of the last introduce or delete request; null means it failed or the user was not
	 * logged in.
	 */
	JSONObject respone = null;

	private static final int MENU_SETINFO = 0;
	private static final int MENU_DELETE = 1;
	private static final int MENU_CANCEL = 2;
	/**
	 * Row of the last context menu pick, read by the worker threads.
	 */
	private int position;
	private Util util;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		Hushuo.getInstance().addActivity(this);

		client = HushuoServiceClient.getInstance(this);
		statusesClient = client.getStatusesClient();
		accountClient = client.getAccountClient();
		Initialize();
	}

	/** 监听器 **/
	OnItemClickListener lsn_lv_audioitems = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			Intent intent = new Intent();
			intent.setClass(MyAudio.this, MyAudioInfo.class);
			// arg2 is the clicked row's index in listItems.
			audio = listItems.get(arg2);
			intent.putExtra("statusId", audio.getId());
			startActivity(intent);
		}
	};

	private void Initialize() {

		lv_audioitems = (ListView) findViewById(R.id.lv_al_item);
		txtLoading = (TextView) findViewById(R.id.loadtext);

		listItems = new ArrayList<Audio>();
		adapter = new AudioItemAdapter(this, listItems);
		lv_audioitems.setAdapter(adapter);
		registerForContextMenu(lv_audioitems);

		lv_audioitems.setOnItemClickListener(lsn_lv_audioitems);

		lv_audioitems.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// With an empty list 0 + 0 == 0 holds, so the first page is requested as soon as
				// the list reports its first scroll state. After that, a load starts each time the
				// last row comes into view.
				if (firstVisibleItem + visibleItemCount == totalItemCount
						&& isRefresh) {
					txtLoading.setVisibility(View.VISIBLE);
					isRefresh = false;
					new LoadThread().start();
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

		});
	}

	private class LoadThread extends Thread {
		@Override
		public void run() {

			super.run();
			getData();

			// Advanced after every attempt, including failed or empty ones.
			TOTAL_PAGE++;

			// 通知主线程加载完毕
			Message m = new Message();
			m.what = 2;
			handler.sendMessage(m);
		}
	}

	/**
	 * Runs on LoadThread. loadedItems is replaced before the request, so a failure leaves it
	 * empty. Each status needs every key read below. A missing one throws JSONException and ends
	 * the loop, keeping the items already added.
	 */
	private void getData() {
		try {
			util = new Util(this);
			int id = util.getInt("account_id");
			timeline = null;
			loadedItems = new ArrayList<Audio>();
			timeline = statusesClient.user_timeline(id, TOTAL_PAGE, PAGE_SIZE);
			if (timeline != null) {

				for (int i = 0; i < timeline.length(); i++) {

					JSONObject status = timeline.getJSONObject(i);
					JSONObject publisher = status.getJSONObject("user");

					Audio audio = new Audio(status.getInt("id"));
					audio.setMemberName(publisher.getString("name"));
					audio.setAudioName(status.getString("text"));
					audio.setHeadimage(publisher.getString("profile_image_url"));
					audio.setAudioUrl(status.getString("voice_url"));
					audio.setPublishTime(status.getString("created_at"));
					audio.setDuration(status.getInt("duration"));
					audio.setCommentsCount(status.getInt("comments_count"));
					audio.setPlayCount(status.getInt("playcount"));
					// Keeps the raw status JSON on the item.
					audio.innerObject = status;
					loadedItems.add(audio);
				}// endfor
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (WeiboException e) {
			e.printStackTrace();
		}
	}

	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (respone != null) {
					Toast.makeText(MyAudio.this, "设置成功", 1000).show();
				} else {
					Toast.makeText(MyAudio.this, "连接异常", 1000).show();
				}
				break;
			case 2:
				// An empty or failed page leaves isRefresh false, so further scrolling starts no
				// new load.
				if (timeline != null && timeline.length() > 0) {
					listItems.addAll(loadedItems);
					adapter.notifyDataSetChanged();
					isRefresh = true;
				}
				txtLoading.setVisibility(View.GONE);
				break;
			case 0:
				try {
					// A reply without "success" throws JSONException. That is only logged, so no
					// toast appears.
					if (respone != null && respone.getBoolean("success")) {
						Toast.makeText(MyAudio.this, "已删除", 1000).show();
						// arg1 is the index deleteThread captured, so the row that was picked is
						// removed, not the current position.
						listItems.remove(msg.arg1);
						adapter.notifyDataSetChanged();
	
					} else {
						Toast.makeText(MyAudio.this, "连接异常", 1000).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;

			}

			super.handleMessage(msg);
		}

	};

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item
				.getMenuInfo();
		// Stored in a field because the worker threads started below read it.
		position = info.position;
		switch (item.getItemId()) {
		case MENU_SETINFO:
			new createInThread().start();
			break;
		case MENU_DELETE:
			// 删除
			new deleteThread().start();
			break;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		menu.add(0, MENU_SETINFO, 0, "设为个人介绍");
		menu.add(0, MENU_DELETE, 0, "删除");
		menu.add(0, MENU_CANCEL, 0, "取消");
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * Reads position when it runs, not when it is created. It skips the request when not logged
	 * in, leaving respone null so the handler shows a connection error.
	 */
	private class createInThread extends Thread {
		@Override
		public void run() {
			respone = null;
			if (client.isLoged())// 判断是否已登录
				try {
					respone = accountClient.createIntroduce(listItems.get(
							position).getId());
				} catch (JSONException e) {
					e.printStackTrace();
					Log.i("Hushuo", e.toString());
				} catch (WeiboException e) {
					e.printStackTrace();
				}
			// Message 1 is sent in every case, so the user always gets a toast.
			Message m = new Message();
			m.what = 1;
			handler.sendMessage(m);
			super.run();
		}
	}

	private class deleteThread extends Thread {
		// The row picked when this delete started; another menu may change position meanwhile.
		private int index = position;

		@Override
		public void run() {
			// Cleared first, so a failed or skipped request reaches the handler as null.
			respone = null;
			if (client.isLoged())// 判断是否已登录
				try {
					respone = statusesClient.destroy(listItems.get(index)
							.getId());
				} catch (JSONException e) {
					e.printStackTrace();
					Log.i("Hushuo", e.toString());
				} catch (WeiboException e) {
					e.printStackTrace();
				}
			Message m = new Message();
			m.what = 0;
			m.arg1 = index;
			handler.sendMessage(m);
			super.run();
		}
	}
	
	/**
	 * Resets the player held by the adapter, if there is one, whenever this screen stops being
	 * visible.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if(adapter!=null)
		{
			if(adapter.getMplayer()!=null)
			{
				adapter.getMplayer().reset();
			}
		}
	}

}
