/*
 * Polls the server every 20 seconds for new messages, new replies and the follower count, and
 * posts a status-bar notification for each kind of news; polling starts only if the user is logged
 * in when the service is created. A repeating Runnable on the handler reloads the last seen ids
 * and count through Util, then starts three worker threads. Each thread stores its JSON result in
 * a field and sends the handler a message with what 0, 1 or 2. The handler reads that field, saves
 * the newest id or count back through Util and shows the notification. All three notifications
 * share one id, so a newer one replaces the one on screen.
 */
package com.dalbetix.hushuo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.dalbetix.hushuo.mycenter.MyCenterActivityGroup;
import com.dalbetix.hushuo.reply.ReplyList;
import com.dalbetix.hushuo.util.Util;
import com.dalbetix.net.WeiboException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotifyingService extends Service {

	/**
	 * One notification id serves every notice, and onDestroy cancels it; a reply notice posted
	 * after a message notice replaces it rather than adding a second entry.
	 */
	private static int MOOD_NOTIFICATIONS = R.layout.listen;

	private NotificationManager mNM;

	private HushuoServiceClient client = null;

	private MessageClient messageClient = null;

	/**
	 * Each of these fields is written by one worker thread and read by the handler once that
	 * thread's message arrives. The matching fetch method sets it to null first, so a failed
	 * request leaves null and the handler skips that case.
	 */
	private JSONObject jsonRespone = null;

	private JSONArray newReplyRespone = null;

	private JSONObject newFollowersRespone = null;

	private Util util = null;

	/**
	 * These values are reloaded from Util at the start of each poll and passed to the worker
	 * threads as the since-id and the baseline follower count.
	 */
	private int lastMessageId = 0;

	private int lastReplyId = 0;

	private int followersCount = 0;

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Case 0 handles new messages, 1 new replies and 2 followers, matching the what values
			// sent by LoadThread, CheckNewReply and CheckNewFriends.
			switch (msg.what) {
			case 0:
				if (jsonRespone == null) {
					break;
				}
				try {
					if (jsonRespone.getInt("message_count") <= 0) {
						break;
					}
					// The stored id advances to message_max only when message_count is positive,
					// so an empty check keeps the old since-id for the next poll.
					showNotification(jsonRespone.getInt("message_count"));
					util.saveInt("lastMessageId", jsonRespone
							.getInt("message_max"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 1:
				try {
					if (newReplyRespone == null || newReplyRespone.length() <= 0) {
						break;
					}
					// Only the first reply entry is used: its replyid becomes the next since-id,
					// and its subjectid and count are passed to the reply list.
					JSONObject jsonObject = newReplyRespone.getJSONObject(0);
					util.saveInt("lastReplyId", jsonObject.getInt("replyid"));
					showReplyNotification(jsonObject.getInt("subjectid"),
							jsonObject.getInt("count"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 2:
				try {
					if (newFollowersRespone == null) {
						break;
					}
					int newCount = newFollowersRespone.getInt("count");
					// The count is stored even when it falls, so the next comparison starts from
					// it. For example, stored 5 and server 7 notifies and stores 7; the next poll
					// that sees 7 again stays silent.
					util.saveInt("followersCount", newCount);
					if(newCount > followersCount){
						showNewFirendNotification();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}

	};

	private Runnable runnable = new Runnable() {
		public void run() {
			// Re-posting first keeps the 20 s cycle going whatever the checks below do;
			// removeCallbacks in onDestroy ends it.
			handler.postDelayed(runnable, 20000);
			lastMessageId = util.getInt("lastMessageId");
			lastReplyId = util.getInt("lastReplyId");
			followersCount = util.getInt("followersCount");
			Log.i("Hushuo", "lastMessageId:"+lastMessageId);
			// Each thread reads the fields loaded just above, so the loads must come before the
			// starts.
			new LoadThread().start();
			new CheckNewReply().start();
			new CheckNewFriends().start();
		}
	};

	@Override
	public void onCreate() {
		Log.i("Hushuo", "onServiceCreate");
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		client = HushuoServiceClient.getInstance(this);
		messageClient = client.getMessageClient();
		util = new Util(this);
		// If the user is not logged in, nothing is scheduled and no polling happens for this
		// service instance.
		if(client.isLoged() == true){
			handler.postDelayed(runnable, 20000);
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.i("Hushuo", "onServiceStart");
	}

	@Override
	public void onDestroy() {
		Log.i("Hushuo", "onServiceDestory");
		mNM.cancel(MOOD_NOTIFICATIONS);
		handler.removeCallbacks(runnable);
	}

	private class LoadThread extends Thread {
		@Override
		public void run() {
			super.run();
			getRespone(lastMessageId);
			Message msg = new Message();
			msg.what = 0;
			handler.sendMessage(msg);
		}
	}

	private void getRespone(int since_id) {
		try {
			jsonRespone = null;
			Log.i("Hushuo", "since_id:"+since_id);
			// The last seen message id is passed so the server reports only newer messages; an
			// exception leaves jsonRespone null.
			jsonRespone = messageClient.check_newmessage(since_id);
		} catch (WeiboException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private class CheckNewReply extends Thread {
		@Override
		public void run() {
			super.run();
			Log.i("Hushuo", "lastReplyId:"+lastReplyId);
			getNewReply(lastReplyId);
			Message msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);
		}
	}

	private void getNewReply(int since_id) {
		newReplyRespone = null;
		try {
			newReplyRespone = messageClient.check_newreply(since_id);
		} catch (WeiboException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private class CheckNewFriends extends Thread {
		@Override
		public void run() {
			super.run();
			getNewFriends(followersCount);
			Message msg = new Message();
			msg.what = 2;
			handler.sendMessage(msg);
		}
	}

	private void getNewFriends(int followersCount) {
		newFollowersRespone = null;
		try {
			newFollowersRespone = messageClient.check_newfollowers();
		} catch (WeiboException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The binder only delegates to the default onTransact, so a bound client gets a handle but
		// no custom calls.
		return mBinder;
	}

	private final IBinder mBinder = new Binder() {
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			return super.onTransact(code, data, reply, flags);
		}
	};

	private void showNotification(int message_count) {
		CharSequence text = "新信息";

		Notification notification = new Notification(R.drawable.iconle, null,
				System.currentTimeMillis());

		Intent intent = new Intent();
		intent.setClass(this, MyCenterActivityGroup.class);
		// The new-follower notice targets the same class with page 2 and the same request code 0,
		// so FLAG_UPDATE_CURRENT replaces the extra on the shared PendingIntent rather than
		// creating a second one.
		intent.putExtra("page", 4);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		notification.setLatestEventInfo(this, "胡说", text, contentIntent);
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		mNM.notify(MOOD_NOTIFICATIONS, notification);
	}

	private void showReplyNotification(int statusId, int comments_count) {
		CharSequence text = "有人跟你扯啦";

		Notification notification = new Notification(R.drawable.iconle, null,
				System.currentTimeMillis());

		Intent intent = new Intent();
		intent.setClass(this, ReplyList.class);
		// The subject id and reply count from the first reply entry travel to ReplyList as extras.
		intent.putExtra("statusId", statusId);
		intent.putExtra("comments_count", comments_count);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		notification.setLatestEventInfo(this, "胡说", text, contentIntent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		mNM.notify(MOOD_NOTIFICATIONS, notification);
	}

	private void showNewFirendNotification(){
		CharSequence text = "您有新粉丝";

		Notification notification = new Notification(R.drawable.iconle, null,
				System.currentTimeMillis());

		Intent intent = new Intent();
		intent.setClass(this, MyCenterActivityGroup.class);
		intent.putExtra("page", 2);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		notification.setLatestEventInfo(this, "胡说", text, contentIntent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		mNM.notify(MOOD_NOTIFICATIONS, notification);
	}
}
