/*
 * Shows the timeline of accounts the user follows, through StatusesClient.friends_timeline, ten
 * posts per page. It does this only when the client is logged in; otherwise it offers a dialog
 * leading to Login or Register and never builds the list. Paging works as on the tag screens, with
 * isFirstRun and isRefresh gating a loadThread. The difference is that getData parses the whole
 * page on the load thread into loadedItems, and the handler only copies that page into listItems
 * and refreshes the adapter on the UI thread. Tapping a post opens MyAudioInfo for the user's own
 * posts and OthersAudioInfo for others.
 */
package com.dalbetix.hushuo.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalbetix.hushuo.Hushuo;
import com.dalbetix.hushuo.HushuoServiceClient;
import com.dalbetix.hushuo.R;
import com.dalbetix.hushuo.StatusesClient;
import com.dalbetix.hushuo.common.AudioItemAdapter;
import com.dalbetix.hushuo.listen.OthersAudioInfo;
import com.dalbetix.hushuo.model.Audio;
import com.dalbetix.hushuo.mycenter.Login;
import com.dalbetix.hushuo.mycenter.MyAudioInfo;
import com.dalbetix.hushuo.mycenter.Register;
import com.dalbetix.hushuo.util.Util;
import com.dalbetix.net.WeiboException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConcernAudio extends Activity {
	private ListView lv_audioitems;
	private List<Audio> listItems = null;
	// The page the load thread read; the handler adds it to listItems on the UI thread.
	private List<Audio> loadedItems = null;
	private AudioItemAdapter adapter = null;
	public HushuoServiceClient s_client;
	private StatusesClient statusesClient;
	/**
	 * Cleared at the start of each fetch; the handler reads it only to decide whether the page had
	 * entries.
	 */
	private JSONArray timeline;
	private Util util = null;
	/**
	 * Causes the first scroll callback to be ignored, so no page is requested until a later
	 * callback sees the list's end.
	 */
	private boolean isFirstRun = true;
	/**
	 * false while a load runs; restored only after a non-empty page, so an empty page stops
	 * further requests.
	 */
	private boolean isRefresh = true;
	/**
	 * Next page to request; the load thread increments it after every fetch.
	 */
	private int TOTAL_PAGE = 1;
	private int PAGE_SIZE = 10;
	private int accountId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		Hushuo.getInstance().addActivity(this);
		s_client = HushuoServiceClient.getInstance(this);
		statusesClient = s_client.getStatusesClient();
		util = new Util(this);
		accountId = util.getInt("account_id");
		// When the client is not logged in, Initialize never runs, so the list, listItems and the
		// adapter stay null; onStop checks adapter for null because of this.
		if (s_client.isLoged()) {
			Initialize();
		} else
			showLoginDialog();
	}

	private void Initialize() {
		lv_audioitems = (ListView) findViewById(R.id.lv_al_item);
		listItems = new ArrayList<Audio>();
		lv_audioitems.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (isFirstRun) {
					isFirstRun = false;
				} else {
					Log.i("Hushuo", "firstVisibleItem:" + firstVisibleItem
							+ ";visibleItemCount:" + visibleItemCount
							+ ";totalItemCount:" + totalItemCount);

					// Requests the next page only when the last visible position equals the item
					// count and no load is pending.
					if (firstVisibleItem + visibleItemCount == totalItemCount
							&& isRefresh) {
						Log.e("list view", "list view refresh");
						isRefresh = false;
						findViewById(R.id.loadtext).setVisibility(
								View.VISIBLE);
						new loadThread().start();
					}
				}

			}
		});
		// The adapter wraps listItems itself, so appending to listItems and calling
		// notifyDataSetChanged is enough to show new rows.
		adapter = new AudioItemAdapter(this, listItems);
		lv_audioitems.setAdapter(adapter);
		lv_audioitems.setOnItemClickListener(lsn_lv_audioitems);
	}

	/**
	 * Runs on the load thread and collects the page in loadedItems; the handler adds them to
	 * listItems on the UI thread. A JSON error keeps the items parsed before it.
	 */
	private void getData() {
		try {
			timeline = null;
			// A fresh list for each fetch means the handler appends only this page, never a page
			// it has already added.
			loadedItems = new ArrayList<Audio>();
			timeline = statusesClient.friends_timeline(TOTAL_PAGE, PAGE_SIZE);
			if (timeline != null) {
				for (int ix = 0; ix < timeline.length(); ix++) {
					JSONObject status_json = timeline.getJSONObject(ix);
					JSONObject user = status_json.getJSONObject("user");
					Audio audio = new Audio(status_json.getInt("id"));
					// This timeline shows the user's screen_name, where the tag timeline uses
					// name.
					audio.setMemberName(user.getString("screen_name"));
					audio.setAudioName(status_json.getString("text"));
					audio.setHeadimage(user.getString("profile_image_url"));
					audio.setAudioUrl(status_json.getString("voice_url"));
					audio.setPublishTime(status_json.getString("created_at"));
					audio.setDuration(status_json.getInt("duration"));
					audio.setCommentsCount(status_json
							.getInt("comments_count"));
					audio.setPlayCount(status_json.getInt("playcount"));
					audio.setUserId(user.getInt("id"));
					audio.innerObject = status_json;
					loadedItems.add(audio);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (WeiboException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 音频列表项单击监听器
	 * 
	 */
	AdapterView.OnItemClickListener lsn_lv_audioitems = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapter, View view,
				int position, long itemid) {
			Intent intent = new Intent();

			Audio audio = listItems.get(position);
			intent.putExtra("statusId", audio.getId());
			// If the client is no longer logged in by the time of the tap, every post opens
			// OthersAudioInfo, whoever wrote it.
			if (s_client.isLoged()) {
				if (accountId == audio.getUserId())
					intent.setClass(ConcernAudio.this, MyAudioInfo.class);
				else
					intent.setClass(ConcernAudio.this, OthersAudioInfo.class);
			} else
				intent.setClass(ConcernAudio.this, OthersAudioInfo.class);
			startActivity(intent);
		}
	};

	class loadThread extends Thread {
		@Override
		public void run() {
			super.run();

			getData();
			// Advanced after the fetch whether or not it succeeded, so a failed page is not
			// requested again.
			TOTAL_PAGE++;
			Message msg = new Message();
			msg.what = 0;
			handler.sendMessage(msg);
		}
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 0:
				// Only a page with entries is appended and re-enables loading; an empty or failed
				// page leaves isRefresh false, so scrolling stops requesting.
				if (timeline != null && timeline.length() > 0) {
					listItems.addAll(loadedItems);
					adapter.notifyDataSetChanged();
					isRefresh = true;
				}
				findViewById(R.id.loadtext).setVisibility(View.GONE);
				break;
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
		// Reset on stop so the adapter's player does not keep playing after the screen leaves
		// view; adapter is null when Initialize never ran.
		if (adapter != null && adapter.getMplayer() != null)
			adapter.getMplayer().reset();
	}

	// 显示登录对话框
	private void showLoginDialog() {
		// The dialog's index decides the action: 0 opens Login, 1 opens Register, and 2 starts
		// nothing, so the dialog simply closes.
		final String[] dialogItems = { "  登录", "  注册", "  取消" };
		Dialog dialog = new AlertDialog.Builder(this).setTitle("您还没登录：")
				.setItems(dialogItems, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						if (which == 0) {
							intent.setClass(ConcernAudio.this, Login.class);
							startActivity(intent);
						} else if (which == 1) {
							intent.setClass(ConcernAudio.this, Register.class);
							startActivity(intent);
						}
					}
				}).create();
		dialog.show();
	}
}
