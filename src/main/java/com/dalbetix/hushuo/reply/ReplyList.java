/*
 * Shows the comments on one status, with statusId taken from the intent, as a list of Audio rows
 * loaded page by page. Reaching the end of the list starts a LoadThread, which fetches page
 * TOTAL_PAGE of PAGE_SIZE items into timeline and loadedItems and advances TOTAL_PAGE. It then
 * signals handler, which on the UI thread appends the page to listItems and re-arms loading.
 * isRefresh is the shared flag that keeps a second load from starting while one is running.
 * onScroll is the only place a load starts, so the first page is fetched too when the list end is
 * reported while the list holds only its header.
 */
package com.dalbetix.hushuo.reply;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.dalbetix.hushuo.Hushuo;
import com.dalbetix.hushuo.HushuoServiceClient;
import com.dalbetix.hushuo.R;
import com.dalbetix.hushuo.StatusesClient;
import com.dalbetix.hushuo.common.ReplyItemAdapter;
import com.dalbetix.hushuo.listen.OthersInfo;
import com.dalbetix.hushuo.model.Audio;
import com.dalbetix.hushuo.mycenter.MyInfo;
import com.dalbetix.hushuo.util.Util;
import com.dalbetix.net.WeiboException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReplyList extends Activity {
	
	private TextView txtTitle;
	private Button btnBack;
	private TextView txtLoading;
	private Button btnReply;
	private ListView lv_audioitems;
	
	/**
	 * The list that the adapter displays; it is changed only on the UI thread, in handleMessage.
	 */
	private List<Audio> listItems = null;
	// The page the load thread read; the handler adds it to listItems on the UI thread.
	private List<Audio> loadedItems = null;
	private ReplyItemAdapter adapter = null;
	ProgressDialog progressDialog;
	private TextView headerView;
	
	private int statusId=0;
	
	private int accountId=0;
	
	private int TOTAL_PAGE = 1;
	private int PAGE_SIZE = 10;
	private int commentsCount=0;
	
	//用来控制listview是否在进行数据刷新
	private boolean isRefresh=true;
	
	private HushuoServiceClient client = null;
	private StatusesClient statusesClient = null;
	private JSONArray timeline = null;
	private Util util=null;
		
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A null timeline means comments() threw; the loading label is hidden and isRefresh
			// stays false.
			if(timeline!=null){
				if(timeline.length()>0){
					// If parsing failed partway, loadedItems holds the rows read before the error,
					// and those rows are still appended.
					listItems.addAll(loadedItems);
					adapter.notifyDataSetChanged();
					isRefresh=true;
					// Once real rows exist the header is removed, so list positions from then on
					// index listItems directly.
					lv_audioitems.removeHeaderView(headerView);
				}else if(TOTAL_PAGE==2){
					headerView.setText("还没有用户在这边扯淡哦");
				}
			}
			txtLoading.setVisibility(View.GONE);
		}
	};	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reply);
		Hushuo.getInstance().addActivity(this);
		findViews();
		statusId=getIntent().getIntExtra("statusId", 0);
		commentsCount=getIntent().getIntExtra("comments_count", 0);
		client = HushuoServiceClient.getInstance(ReplyList.this);
		statusesClient = client.getStatusesClient();
		util=new Util(this);
		accountId=util.getInt("account_id");
		headerView=new TextView(ReplyList.this);
		headerView.setGravity(Gravity.CENTER);
		headerView.setPadding(10, 20, 10, 0);
		Initialize();
		setListeners();
	}
	
	

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}



	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}



	@Override
	protected void onStop() {
		super.onStop();
		// Resets the adapter's shared player so playback stops when the screen is no longer
		// visible.
		if(adapter!=null&&adapter.getMplayer()!=null){
			adapter.getMplayer().reset();
		}
	}



	private void findViews(){
		txtTitle=(TextView)findViewById(R.id.txt_rp_title);
		btnBack=(Button)findViewById(R.id.btn_rp_back);
		txtLoading=(TextView)findViewById(R.id.txt_rp_load);
		btnReply=(Button)findViewById(R.id.btn_rp_reply);
		lv_audioitems=(ListView)findViewById(R.id.lv_rp_list);
	}
	
	private void setListeners(){
		btnBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		btnReply.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(ReplyList.this, ReplyRecord.class);
				intent.putExtra("statusId", statusId);
				startActivity(intent);
				// Finishing here means the list is reached again through the new ReplyList that
				// ReplyPlay starts after a successful send.
				finish();
			}
		});
		
		lv_audioitems.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// Fires when the last row is visible; for example, 0 first + 10 visible == 10
				// total. isRefresh blocks repeat triggers while the load thread is running.
				if(firstVisibleItem+visibleItemCount==totalItemCount&&isRefresh){
					//listview滑到底部加载
					txtLoading.setVisibility(View.VISIBLE);
					isRefresh=false;
					new LoadThread().start();
				}
			}
		});
		
		lv_audioitems.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// Rows whose user is the logged-in account, by the id saved at login or
				// registration, open MyInfo; all other rows open OthersInfo with that user's id.
				int userId=listItems.get(position).getUserId();
				Intent intent=new Intent();
				if(userId==accountId){
					intent.setClass(ReplyList.this, MyInfo.class);
				}else{
					intent.setClass(ReplyList.this, OthersInfo.class);
					intent.putExtra("otherUserId", userId);
				}
				startActivity(intent);
				finish();
			}
		});
	}
	
	private void Initialize(){
		// The count comes from the intent and is not updated as pages load.
		txtTitle.setText("扯一下("+commentsCount+")");
		listItems = new ArrayList<Audio>();
		adapter = new ReplyItemAdapter(ReplyList.this, listItems);
		// Not selectable: the header only carries the empty-list message, and a tap on it opens no row.
		lv_audioitems.addHeaderView(headerView, null, false);
		lv_audioitems.setAdapter(adapter);

	}
	
	private class LoadThread extends Thread{
		@Override
		public void run() {
			super.run();
			getData();
			// Advanced even when the request failed, before the handler runs; handleMessage relies
			// on this order for its TOTAL_PAGE==2 test.
			TOTAL_PAGE++;
			handler.sendEmptyMessage(0);
		}
	}
	
	//获取评论数据
	private void getData() {
		try {
			// Cleared before the call so a thrown exception leaves null for the handler instead of
			// the previous page.
			timeline = null;
			// A fresh list for each page, so the handler appends only the rows from this request.
			loadedItems = new ArrayList<Audio>();
			timeline = statusesClient.comments(statusId, TOTAL_PAGE,PAGE_SIZE);
			for (int i = 0; i < timeline.length(); i++){
				JSONObject status = timeline.getJSONObject(i);
				JSONObject publisher = status.getJSONObject("user");
				
				Audio audio = new Audio(status.getInt("id"));
				audio.setMemberName(publisher.getString("screen_name"));
				audio.setHeadimage(publisher.getString("profile_image_url"));
				audio.setAudioUrl(status.getString("voice_url"));
				audio.setPublishTime(status.getString("created_at"));
				audio.setUserId(publisher.getInt("id"));
				loadedItems.add(audio);
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (WeiboException e) {
			e.printStackTrace();
		}
	}
}
