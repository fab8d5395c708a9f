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
import com.dalbetix.hushuo.common.AudioItemAdapter;
import com.dalbetix.hushuo.model.Audio;
import com.dalbetix.net.WeiboException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the audio posts of the user given by the "userId" extra (0 if absent), loading pages of 10
 * as the list reaches its end.
 */
public class HisAudio  extends Activity {
	private int userId;
	private ListView lv_audioitems;
	private List<Audio> listItems = null;
	// The page the load thread read; the handler adds it to listItems on the UI thread.
	private List<Audio> loadedItems = null;
	private TextView txtLoading;
	private Audio audio;
	private JSONArray timeline = null;
	private int TOTAL_PAGE = 1;
	private int PAGE_SIZE = 10; 
	private AudioItemAdapter adapter;
	private boolean isRefresh = true;
	private StatusesClient statusesClient = null;
	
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
	/**
	 * 初始化，得数据，初始化adapter，设置
	 */
	private void Initialize() {
		lv_audioitems = (ListView) findViewById(R.id.lv_al_item);
		txtLoading = (TextView) findViewById(R.id.loadtext);		
		listItems = new ArrayList<Audio>();
		adapter = new AudioItemAdapter(this, listItems);
		lv_audioitems.setAdapter(adapter);
		lv_audioitems.setOnItemClickListener(lsn_lv_audioitems);
		lv_audioitems.setOnScrollListener(new AbsListView.OnScrollListener() {
			// 滚动到最后一行的时候读数据
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Also true while the list is empty (0 + 0 == 0), which triggers the first page
				// load.
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					// 最后一项无数据，再重新布局
					if (isRefresh)
					{
						txtLoading.setVisibility(View.VISIBLE);
						// Cleared before the thread starts so repeated scroll callbacks cannot
						// start a second load; it is set again only when a page returned items.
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
	// 从服务器读数据，写入listItems中
	private void getData(){
		try {
			// Reset so that a failed request leaves timeline null and the handler keeps further
			// loading off.
			timeline = null;
			loadedItems = new ArrayList<Audio>();
			try {
				timeline = statusesClient.user_timeline(userId,TOTAL_PAGE, PAGE_SIZE);
			} catch (WeiboException e) {
				e.printStackTrace();
			}
			// 如果timeline为空，直接退出，说明没有数据了
			if (null == timeline) return;
				
			// A JSONException on any item stops the loop; items already collected are still shown.
			for (int i = 0; i < timeline.length(); ++i) {
				// 读出timeline 中的一个status
				JSONObject status = timeline.getJSONObject(i);
				// 从status中读出user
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
				// Keeps the raw status with the item for later use.
				audio.innerObject = status;
				loadedItems.add(audio);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
/**
 * listView 单击事件，点击后，到其他用户的audiodetail
 */
AdapterView.OnItemClickListener lsn_lv_audioitems = new AdapterView.OnItemClickListener() {
	//当某一item被单击
	public void onItemClick(AdapterView<?> arg0,//The AdapterView where the click happened
			View arg1,//The view within the AdapterView that was clicked 
			int position,//The position of the view in the adapter
			long arg3//The row id of the item that was clicked
			)
	{
		Intent intent = new Intent();
		intent.setClass(HisAudio.this, OthersAudioInfo.class);
		// position indexes listItems directly, so the list must have no header rows.
		audio = listItems.get(position);
		intent.putExtra("statusId",audio.getId());
		startActivity(intent);
	}
};
/**
 * 线程，回调函数handler，在线程外面调用
 */
private class LoadThread extends Thread {
	@Override
	public void run() {
		// getData runs off the UI thread and collects the page in loadedItems; the handler adds
		// them to listItems on the UI thread.
		super.run();
		getData();
		// The page advances even when the request failed, so a failed page is skipped on the next
		// load.
		TOTAL_PAGE = TOTAL_PAGE + 1;
		handler.sendEmptyMessage(0);
	}
}
// 回调函数，更新数据
Handler handler = new Handler() {
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		// An empty or failed page leaves isRefresh false, so scrolling never loads again in this
		// screen.
		if (timeline != null && timeline.length() > 0) {
			// 在线程中重新获取数据，adapter中就有了新的数据，然后更新
			listItems.addAll(loadedItems);
			adapter.notifyDataSetChanged();
			isRefresh = true;
		}
		txtLoading.setVisibility(View.GONE);
	}
};
/*停止播放*/
@Override
protected void onStop() 
{
	super.onStop();
	// Resets the shared player so audio stops when the screen is no longer visible.
	if (adapter != null)
	{
		if (adapter.getMplayer() != null)
			adapter.getMplayer().reset();
	}
}
}
