/*
 * Lists a given user's followers from the service's followers call, loading a further page
 * whenever the list is scrolled to its last row. A LoadThread runs getData off the UI thread into
 * loadedItems, advances TOTAL_PAGE and posts to handler. The handler appends the page to listItems
 * on the UI thread and reopens loading. fillListView offers the same fetch through an AsyncTask
 * with a progress dialog. isRefresh allows only one load at a time.
 */
package com.dalbetix.hushuo.listen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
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
import com.dalbetix.hushuo.common.UserItemAdapter;
import com.dalbetix.hushuo.model.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HisFans  extends Activity {
	private UserItemAdapter adapter;
	private List<User> listItems = null;
	// The page the load thread read; the handler adds it to listItems on the UI thread.
	private List<User> loadedItems = null;
	private ListView lvList;
	private User user;
	private TextView txtLoading;
	/**
	 * Whose followers are listed; 0 when the intent carries no "userId".
	 */
	private int userId;
	private JSONArray usersArray;
	private StatusesClient statusesClient = null;
	
	private int TOTAL_PAGE = 1;
	private int PAGE_SIZE = 10; 

	private boolean isRefresh = true;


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
	private void Initialize() {
		lvList = (ListView) findViewById(R.id.lv_al_item);
		txtLoading = (TextView) findViewById(R.id.loadtext);

		listItems = new ArrayList<User>();
		adapter = new UserItemAdapter(this, listItems);
		lvList.setAdapter(adapter);
		lvList.setOnItemClickListener(lsn_lv_audioitems);
		lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// An empty list gives 0 + 0 == 0, so the first scroll callback fetches page 1.
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					if (isRefresh)
					{
						txtLoading.setVisibility(View.VISIBLE);
						// Set before the thread starts so that callbacks arriving during the load
						// don't start another.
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
	// 利用异步线程去填充节目类表
		private void fillListView() {
			// onPreExecute and onPostExecute run on the UI thread around the getData call in
			// doInBackground, so the dialog is shown before the fetch and listItems changes only
			// after it.
			AsyncTask<Void, Void, Void> requesTimeLineTask = new AsyncTask<Void, Void, Void>() {
				ProgressDialog progressDialog;

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					progressDialog.dismiss();
					// Appends whatever getData collected, even an empty page; unlike handler, it
					// leaves isRefresh and TOTAL_PAGE unchanged.
					listItems.addAll(loadedItems);
					adapter.notifyDataSetChanged();

				}

				@Override
				protected void onPreExecute() {
					progressDialog = new ProgressDialog(HisFans.this);
					progressDialog
							.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setMessage("加载数据...");
					progressDialog.show();
					super.onPreExecute();
				}

				@Override
				protected void onProgressUpdate(Void... values) {
					super.onProgressUpdate(values);
				}

				@Override
				protected Void doInBackground(Void... arg0) {
					getData();
					return null;
				}
			};
			requesTimeLineTask.execute();
		}
		//获取数据，参照hisaudio
	private void getData(){
		try {
			 usersArray = null;
			 loadedItems = new ArrayList<User>();
				// A failure here is caught by the outer catch of any Exception, which also leaves
				// usersArray null.
				usersArray = statusesClient.followers(userId, TOTAL_PAGE, PAGE_SIZE);
			
				if (usersArray != null){
					// A JSONException on any entry ends the loop; users already read stay in
					// loadedItems and are still shown.
					for (int i = 0; i < usersArray.length(); ++i) {
						user = new User();
						JSONObject publisher = usersArray.getJSONObject(i);
						// The latest status is optional; users without one keep no last-post text.
						if (publisher.has("status")){
							JSONObject  status = publisher.getJSONObject("status");
							user.setLastHushuoName(status.getString("text"));
						}
						user.setUserId(publisher.getInt("id"));
						user.setUserName(publisher.getString("screen_name"));
						user.setHeadimage(publisher.getString("profile_image_url"));
						user.setUserInfo(publisher.toString());
						loadedItems.add(user);
							
					}
				}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * listView 单击事件，点击后，到其他用户的id
	 */
	AdapterView.OnItemClickListener lsn_lv_audioitems = new AdapterView.OnItemClickListener() {
		//当某一item被单击
		public void onItemClick(AdapterView<?> arg0,//The AdapterView where the click happened
				View arg1,//The view within the AdapterView that was clicked 
				int position,//The position of the view in the adapter
				long arg3//The row id of the item that was clicked
				)
		{
			User users = listItems.get(position);
			Intent intent=new Intent();
			intent.setClass(HisFans.this, OthersInfo.class);
			intent.putExtra("otherUserId",users.getUserId());
			startActivity(intent);		
		} 
	};
	//利用线程
	private class LoadThread extends Thread {
		@Override
		public void run() {
			super.run();
			getData();
			// Moves on to the next page whether or not the fetch succeeded.
			TOTAL_PAGE = TOTAL_PAGE + 1;
			handler.sendEmptyMessage(0);
		}
	}

	// 回调函数，更新数据
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A null or empty page leaves isRefresh false, so this screen loads nothing further.
			if (usersArray != null && usersArray.length() > 0) {
				listItems.addAll(loadedItems);
				adapter.notifyDataSetChanged();
				isRefresh = true;
			}
			// Hidden in every case, so the loading text doesn't stay after a failed or empty
			// fetch.
			txtLoading.setVisibility(View.GONE);
		}
	};

}
