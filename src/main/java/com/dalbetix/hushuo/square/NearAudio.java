/*
 * Shows a paged list of nearby voice posts for a logged-in user who has turned location on.
 * onCreate checks the login state, the location switch and the stored coordinates, and only then
 * registers the click and scroll listeners. Scrolling to the end of the list starts a LoadThread.
 * That thread fetches the next page with getData, increments TOTAL_PAGE and signals handler. On
 * the UI thread, handler appends the page to listItems and refreshes the adapter. isRefresh allows
 * only one load at a time, and tapping a row opens the detail screen for the user's own post or
 * for someone else's.
 */
package com.dalbetix.hushuo.square;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbetix.hushuo.Hushuo;
import com.dalbetix.hushuo.HushuoServiceClient;
import com.dalbetix.hushuo.R;
import com.dalbetix.hushuo.StatusesClient;
import com.dalbetix.hushuo.common.NearAudioItemAdapter;
import com.dalbetix.hushuo.listen.OthersAudioInfo;
import com.dalbetix.hushuo.model.Audio;
import com.dalbetix.hushuo.mycenter.MyAudioInfo;
import com.dalbetix.hushuo.util.Config;
import com.dalbetix.hushuo.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 附近胡说列表类
 * 
 */
public class NearAudio extends Activity {

	private TextView headerView;
	private List<Audio> listItems = null; // 声音列表数据项
	// The page the load thread read; the handler adds it to listItems on the UI thread.
	private List<Audio> loadedItems = null;
	private NearAudioItemAdapter adapter = null; // 附近声音列表数据适配器
	private ListView lv_audioitems;
	private HushuoServiceClient client = null;
	private StatusesClient statusesClient = null;
	/**
	 * Raw page from the last load; written on the load thread and read by handler to decide
	 * whether the page had any entries.
	 */
	JSONArray timeline = null;
	private Double longitude = null; // 经度
	private Double latitude = null; // 纬度
	/**
	 * Next page number to request; starts at 1 and grows by one after each load, whether or not
	 * that load returned data.
	 */
	private int TOTAL_PAGE = 1; // 指定页
	private int PAGE_SIZE = 10; // 指定每页多少条
	private Util util;
	private boolean isLocate = false;// 是否定位
	private boolean isFirstRun = true; // 是否是第一次进入
	/**
	 * Stays false from the start of a load until a non-empty page arrives, so once a page comes
	 * back empty no further load is started.
	 */
	private boolean isRefresh = true; // 是否需要刷新
	ProgressDialog progressDialog;
	private TextView txtLoading;
	private int accountId = 0; // 帐号ID

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		Hushuo.getInstance().addActivity(this);

		// 初始化
		client = HushuoServiceClient.getInstance(this);
		statusesClient = client.getStatusesClient();

		headerView = new TextView(this);
		headerView.setGravity(Gravity.CENTER);
		headerView.setPadding(10, 20, 10, 20);

		NearAudio.this.lv_audioitems = (ListView) this
				.findViewById(R.id.lv_al_item);
		txtLoading = (TextView) this.findViewById(R.id.loadtext);
		listItems = new ArrayList<Audio>();
		adapter = new NearAudioItemAdapter(this, listItems);
		// The header carries status text such as the location notice; it is removed once the list
		// has data, or at once when the user is not logged in.
		lv_audioitems.addHeaderView(headerView);
		lv_audioitems.setAdapter(adapter);

		if (!client.isLoged()) { // 检测用户是否登录
			Toast.makeText(this, "您还没有登录，请登录。", 1000).show();
			lv_audioitems.removeHeaderView(headerView);
		} else {
			util = new Util(this);
			isLocate = util.getBoolean(Config.IS_LOCATE);
			accountId = util.getInt(Config.ACCOUNT_ID);

			if (isLocate) {
				// Coordinates are stored as strings; a missing value falls back to 0.
				longitude = Double.valueOf(util.getString("longitude", "0")); // 获取经度
				latitude = Double.valueOf(util.getString("latitude", "0")); // 获取纬度
				// 初始化胡说列表
				Initialize();
			} else {
				// Without location the scroll listener is never registered, so no page is ever
				// requested.
				headerView.setText("您未开启定位服务，可到“我的胡说”中开启");
			}
		}
	}

	/**
	 * 初始化胡说列表
	 */
	private void Initialize() {
		// Registers listeners only; the first page is fetched from a later onScroll callback, not
		// here.
		this.lv_audioitems.setOnItemClickListener(lsn_lv_audioitems);// 注册列表项的点击事件侦听器
		this.lv_audioitems
				.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
					}

					@Override
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {
						// 首次载入列表时也会执行滚动事件，这里将第一次滚动略过
						if (isFirstRun) {
							isFirstRun = false;
						} else if (firstVisibleItem + visibleItemCount == totalItemCount) {
							// Reached when the last visible row is the last row of the list;
							// isRefresh stops a second thread from starting while one is loading.
							if (isRefresh) {
								txtLoading.setVisibility(View.VISIBLE);
								isRefresh = false;
								new LoadThread().start();
							}
						}
					}
				});
	}

	/**
	 * 向服务器获取读取范围内声音数据
	 */
	private void getData() {
		try {
			timeline = null;
			// A fresh list on each call, so handler appends only this page's items.
			loadedItems = new ArrayList<Audio>();
			// Runs on the load thread; TOTAL_PAGE and PAGE_SIZE pick the page, e.g. page 2 holding
			// up to 10 items.
			timeline = statusesClient.lbs_timeline(longitude, latitude, null,
					TOTAL_PAGE, PAGE_SIZE);
			if (timeline != null) {
				for (int i = 0; i < timeline.length(); i++) {
					// Every status must have all of these keys; a missing key throws
					// JSONException, which ends the loop and leaves loadedItems with the items
					// parsed before it.
					JSONObject status = timeline.getJSONObject(i);
					JSONObject publisher = status.getJSONObject("user");
					Audio audio = new Audio(status.getInt("id"));
					audio.setMemberName(publisher.getString("screen_name"));
					audio.setAudioName(status.getString("text"));
					audio.setHeadimage(publisher.getString("profile_image_url"));
					audio.setAudioUrl(status.getString("voice_url"));
					audio.setPublishTime(status.getString("created_at"));
					audio.setDuration(status.getInt("duration"));
					audio.setCommentsCount(status.getInt("comments_count"));
					audio.setPlayCount(status.getInt("playcount"));
					audio.setDistance(status.getInt("distance"));
					audio.setUserId(publisher.getInt("id"));
					audio.innerObject = status;
					loadedItems.add(audio);
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Created with the activity on the UI thread, so handleMessage runs there and may touch the
	 * list and views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A non-empty page is appended and loading is re-enabled. LoadThread has already
			// incremented TOTAL_PAGE, so a value of 2 means the first page came back empty; only
			// that case shows the no-posts text.
			if (NearAudio.this.timeline != null && NearAudio.this.timeline.length() > 0) {
				isRefresh = true;
				listItems.addAll(loadedItems);
				adapter.notifyDataSetChanged();
				lv_audioitems.removeHeaderView(headerView);
			} else if (TOTAL_PAGE == 2) {
				headerView.setText("附近没有胡说");
			}
			txtLoading.setVisibility(View.GONE);
		}
	};

	/**
	 * 获取列表滚动新胡说线程类
	 * 
	 */
	private class LoadThread extends Thread {
		@Override
		public void run() {
			super.run();
			getData();
			// Incremented before the message is sent, so handler sees the number of the next page
			// to load.
			TOTAL_PAGE++;

			handler.sendEmptyMessage(0); // 发送空massage对象让上面的handler执行任务
		}
	}

	/**
	 * 列表项点击事件监听
	 */
	AdapterView.OnItemClickListener lsn_lv_audioitems = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapter, View view,
				int position, long itemid) {
			// 跳转到胡说详情中去
			Intent intent = new Intent();
			// position indexes listItems directly; this matches the rows because the header is
			// removed once items have been added.
			Audio audio = NearAudio.this.listItems.get(position);
			intent.putExtra("statusId", audio.getId());
			// Posts whose author id equals the stored account id open the owner's screen; all
			// other posts open the viewer's screen.
			if (NearAudio.this.client.isLoged()
					&& NearAudio.this.accountId == audio.getUserId()) {
				intent.setClass(NearAudio.this, MyAudioInfo.class);
			} else {
				intent.setClass(NearAudio.this, OthersAudioInfo.class);
			}
			NearAudio.this.startActivity(intent);
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Resets the adapter's media player so that playback stops when the screen is no longer
		// visible.
		if (adapter != null && adapter.getMplayer() != null) {
			adapter.getMplayer().reset(); // 停止音频播放
		}
	}
}
