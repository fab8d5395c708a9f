/*
 * Shows one audio status, fetched by the statusId extra, and lets the user play it, open its
 * author's profile or reply list, like it and favorite it. onCreate wires the views and listeners,
 * then a LoadThread fetches the status off the UI thread and posts message 0 to handler, which
 * fills the views. Like and favorite requests also run on their own threads, store the server
 * reply in the shared respone field and post messages 1 and 2, so view updates happen in handler
 * on the UI thread. Playback follows the isPlaying and isFirstPlay flags, which the play listener,
 * the completion callback and onStop keep in step.
 */
package com.dalbetix.hushuo.listen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

public class OthersAudioInfo extends Activity {

	private ImageView iv_head;
	private TextView txtUserName;
	private TextView txtTitle;
	private TextView txtLabel;
	private TextView txtCurrentTime;
	private Button btnBack;
	private Button btnPlay;
	private Button btnReply;
	private Button btnCreateFavorite;
	private Button btnLike;
	private SeekBar sbProgress;
	private RelativeLayout rlUser;

	/**
	 * isPlaying tells whether audio is sounding now; isFirstPlay true means no prepared Mplayer
	 * exists yet, so the next press must create and prepare one rather than resume.
	 */
	private boolean isPlaying = false;
	private boolean isFirstPlay = true;
	/**
	 * The loaded status, which is null until the LoadThread finishes and stays null if the fetch
	 * fails.
	 */
	JSONObject status;
	/**
	 * Holds the last like or favorite reply, written on a worker thread before it posts its
	 * message and read by handler for message 1 or 2.
	 */
	JSONObject respone = null;
	private HushuoServiceClient client = null;
	private FavoritesClient favoritesClient = null;
	private StatusesClient statusesClient = null;
	/**
	 * Defaults to 0 when the intent carries no statusId extra.
	 */
	private int statusId = 0;
	/**
	 * The like count shown on btnLike is seeded from love_count and then raised locally on each
	 * successful like; it is never fetched again.
	 */
	private int like = 0;
	private int commentsCount = 0;

	private ProgressDialog progressDialog;

	private Mplayer mPlayer;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.others_audio_info);
		Hushuo.getInstance().addActivity(this);

		// Views must be found before setListeners and init touch them, and client must exist
		// before init asks whether the user is logged in.
		findViews();
		client = HushuoServiceClient.getInstance(this);
		favoritesClient = client.getFavoritesClient();
		statusesClient = client.getStatusesClient();
		statusId = getIntent().getIntExtra("statusId", 0);
		setListeners();
		init();
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("加载中...");
		// The dialog stays up until handler receives message 0, which arrives whether or not the
		// fetch succeeded.
		progressDialog.show();
		new LoadThread().start();
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	};

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	};

	private void init() {
		// When nobody is logged in, reply, favorite, like and the head image are disabled, but the
		// author row stays clickable.
		if (!client.isLoged()) {
			btnReply.setEnabled(false);
			btnCreateFavorite.setEnabled(false);
			btnLike.setEnabled(false);
			iv_head.setEnabled(false);
		}
	}

	private void setInfo() {
		// Fields are set in order, and the first missing key (or a null status) throws into the
		// catch, leaving that field and every later one at its layout default; for example, a
		// status without tags still shows its name and title but not the label, counts or
		// duration.
		try {
			like = status.getInt("love_count");
			ImageLoadTask task = new ImageLoadTask(iv_head);
			task.execute(status.getJSONObject("user").getString(
					"profile_image_url"));
			String screen_name = status.getJSONObject("user").getString(
					"screen_name");
			txtUserName.setText(screen_name);
			txtTitle.setText(status.getString("text"));
			txtLabel.setText(status.getString("tags"));
			btnLike.setText("我喜欢(" + like + ")");
			btnReply.setText("扯一下(" + status.getInt("comments_count") + ")");
			txtCurrentTime.setText(Util.formatDuration(status.getInt("duration")));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void findViews() {
		iv_head = (ImageView) findViewById(R.id.im_oai_head);
		btnBack = (Button) findViewById(R.id.btn_oai_back);
		btnPlay = (Button) findViewById(R.id.btn_oai_play);
		btnReply = (Button) findViewById(R.id.btn_oai_reply);
		btnLike = (Button) findViewById(R.id.btn_oai_like);
		btnCreateFavorite = (Button) findViewById(R.id.btn_oai_favorite);
		txtUserName = (TextView) findViewById(R.id.txt_oai_name);
		txtTitle = (TextView) findViewById(R.id.txt_oai_titlecontent);
		txtLabel = (TextView) findViewById(R.id.txt_oai_labelcontent);
		txtCurrentTime = (TextView) findViewById(R.id.txt_oai_currenttime);
		sbProgress = (SeekBar) findViewById(R.id.oai_seekBar);
		rlUser = (RelativeLayout) findViewById(R.id.rl_oai_memberinfo);
	}

	private void setListeners() {
		rlUser.setOnClickListener(lsnRlUser);
		btnBack.setOnClickListener(lsn_btn_back);
		btnPlay.setOnClickListener(lsn_btnPlay);
		btnReply.setOnClickListener(lsn_btnReply);
		btnCreateFavorite.setOnClickListener(lsn_btnCreateFavorite);
		btnLike.setOnClickListener(lsn_btnLike);
	}

	/**
	 * Leaves status null when the request or parsing fails; the author area, reply, like and
	 * favorite then do nothing.
	 */
	private void getData() {
		try {
			status = statusesClient.show(statusId);
		} catch (WeiboException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private class LoadThread extends Thread {
		@Override
		public void run() {
			// The network call blocks, so it runs here, and message 0 is always posted afterwards
			// so the progress dialog closes even on failure.
			super.run();
			getData();
			Message msg = new Message();
			msg.what = 0;
			handler.sendMessage(msg);
		}
	}

	View.OnClickListener lsn_btn_back = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			OthersAudioInfo.this.finish();
		}
	};

	View.OnClickListener lsn_btnPlay = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				// There are three cases: if playing, pause; if never prepared or reset by onStop,
				// build an Mplayer bound to the seek bar and time text and prepare voice_url;
				// otherwise resume the existing player.
				if (isPlaying) {
					mPlayer.pause();
					btnPlay.setBackgroundResource(R.drawable.play_nor);
					isPlaying = false;
				} else {
					if (isFirstPlay) {
						mPlayer = new Mplayer(OthersAudioInfo.this, sbProgress,
								txtCurrentTime);
						// If status is null, getString throws before isFirstPlay and isPlaying
						// change, so the catch leaves the button and flags as they were.
						mPlayer.prepareAndPlay(status.getString("voice_url"));
						isFirstPlay = false;
					} else {
						mPlayer.play();
					}
					btnPlay.setBackgroundResource(R.drawable.pause_nor);
					isPlaying = true;
					// The completion listener is set again on every start; when playback finishes
					// it returns to the not-playing state but keeps isFirstPlay false, so the next
					// press calls play() on the same player.
					mPlayer.getPlayer().setOnCompletionListener(
							new MediaPlayer.OnCompletionListener() {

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
	};

	View.OnClickListener lsnRlUser = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (status == null) return;
			Intent intent = new Intent();
			intent.setClass(OthersAudioInfo.this, OthersInfo.class);
			// If user_id is missing the intent still starts, and OthersInfo then reads its default
			// id of 0.
			try {
				intent.putExtra("otherUserId", status.getInt("user_id")); //当前声音作者id
			} catch (JSONException e) {
				e.printStackTrace();
			}
			startActivity(intent);
		}
	};

	View.OnClickListener lsn_btnReply = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (status == null) return;
			try {
				Intent intent = new Intent();
				intent.setClass(OthersAudioInfo.this, ReplyList.class);
				// Both values come from the status as it was loaded; this screen does not refresh
				// the comment count.
				intent.putExtra("statusId", status.getInt("id"));
				intent.putExtra("comments_count",status.getInt("comments_count"));//跳转到评论列表
				startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	View.OnClickListener lsn_btnLike = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The request runs on LikeThread, and handler updates the label when message 1
			// arrives.
			if (status != null) new LikeThread().start();
		}
	};

	View.OnClickListener lsn_btnCreateFavorite = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (status != null) new FavoriteThread().start();
		}
	};

	private class FavoriteThread extends Thread {
		@Override
		public void run() {
			super.run();
			try {
				// respone is cleared first, so a failed request leaves null and handler skips the
				// update instead of acting on an older reply.
				respone = null;
				respone = favoritesClient.create(status.getInt("id"));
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

	private class LikeThread extends Thread {
		@Override
		public void run() {
			super.run();
			// Cleared before the request for the same reason as in FavoriteThread: a failure must
			// leave null for handler.
			respone = null;
			try {
				respone = favoritesClient.love(status.getInt("id"));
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
	 * Created on the UI thread along with the activity, so handleMessage runs there; 0 means the
	 * status loaded, 1 is a like reply and 2 is a favorite reply.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				progressDialog.dismiss();
				setInfo();
				break;
			case 1:
				try {
					if (respone != null) {
						if (respone.getBoolean("success") == true) {
							// For example, with love_count 5 the label shows 5, and a reply with
							// success true makes it 6; a false success leaves it unchanged, and a
							// missing one throws into the catch.
							like += 1;
							btnLike.setText("我喜欢(" + like + ")");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 2:
				try {
					if (respone != null) {
						// success true and false choose the two toasts; the else-if reads the same
						// key again, so a missing key throws into the catch and shows nothing.
						if (respone.getBoolean("success") == true) {
							Toast.makeText(OthersAudioInfo.this, "收藏成功",
									1000).show();
						}else if(respone.getBoolean("success") == false){
							Toast.makeText(OthersAudioInfo.this, "已收藏",
									1000).show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

	@Override
	protected void onStop() {
		super.onStop();
		if (mPlayer != null) {
			// Only a player that is still playing is reset; isFirstPlay then forces a fresh
			// prepare on the next press, and the button shows play again. A paused player is kept
			// as it is.
			if (isPlaying) {
				mPlayer.reset();
				isFirstPlay = true;
				isPlaying = false;
				btnPlay.setBackgroundResource(R.drawable.play_nor);
			}
		}
	}
}
