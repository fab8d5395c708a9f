/*
 * Lists the audio posts filed under one tag, which arrives in the intent as "tag" along with its
 * "subjectCount" text, and loads them ten at a time through TagsClient.tags_timeline. Reaching the
 * bottom of the list starts a LoadThread. That thread stores the raw page in timeline, advances
 * TOTAL_PAGE and posts message 0. The handler then parses the page into Audio objects on the UI
 * thread and appends them to listItems, which backs the AudioItemAdapter. A tap opens MyAudioInfo
 * for the user's own posts or OthersAudioInfo for anyone else's, but only when the client is
 * logged in. The adapter's player is reset when the screen stops.
 */
package com.dalbetix.hushuo.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.dalbetix.hushuo.Hushuo;
import com.dalbetix.hushuo.HushuoServiceClient;
import com.dalbetix.hushuo.R;
import com.dalbetix.hushuo.TagsClient;
import com.dalbetix.hushuo.common.AudioItemAdapter;
import com.dalbetix.hushuo.listen.OthersAudioInfo;
import com.dalbetix.hushuo.model.Audio;
import com.dalbetix.hushuo.mycenter.MyAudioInfo;
import com.dalbetix.hushuo.util.Util;
import com.dalbetix.net.WeiboException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分类音频列表
 * 
 */
public class AudioListOfCategory extends Activity {

	private Button btnBack;
	private Button btnHome;
	private TextView txtTitle;
	private ListView lvList = null;
	private AudioItemAdapter adapter;
	private List<Audio> listItems = null;
	private HushuoServiceClient client = null;
	private TagsClient tagsClient = null;
	private JSONArray timeline = null;
	private String tag = null;
	private String subjectCount = null;
	/**
	 * Next page to request; it is already one past the fetched page by the time getList runs,
	 * which getList relies on to recognise the first page.
	 */
	private int TOTAL_PAGE = 1;
	private int PAGE_SIZE = 10;
	/**
	 * Set to false when a load starts and to true again only after a page with entries is parsed,
	 * so an empty or failed page ends paging.
	 */
	boolean isRefresh = true;
	/**
	 * Makes the scroll listener ignore its first callback; loading starts on a later callback
	 * where the last visible position reaches the item count.
	 */
	boolean isFirstRun = true;
	private int accountId = 0;
	private Util util = null;
	private Audio audio;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.audiolist_of_categories);
		Hushuo.getInstance().addActivity(this);
		listItems = new ArrayList<Audio>();
		adapter = new AudioItemAdapter(this, listItems);
		// listItems and the adapter must exist before findViews, because findViews attaches the
		// adapter to the list.
		findViews();
		tag = getIntent().getStringExtra("tag");
		subjectCount = getIntent().getStringExtra("subjectCount");
		// The intent must carry "tag". Tags longer than six characters are cut: "abcdefgh" with
		// "(12)" shows "abcdef...(12)", while "abc" shows "abc(12)".
		if (tag.length() > 6) {
			txtTitle.setText(tag.substring(0, 6) + "..." + subjectCount);
		} else {
			txtTitle.setText(tag + subjectCount);
		}

		client = HushuoServiceClient.getInstance(this);
		tagsClient = client.getTagsClient();
		util = new Util(this);
		// The stored account id is compared with each post's user id on tap to choose between the
		// two detail screens.
		accountId = util.getInt("account_id");
		btnBack.setOnClickListener(lsn_btn_back);
		btnHome.setOnClickListener(lsn_btnHome);
		lvList.setOnItemClickListener(lsn_lv_audioitems);
		lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (isFirstRun) {
					isFirstRun = false;
				} else if (firstVisibleItem + visibleItemCount == totalItemCount
						&& isRefresh) {
					isRefresh = false;
					findViewById(R.id.txt_aoc_load).setVisibility(View.VISIBLE);
					new LoadThread().start();
				}
			}
		});

	}

	private void findViews() {
		btnBack = (Button) findViewById(R.id.btn_aoc_back);
		btnHome = (Button) findViewById(R.id.btn_aoc_home);
		txtTitle = (TextView) findViewById(R.id.txt_aoc_title);
		lvList = (ListView) findViewById(R.id.lv_aoc_list);
		lvList.setAdapter(adapter);
	}

	// 获取标签音频列表
	private void getData() {
		// Reset first, so a failed request leaves null and getList adds nothing for this page.
		timeline = null;
		try {
			timeline = tagsClient.tags_timeline(tag, TOTAL_PAGE, PAGE_SIZE);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (WeiboException e) {
			e.printStackTrace();
		}

	}

	private void getList() {
		try {
			if (timeline != null && timeline.length() >= 1) {
				for (int i = 0; i < timeline.length(); i++) {
					JSONObject status = timeline.getJSONObject(i);
					JSONObject user = status.getJSONObject("user");
					// Each status becomes one Audio. The author's name, avatar and id come from
					// the nested "user" object, and the rest comes from the status itself.
					audio = new Audio(status.getInt("id"));
					audio.setMemberName(user.getString("name"));
					audio.setAudioName(status.getString("text"));
					audio.setHeadimage(user.getString("profile_image_url"));
					audio.setPublishTime(status.getString("created_at"));
					audio.setDuration(status.getInt("duration"));
					audio.setCommentsCount(status.getInt("comments_count"));
					audio.setPlayCount(status.getInt("playcount"));
					audio.setAudioUrl(status.getString("voice_url"));
					audio.setUserId(user.getInt("id"));
					// The raw status JSON stays attached to the Audio alongside the parsed fields.
					audio.innerObject = status;
					listItems.add(audio);
					adapter.notifyDataSetChanged();
					// Loading is allowed again only once at least one entry has been added.
					isRefresh = true;
				}
			} else if (TOTAL_PAGE == 2) {
				Toast.makeText(this, "哎呦，还没有人发布这个音频呢！",
						1000).show();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 获取数据线程
	class LoadThread extends Thread {
		@Override
		public void run() {
			super.run();

			getData();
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
				getList();
				// The loading text is hidden after every fetch, including empty or failed ones.
				findViewById(R.id.txt_aoc_load).setVisibility(View.GONE);
				break;
			}

		}
	};

	View.OnClickListener lsn_btn_back = new View.OnClickListener() {
		public void onClick(View v) {
			AudioListOfCategory.this.finish();
		}
	};

	/**
	 * 音频列表项单击监听器
	 * 
	 */
	AdapterView.OnItemClickListener lsn_lv_audioitems = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapter, View view,
				int position, long itemid) {

			if (client.isLoged()) {
				Intent intent = new Intent();
				// The tapped item is read from listItems, which is the list the adapter shows, so
				// the position lines up with it.
				audio = listItems.get(position);
				if (accountId == audio.getUserId())
					intent.setClass(AudioListOfCategory.this, MyAudioInfo.class);
				else
					intent.setClass(AudioListOfCategory.this,
							OthersAudioInfo.class);
				// Detail screens receive only the status id, not the parsed Audio.
				intent.putExtra("statusId", audio.getId());
				startActivity(intent);
			} else
				Toast.makeText(AudioListOfCategory.this, "您还没登录，请登录 。",
						1000).show();
		}
	};

	View.OnClickListener lsn_btnHome = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			// Starts ListenActivityGroup without finishing this activity, so this activity stays
			// on the back stack.
			intent.setClass(AudioListOfCategory.this, ListenActivityGroup.class);
			AudioListOfCategory.this.startActivity(intent);
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		// 友盟
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 友盟
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Resetting the adapter's player on stop keeps audio started from this list from playing
		// on once the screen is no longer visible.
		if (adapter != null && adapter.getMplayer() != null)
			adapter.getMplayer().reset();
	}
}
