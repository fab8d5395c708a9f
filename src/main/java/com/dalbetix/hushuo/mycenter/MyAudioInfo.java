/*
 * Shows one audio status, loaded by the "statusId" intent extra, and lets the user play it, like
 * it, delete it or open its replies. Network calls run on short worker threads (load, like,
 * delete), and each posts a message code to `handler`, which updates the views on the main thread.
 * The workers and the handler share `status` and `respone`. The play button switches between pause
 * and play through `isPlaying` and `isFirstPlay`, and the first press builds the `Mplayer`.
 */
package com.dalbetix.hushuo.mycenter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.dalbetix.hushuo.FavoritesClient;
import com.dalbetix.hushuo.Hushuo;
import com.dalbetix.hushuo.HushuoServiceClient;
import com.dalbetix.hushuo.R;
import com.dalbetix.hushuo.StatusesClient;
import com.dalbetix.hushuo.common.ImageLoadTask;
import com.dalbetix.hushuo.common.Mplayer;
import com.dalbetix.hushuo.reply.ReplyList;
import com.dalbetix.hushuo.util.Util;
import com.dalbetix.net.WeiboException;

import org.json.JSONException;
import org.json.JSONObject;

public class MyAudioInfo extends Activity {

	private ImageView iv_head;
	private Button btn_back, btnDelete, btnPlay, btnLike, btnReply;
	private RelativeLayout rlUser;
	private TextView txtUserName, txtTitle, txtLabel, txtCurrentTime;
	private SeekBar sbProgress;

	private Mplayer		mPlayer;
	/**
	 * `isFirstPlay` true means no `Mplayer` has been built yet, or `onStop` reset the old one, so
	 * the next play press must build one. `isPlaying` matches the icon on the play button.
	 */
	private boolean		isPlaying = false, isFirstPlay = true;

	private HushuoServiceClient client = null;
	private StatusesClient statusesClient = null;
	private FavoritesClient favoritesClient = null;
	/**
	 * `status` holds the result of `statusesClient.show`. `respone` holds the result of the latest
	 * like or delete, and each worker sets it to null before its request, so a failed request
	 * leaves it null.
	 */
	JSONObject status, respone;

	/**
	 * Defaults to 0 when the intent carries no "statusId" extra.
	 */
	private int statusId = 0;
	/**
	 * Cached "love_count"; a successful like increments this copy instead of reloading the status.
	 */
	private int like = 0;

	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.myaudio_info);

		findViews();
		Hushuo.getInstance().addActivity(this);

		statusId = getIntent().getIntExtra("statusId", 0);

		client = HushuoServiceClient.getInstance(this);
		statusesClient = client.getStatusesClient();

		setListeners();

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("加载中...");
		// The handler's case 1 dismisses this dialog whether or not the load succeeded.
		progressDialog.show();
		new LoadThread().start();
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

	private class LoadThread extends Thread {

		@Override
		public void run() {
			super.run();
			try {
				// On either exception `status` stays null, but the message is still sent, so the
				// dialog closes and the views stay empty.
				status = statusesClient.show(statusId);
			} catch (WeiboException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Message msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Fills the views from `status` in order. A missing key throws and skips every later step,
	 * e.g. with no "tags" the name and title are shown but the like count and avatar are not.
	 */
	private void setInfo() {
		try {
			txtUserName.setText(status.getJSONObject("user").getString("screen_name"));
			txtTitle.setText(status.getString("text"));
			txtLabel.setText(status.getString("tags"));
			like = status.getInt("love_count");
			btnLike.setText("我喜欢(" + like + ")");
			btnReply.setText("扯一下(" + status.getInt("comments_count") + ")");
			txtCurrentTime.setText(Util.formatDuration(status.getInt("duration")));
			// Loads the avatar into `iv_head` asynchronously.
			ImageLoadTask task = new ImageLoadTask(iv_head);
			task.execute(status.getJSONObject("user").getString("profile_image_url"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Built while the activity is constructed on the main thread, so messages that workers send
	 * run on the UI thread. Codes: 0 is a delete result, 1 a finished load, 2 a like result.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					try {
						// On success this opens `MyCenterActivityGroup` on page 0 (the own-audio
						// tab). This activity is not finished.
						if (respone != null && respone.getBoolean("success")) {
							Toast.makeText(MyAudioInfo.this, "已删除", 1000).show();
							Intent intent = new Intent();
							intent.setClass(MyAudioInfo.this, MyCenterActivityGroup.class);
							intent.putExtra("page", 0);
							startActivity(intent);
						} else {
							Toast.makeText(MyAudioInfo.this, "连接异常", 1000).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case 1:
					progressDialog.dismiss();
					if (status != null) {
						setInfo();
					}
					break;
				case 2:
					if (respone != null) {
						try {
							// The count grows only when the server reports "success" true;
							// otherwise the press is ignored silently.
							if (respone.getBoolean("success")) {
								like++;
								btnLike.setText("我喜欢(" + like + ")");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
			}
		}
	};

	private void findViews() {
		iv_head = (ImageView) findViewById(R.id.im_mai_head);
		btn_back = (Button) findViewById(R.id.btn_mai_back);
		btnDelete = (Button) findViewById(R.id.btn_mai_delete);
		btnPlay = (Button) findViewById(R.id.btn_mai_play);
		btnLike = (Button) findViewById(R.id.btn_mai_like);
		txtUserName = (TextView) findViewById(R.id.txt_mai_name);
		txtTitle = (TextView) findViewById(R.id.txt_mai_titlecontent);
		txtLabel = (TextView) findViewById(R.id.txt_mai_labelcontent);
		txtCurrentTime = (TextView) findViewById(R.id.txt_mai_currenttime);
		sbProgress = (SeekBar) findViewById(R.id.mai_seekBar);
		btnReply = (Button) findViewById(R.id.btn_mai_reply);
		rlUser = (RelativeLayout) findViewById(R.id.rl_mai_memberinfo);
	}

	private void setListeners() {
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Like, delete and reply do nothing while the status is not loaded.
				if (status != null) new DeleteThread().start();
			}
		});

		btnLike.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (status != null) new LikeThread().start();
			}
		});

		btnReply.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (status == null) return;
				Intent intent = new Intent();
				intent.setClass(MyAudioInfo.this, ReplyList.class);
				try {
					intent.putExtra("statusId", statusId);
					intent.putExtra("comments_count", status.getInt("comments_count"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				startActivity(intent);
			}
		});

		btnPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// A press pauses when playing. Otherwise the first press builds a player and
					// prepares it from "voice_url", and later presses resume the same player.
					if (isPlaying) {
						mPlayer.pause();
						btnPlay.setBackgroundResource(R.drawable.play_nor);
						isPlaying = false;
					} else {
						if (isFirstPlay) {
							mPlayer = new Mplayer(MyAudioInfo.this, sbProgress, txtCurrentTime);
							// If `status` is still null this throws, the catch below swallows it,
							// and `isFirstPlay` stays true, so the next press tries again.
							mPlayer.prepareAndPlay(status.getString("voice_url"));
							isFirstPlay = false;
						} else {
							mPlayer.play();
						}
						btnPlay.setBackgroundResource(R.drawable.pause_nor);

						isPlaying = true;

						// Attached again on every play press. On completion it shows the play icon
						// and zeroes the progress bar but keeps `isFirstPlay` false, so the next
						// press calls `play()` on the existing player.
						mPlayer.getPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer mp) {
								isPlaying = false;
								mPlayer.stopTimeThread();
								btnPlay.setBackgroundResource(R.drawable.play_nor);
								sbProgress.setProgress(0);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		rlUser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Opens `MyInfo` without extras.
				intent.setClass(MyAudioInfo.this, MyInfo.class);
				startActivity(intent);
			}
		});
	}

	private class LikeThread extends Thread {
		public void run() {
			super.run();
			try {
				favoritesClient = client.getFavoritesClient();
				respone = null;
				// `respone` was nulled just before, so if this call throws, the handler's case 2
				// sees null and changes nothing.
				respone = favoritesClient.love(status.getInt("id"));
			} catch (WeiboException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Message msg = new Message();
			msg.what = 2;
			handler.sendMessage(msg);
		}
	}

	private class DeleteThread extends Thread {
		public void run() {
			respone = null;
			// When not logged in no request is made, `respone` stays null, and the handler shows
			// the connection error toast.
			if (client.isLoged()) {
				try {
					respone = statusesClient.destroy(status.getInt("id"));
				} catch (JSONException e) {
					e.printStackTrace();
					Log.i("Hushuo", e.toString());
				} catch (WeiboException e) {
					e.printStackTrace();
				}
			}
			Message msg = new Message();
			msg.what = 0;
			handler.sendMessage(msg);
			super.run();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Resetting forces the next press to build a new player, because isFirstPlay goes back to
		// true. isPlaying goes back to false, so that press plays.
		if (mPlayer != null && isPlaying) {
			mPlayer.reset();
			isFirstPlay = true;
			isPlaying = false;
			btnPlay.setBackgroundResource(R.drawable.play_nor);
		}
	}

}
