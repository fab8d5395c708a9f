/*
 * Shows another user's profile, chosen by the otherUserId extra, and lets the viewer follow or
 * unfollow them, chat with them, or open their audio, followed and follower lists. A LoadThread
 * fetches the user off the UI thread and posts message 3; handler then records the ids and calls
 * setInfo, which, for a logged-in viewer, starts isFriendThread to ask whether the viewer already
 * follows this user (message 0). The follow button picks addFriendThread or deleteFriendThread
 * from isMyFriend, and their replies come back as messages 1 and 2. Worker threads only write
 * fields and post codes; handler makes the view changes.
 */
package com.dalbetix.hushuo.listen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.dalbetix.hushuo.AccountClient;
import com.dalbetix.hushuo.FriendshipsClient;
import com.dalbetix.hushuo.Hushuo;
import com.dalbetix.hushuo.HushuoServiceClient;
import com.dalbetix.hushuo.R;
import com.dalbetix.hushuo.chat.ChatActivity;
import com.dalbetix.hushuo.common.ImageLoadTask;
import com.dalbetix.hushuo.common.Mplayer;
import com.dalbetix.hushuo.home.ListenActivityGroup;
import com.dalbetix.hushuo.util.Util;
import com.dalbetix.net.WeiboException;

import org.json.JSONException;
import org.json.JSONObject;

public class OthersInfo extends Activity {

	private ImageView ivHead;
	private Button btn_AddFriend;
	private Button btn_back;
	private Button btnHomepage;
	private LinearLayout btn_hisaudio;
	private LinearLayout btn_hisconcern;
	private LinearLayout btn_hisfans;
	private Button btn_sendhim;
	private TextView txtUserName;
	private String otherUserName;
	private TextView txtHisAudioNum;
	private TextView txtHisConcernNum;
	private TextView txtHisFansNum;
	private String userJsonStr = null;
	/**
	 * The loaded user, which is null until LoadThread finishes and stays null if the fetch failed.
	 */
	private JSONObject userJsonObj;
	/**
	 * Holds the reply to the last follow or unfollow request; it is null after a failed request.
	 */
	private JSONObject jsonRespone = null;
	/**
	 * Tells whether the viewer follows this user, which decides the request the follow button
	 * sends; only the worker threads and handler change it.
	 */
	private boolean isMyFriend = false;
	private boolean isPlaying = false;
	private boolean isFirstPlay = true;
	/**
	 * The viewer's own id is read from util in handler case 3 before setInfo runs, so
	 * isFriendThread has it; it is 0 until then.
	 */
	private int accountId = 0;
	/**
	 * Defaults to 0 if the intent has no otherUserId extra.
	 */
	private int otherUserId = 0;
	private Util util;
	private HushuoServiceClient client = null;
	private AccountClient accountClient = null;
	private FriendshipsClient friendshipsClient = null;
	private Mplayer mPlayer = null;

	private ProgressDialog progressDialog;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.others_info);
		Hushuo.getInstance().addActivity(this);

		findViews();
		client = HushuoServiceClient.getInstance(this);
		friendshipsClient = client.getFriendshipClient();
		accountClient = client.getAccountClient();
		otherUserId = getIntent().getIntExtra("otherUserId", 0);
		util = new Util(this);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("加载中...");
		progressDialog.show();
		new LoadThread().start();
		// Listeners are attached right after the load starts, so taps can arrive before the data
		// does, while otherUserName is still null.
		setListeners();
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	};

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	};

	@Override
	protected void onStop() {
		super.onStop();
		if (mPlayer != null) {
			if (isPlaying) {
				mPlayer.reset();
				isFirstPlay = true;
			}
		}
	}

	private void setInfo() {
		// Only handler case 3 calls this, and only with a non-null user; a missing key throws into
		// the catch and skips the rest, including the friendship check.
		try {
			txtUserName.setText(userJsonObj.getString("screen_name"));
			txtHisAudioNum
					.setText(String.valueOf(userJsonObj.getInt("statuses_count")));
			txtHisConcernNum
					.setText(String.valueOf(userJsonObj.getInt("friends_count")));
			txtHisFansNum.setText(String.valueOf(userJsonObj
					.getInt("followers_count")));
			ImageLoadTask task = new ImageLoadTask(ivHead);
			task.execute(userJsonObj.getString("profile_image_url"));
			if (client.isLoged()) {
				btn_AddFriend.setEnabled(true);
				// isFriendThread is a single Thread object, and a Thread can be started only once,
				// so setInfo must run at most once per activity.
				isFriendThread.start();
			} else {
				btn_AddFriend.setEnabled(false);
			}
		} catch (JSONException e) {
			Log.e("Hushuo", e.toString());
			e.printStackTrace();
		}
	}

	private void findViews() {
		ivHead = (ImageView) findViewById(R.id.im_oi_head);
		btn_AddFriend = (Button) findViewById(R.id.btn_oi_changehead);
		btn_back = (Button) findViewById(R.id.btn_oi_back);
		btnHomepage = (Button) findViewById(R.id.btn_oi_homepage);
		btn_hisaudio = (LinearLayout) findViewById(R.id.ll_oi_taaudio);
		btn_hisconcern = (LinearLayout) findViewById(R.id.ll_oi_taconcern);
		btn_hisfans = (LinearLayout) findViewById(R.id.ll_oi_tafans);
		btn_sendhim = (Button) findViewById(R.id.btn_oi_sendhim);
		txtUserName = (TextView) findViewById(R.id.txt_oi_name);
		txtHisAudioNum = (TextView) findViewById(R.id.txt_oi_taaudionum);
		txtHisConcernNum = (TextView) findViewById(R.id.txt_oi_taconcernnum);
		txtHisFansNum = (TextView) findViewById(R.id.txt_oi_tafansnum);
	}

	private void setListeners() {
		btn_back.setOnClickListener(lsn_btn_back);
		btnHomepage.setOnClickListener(lsn_btnHomepage);
		btn_hisaudio.setOnClickListener(lsn_btn_hisaudio);
		btn_hisconcern.setOnClickListener(lsn_btn_hisconcern);
		btn_hisfans.setOnClickListener(lsn_btn_hisfans);
		btn_sendhim.setOnClickListener(lsn_btn_sendhim);
		btn_AddFriend.setOnClickListener(lsn_btn_AddFriend);
	}

	private void getData() {
		try {
			// Failures are only printed and leave userJsonObj null, which handler case 3 checks.
			userJsonObj = accountClient.userShow(otherUserId);
		} catch (WeiboException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	Thread isFriendThread = new Thread() {
		@Override
		public void run() {
			try {
				// Asks for the follow relation between accountId and otherUserId; on failure
				// isMyFriend keeps its earlier value (false at first), and message 0 is still
				// sent.
				isMyFriend = friendshipsClient.exists(accountId,
						otherUserId);
			} catch (WeiboException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Message msg = new Message();
			msg.what = 0;
			handler.sendMessage(msg);
			super.run();
		}
	};

	private class addFriendThread extends Thread {
		@Override
		public void run() {
			// Cleared first so handler judges success only by whether this request produced a
			// reply; an error leaves null and brings up the failure toast.
			jsonRespone = null;
			try {
				jsonRespone = friendshipsClient.create(otherUserId);
			} catch (WeiboException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Message msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);
			super.run();
		}
	}

	private class deleteFriendThread extends Thread {
		@Override
		public void run() {
			// Cleared before the request so a failed unfollow leaves null and handler shows the
			// failure toast.
			jsonRespone = null;
			try {
				jsonRespone = friendshipsClient.destroy(otherUserId);
			} catch (WeiboException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Message msg = new Message();
			msg.what = 2;
			handler.sendMessage(msg);
			super.run();
		}
	}

	// 获取数据线程
	private class LoadThread extends Thread {
		@Override
		public void run() {
			super.run();
			getData();
			Message msg = new Message();
			msg.what = 3;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Created on the UI thread, so every view change happens there; 0 means the follow check is
	 * done, 1 is a follow reply, 2 is an unfollow reply and 3 means the user loaded.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (isMyFriend) {
					btn_AddFriend.setText("取消关注");
				} else {
					btn_AddFriend.setText("关注TA");
				}
				break;
			case 1:
				// Any non-null reply counts as success, and its content is not inspected.
				if (jsonRespone != null) {
					isMyFriend = true;
					btn_AddFriend.setText("取消关注");
				} else {
					Toast.makeText(OthersInfo.this, "关注失败", 1000).show();
				}
				break;
			case 2:
				if (jsonRespone != null) {
					isMyFriend = false;
					btn_AddFriend.setText("关注TA");
				} else {
					Toast.makeText(OthersInfo.this, "取消关注失败", 1000).show();
				}
				break;
			case 3:
				progressDialog.dismiss();
				// On a failed load the dialog closes, but the views keep their layout defaults and
				// no ids are saved.
				if (userJsonObj != null) {
					try {
						otherUserName = userJsonObj.getString("screen_name");
						// Saves the viewed user's id through util, then reads account_id the same
						// way; accountId must be set here, before setInfo starts isFriendThread.
						util.saveInt("otheruser_id", otherUserId);
						accountId = util.getInt("account_id");
						setInfo();
						Log.i("Hushuo", "accountId:" + accountId + "  otherUserId:"
								+ otherUserId);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	View.OnClickListener lsn_btn_AddFriend = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Picks the request from the current isMyFriend, and the label changes only when the
			// reply arrives in handler.
			if (isMyFriend == true) {
				new deleteFriendThread().start();
			} else {
				new addFriendThread().start();
			}
		}
	};

	View.OnClickListener lsn_btn_back = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};

	View.OnClickListener lsn_btnHomepage = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			// Opens ListenActivityGroup with no extras, so nothing about this user is passed on.
			intent.setClass(OthersInfo.this, ListenActivityGroup.class);
			startActivity(intent);
		}
	};

	View.OnClickListener lsn_btn_sendhim = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(OthersInfo.this, ChatActivity.class);
			intent.putExtra("userId", otherUserId);
			// otherUserName is set only in handler case 3, so it is null if the load has not
			// finished or has failed.
			intent.putExtra("userName", otherUserName);
			startActivity(intent);
		}
	};

	View.OnClickListener lsn_btn_hisaudio = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(OthersInfo.this, HisActivityGroup.class);
			Bundle bundle = new Bundle();
			// page selects the list HisActivityGroup opens: 0 for this user's audio, 1 for the
			// followed list and 2 for followers; the id and name go in the same bundle.
			bundle.putInt("page", 0);
			bundle.putInt("userId", otherUserId);
			bundle.putString("userName", otherUserName);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};

	View.OnClickListener lsn_btn_hisconcern = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(OthersInfo.this, HisActivityGroup.class);
			Bundle bundle = new Bundle();
			bundle.putInt("page", 1);
			bundle.putInt("userId", otherUserId);
			bundle.putString("userName", otherUserName);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};

	View.OnClickListener lsn_btn_hisfans = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(OthersInfo.this, HisActivityGroup.class);
			Bundle bundle = new Bundle();
			bundle.putInt("page", 2);
			bundle.putInt("userId", otherUserId);
			bundle.putString("userName", otherUserName);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};
}
