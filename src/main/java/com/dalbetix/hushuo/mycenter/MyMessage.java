/*
 * Shows the user's latest private message from each sender as a list that loads more pages as the
 * user scrolls to the end. Reaching the bottom starts LoadThread, which fetches page TOTAL_PAGE
 * into jsonArray and advances the page. The handler then appends the parsed MessageInfo items to
 * messagesList, which the adapter shares, and re-enables loading only after a full page. Tapping a
 * row opens a chat with that sender.
 */
package com.dalbetix.hushuo.mycenter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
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
import com.dalbetix.hushuo.MessageClient;
import com.dalbetix.hushuo.R;
import com.dalbetix.hushuo.chat.ChatActivity;
import com.dalbetix.hushuo.common.LastMessageAdapter;
import com.dalbetix.hushuo.model.MessageInfo;
import com.dalbetix.net.WeiboException;

import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyMessage extends Activity {
	private ProgressDialog progressDialog;
	private ListView lv_audioitems;
	private TextView txtLoading = null;
	private List<MessageInfo> messagesList = null;;
	private LastMessageAdapter adapter;
	private MessageInfo messageInfo;
	private Cursor messagesCursor;
	private HushuoServiceClient client = null;
	private MessageClient messageClient = null;
	private JSONArray jsonArray = null;
	private JSONObject jsonMessage = null;
	private JSONObject jsonFromUser = null;
	/**
	 * Next page number to request, starting at 1; it is advanced after every fetch, successful or
	 * not.
	 */
	private int TOTAL_PAGE = 1; // 当前页码
	private int PAGE_SIZE = 10; // 每页记录数
	private int since_id = 1;
	/**
	 * Guards against overlapping loads: cleared when a load starts and set again only when a full
	 * page arrives.
	 */
	private boolean isRefresh = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.my_message);
		Hushuo.getInstance().addActivity(this);
		Log.i("Hushuo", "MyMessage");
		lv_audioitems = (ListView) this.findViewById(R.id.lv_mm_item);
		txtLoading = (TextView) findViewById(R.id.txt_mm_loadtext);
		client = HushuoServiceClient.getInstance(this);
		messageClient = client.getMessageClient();
		// The adapter holds this same list, so appending to it and calling notifyDataSetChanged is
		// how rows appear.
		messagesList = new Vector<MessageInfo>(0);
		adapter = new LastMessageAdapter(MyMessage.this, messagesList);
		lv_audioitems.setAdapter(adapter);
		lv_audioitems.setOnItemClickListener(lsn_lv_audioitems);
		lv_audioitems.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// True when the last row is on screen; with an empty list 0 + 0 == 0, so the first
				// page loads as soon as the list reports a scroll position.
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					if (isRefresh) {
						isRefresh = false;
						txtLoading.setVisibility(View.VISIBLE);
						new LoadThread().start();
					}
				}
			}
		});
	}

	AdapterView.OnItemClickListener lsn_lv_audioitems = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent();
			intent.setClass(MyMessage.this, ChatActivity.class);
			// The position indexes messagesList directly, which matches the adapter's rows because
			// both share the list.
			intent.putExtra("userId", messagesList.get(position).getFrom());
			intent.putExtra("userName", messagesList.get(position)
					.getFromName());
			startActivity(intent);
		}
	};

	private void getData() {
		try {
			jsonArray = null;
			// Reset first so a failed request leaves null and the handler adds nothing.
			jsonArray = messageClient.messages(TOTAL_PAGE, PAGE_SIZE, null);
		} catch (WeiboException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private class LoadThread extends Thread {
		public void run() {
			getData();
			TOTAL_PAGE = TOTAL_PAGE + 1;
			handler.sendEmptyMessage(0);
			super.run();
		}
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			txtLoading.setVisibility(View.GONE);
			// An empty or failed page leaves isRefresh false, so scrolling no longer triggers
			// loads; with PAGE_SIZE 10, a page of 7 items is shown but also ends paging.
			if (jsonArray != null && jsonArray.length() > 0) {
				getList();
				adapter.notifyDataSetChanged();
				// 返回满一页时才允许继续加载
				if (jsonArray.length() == PAGE_SIZE) {
					isRefresh = true;
				}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Each array element is a sender object with its latest message nested under "message"; a
	 * JSONException stops the loop but keeps the items already added.
	 */
	private void getList() {
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				jsonFromUser = jsonArray.getJSONObject(i);
				jsonMessage = jsonFromUser.getJSONObject("message");
				Log.i("Hushuo", jsonFromUser.getString("profile_image_url"));
				messageInfo = new MessageInfo(jsonMessage.getInt("id"),
						jsonFromUser.getInt("id"),
						jsonFromUser.getString("screen_name"), 0, "",
						jsonMessage.getString("created_at"),
						jsonMessage.getString("text"),
						jsonMessage.getString("voice_url"),
						jsonFromUser.getString("profile_image_url"), 0);
				messageInfo.setMessageCount(jsonFromUser.getInt("message_count"));
				messagesList.add(messageInfo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets the adapter's player so audio stops when the screen is no longer visible.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (adapter != null && adapter.getMplayer() != null) {
			adapter.getMplayer().reset();
		}
	}
}
