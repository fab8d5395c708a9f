/*
 * Loads the hot timeline once, when the activity is created, and shows it as a list of Audio rows.
 * onCreate shows the loading text and starts LoadThread, which calls statusesClient.hot_timeline()
 * off the UI thread and stores the JSON in the timeline field. The thread then messages handler on
 * the UI thread, which builds Audio objects into listItems, refreshes the adapter and hides the
 * loading text. Tapping a row opens that status in MyAudioInfo or OthersAudioInfo, depending on
 * whether its publisher is the stored account.
 */
package com.dalbetix.hushuo.square;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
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
import com.dalbetix.net.WeiboException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotAudio extends Activity {
	
	private ListView lv_audioitems;
	private List<Audio> listItems = null;
	private AudioItemAdapter adapter = null;
	
	/**
	 * Written by the load thread and read by handler after the message the thread sends. Null
	 * means the request failed.
	 */
	private JSONArray timeline = null;
	
	private HushuoServiceClient client = null;
	private StatusesClient statusesClient = null;
	
	/**
	 * Id of the signed-in account, read in onCreate and compared with each row's publisher id to
	 * choose the detail screen.
	 */
	private int accountId = 0;
	private Util util = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		
		Hushuo.getInstance().addActivity(this);
		
		Initialize();
		
		client = HushuoServiceClient.getInstance(this);
		statusesClient = client.getStatusesClient();
		
		util = new Util(this);
		accountId = util.getInt("account_id");
		
		// Stays shown until handler has processed the result, whether the load succeeded or not.
		findViewById(R.id.loadtext).setVisibility(View.VISIBLE);
		new LoadThread().start();
	}

	private void Initialize() {
		lv_audioitems = (ListView)findViewById(R.id.lv_al_item);
		listItems = new ArrayList<Audio>();
		adapter = new AudioItemAdapter(this, listItems);
		
		lv_audioitems.setAdapter(adapter);
		
		lv_audioitems.setOnItemClickListener(lsn_lv_audioitems);
	}
	
	AdapterView.OnItemClickListener lsn_lv_audioitems = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position,
				long itemid) {
			// Anyone can see the rows, but opening one needs a login; without one, only a toast is
			// shown.
			if(client.isLoged()) {
				Intent itt = new Intent();
				Audio audioItem = (Audio)listItems.get(position);
				itt.putExtra("statusId", audioItem.getId());
				// Example: with accountId 42, a row published by user 42 opens MyAudioInfo and any
				// other row opens OthersAudioInfo. Both receive the status id as the extra
				// statusId.
				if (accountId == audioItem.getUserId())
				{
					itt.setClass(HotAudio.this, MyAudioInfo.class);
				}
				else
				{
					itt.setClass(HotAudio.this, OthersAudioInfo.class);
				}
				startActivity(itt);
			}else {
				Toast.makeText(HotAudio.this, "您还没有登录，请登录。", 1000).show();
			}
		}
	};
	
	private class LoadThread extends Thread{

		@Override
		public void run() {
			getData();
			// The message is sent even when getData failed, so the loading text is always hidden.
			// Its what value is never read.
			handler.sendEmptyMessage(0);
			super.run();
		}
		
	}
	
	/**
	 * Created as a field while the activity is built on the main thread, so it is bound to the
	 * main looper and its handleMessage can touch views and listItems.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			try{
				if(timeline != null)
				{
					// A bad entry throws out of the whole loop. Rows parsed before it stay in
					// listItems, the rest are dropped, and the adapter is still refreshed below.
					for(int i=0; i<timeline.length(); i++)
					{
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
						audio.setUserId(publisher.getInt("id"));
						audio.innerObject = status;
						listItems.add(audio);
					}
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
			
			adapter.notifyDataSetChanged();
			findViewById(R.id.loadtext).setVisibility(View.GONE);
			super.handleMessage(msg);
		}
		
	};
	
	private void getData()
	{
		try
		{
			// Reset first so a failed request leaves null and handler adds nothing, rather than
			// re-adding the previous result.
			timeline = null;
			timeline = statusesClient.hot_timeline();
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (WeiboException e) {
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
		// Resets the adapter's player, if it has one, so playback stops once the screen is no
		// longer visible.
		if((adapter!= null) && (adapter.getMplayer()!=null))
			adapter.getMplayer().reset();
	}
	
}
