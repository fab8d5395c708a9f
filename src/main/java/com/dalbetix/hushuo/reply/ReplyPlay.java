/*
 * Previews a recorded reply and publishes it to the status given by statusId. The play button
 * toggles, through isPlaying, between starting a new Mplayer on the recorded file with a wave
 * animation and resetting it; playback ending by itself restores the stopped state. Publishing,
 * allowed only while the client is logged in, runs LameEncodeTask. That task encodes the WAV to
 * MP3, uploads it through statusesClient.reply, and stores the result in status for onPostExecute.
 * On success the activity opens ReplyList and finishes; Re-record returns to ReplyRecord with the
 * same statusId.
 */
package com.dalbetix.hushuo.reply;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.dalbetix.hushuo.Hushuo;
import com.dalbetix.hushuo.HushuoServiceClient;
import com.dalbetix.hushuo.R;
import com.dalbetix.hushuo.StatusesClient;
import com.dalbetix.hushuo.common.Mplayer;
import com.dalbetix.hushuo.util.EnvironmentShare;
import com.dalbetix.hushuo.util.Util;
import com.dalbetix.lame.Encoder;
import com.dalbetix.net.WeiboException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ReplyPlay extends Activity {
	
	private Button btnRerecord;
	private Button btnPublish;
	private Button btnPlay;
	private Button btnCancel;
	private SeekBar sbPlayProgress;
	private TextView txtCurrentTime;
	private ImageView ivWave;
	
	private AnimationDrawable animWave;
	
	private Mplayer mPlayer;
	private boolean isPlaying=false;
	
	private int statusId;
	
	private Util util;
	
	//Status客户端
	private HushuoServiceClient client = null;
	private StatusesClient statusesClient = null;
	/**
	 * Written by the background task and read in onPostExecute; a non-null value is the only
	 * success signal.
	 */
	JSONObject status = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reply_play);
		Hushuo.getInstance().addActivity(this);
		statusId=getIntent().getIntExtra("statusId", 0);
		Log.i("Hushuo", "statusId:"+statusId);
		findViews();
		init();		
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



	private void init(){
		util=new Util(this);
		client = HushuoServiceClient.getInstance(ReplyPlay.this);
		statusesClient = client.getStatusesClient();
		// Created up front so that onStop has a player to reset even if play was never pressed.
		mPlayer=new Mplayer(sbPlayProgress, txtCurrentTime);
	}

	private void findViews(){
		btnRerecord=(Button)findViewById(R.id.rep_back);
		btnPublish=(Button)findViewById(R.id.btn_rep_publish);
		btnPlay=(Button)findViewById(R.id.btn_rep_play);
		btnCancel=(Button)findViewById(R.id.rep_cancel);
		sbPlayProgress=(SeekBar)findViewById(R.id.rep_seekBar);
		txtCurrentTime=(TextView)findViewById(R.id.txt_rep_currenttime);
		ivWave=(ImageView)findViewById(R.id.iv_rep_waveform);
	}
	
	private void setListeners(){
		btnPlay.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
					// 播放和停止
					if (isPlaying){
						// isPlaying only becomes true after the play branch has assigned animWave,
						// so animWave is set whenever this branch runs.
						mPlayer.reset();
						btnPlay.setBackgroundResource(R.drawable.play_nor);
						isPlaying = false;
						sbPlayProgress.setProgress(0);
						animWave.stop();
						ivWave.setImageResource(R.drawable.wave0);
					}else{
						// Each play builds a new player on the recorded file; the previous one was
						// already reset by stop or completion.
						mPlayer=new Mplayer(sbPlayProgress, txtCurrentTime);
						mPlayer.mediaPrepare(EnvironmentShare.getFilename());
						mPlayer.play();
						btnPlay.setBackgroundResource(R.drawable.stop_nor);
						isPlaying = true;
						ivWave.setImageDrawable(getResources().getDrawable(R.drawable.wave_animation));
						animWave = (AnimationDrawable)ivWave.getDrawable();
						animWave.start();
						// Completion restores the same stopped look as a manual stop and also
						// disables the seek bar.
						mPlayer.getPlayer().setOnCompletionListener(new OnCompletionListener() {
							
							@Override
							public void onCompletion(MediaPlayer mp) {
								isPlaying = false;
								btnPlay.setBackgroundResource(R.drawable.play_nor);
								mPlayer.reset();
								sbPlayProgress.setProgress(0);
								sbPlayProgress.setEnabled(false);
								animWave.stop();
								ivWave.setImageResource(R.drawable.wave0);
							}
						});
					}				
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		btnRerecord.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 返回录音页面重新录制
				Intent intent=new Intent();
				intent.setClass(ReplyPlay.this, ReplyRecord.class);
				intent.putExtra("statusId", statusId);
				startActivity(intent);
				finish();;
			}
		});
		
		btnPublish.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				boolean isLoged=client.isLoged();
				// When the client is not logged in, the click does nothing.
				if(isLoged){
					// 将录音文件转码并发送
					encodeToMp3AndSend();
				}

			}
		});
		
		btnCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	


	
	// 异步执行lame压缩和发送回复
	private class LameEncodeTask extends AsyncTask<String, Void, Void> {
		private Encoder lame;
		/**
		 * Not cancelable, so the dialog stays up until onPostExecute dismisses it after encoding
		 * and upload finish.
		 */
		private ProgressDialog spinner = new ProgressDialog(ReplyPlay.this);
		private File input;
		private File output;
		/**
		 * 0 means no error so far; -3 and -4 are failures to open or set up the encoder, and -5 is
		 * a failure during encoding. Each later step runs only while the code is still 0.
		 */
		private int errorCode;

		public LameEncodeTask() {
			spinner.setCancelable(false);
			// No errors so far!
			errorCode = 0;
		}

		protected void onPreExecute() {
			spinner.setMessage("正在压缩文件并发送...");
			spinner.show();
		}

		@Override
		protected Void doInBackground(String... params) {
			// The files involved in the conversion.
			input = new File(params[0]);
			output = new File(params[1]);

			// Initialize the encoder and go
			lame = new Encoder(input, output);
			try {
				lame.initialize();
				lame.setPreset(Encoder.LAME_PRESET_STANDARD);
			} catch (FileNotFoundException e) {
				errorCode = -3;
			} catch (IOException e) {
				errorCode = -4;
			}

			if (errorCode == 0)
				try {
					lame.encode();
				} catch (IOException e) {
					errorCode = -5;
				}
			
			// Reset so a reply from an earlier run is not read as success.
			status = null;
			// Only send the reply when encoding succeeded
			if (errorCode == 0)
				try {
					// Uploads from the same literal path that encodeToMp3AndSend passes as the
					// output file; the two must change together.
					status = statusesClient.reply("status", statusId, "/sdcard/hushuo/temp.mp3");
				} catch (WeiboException e) {
					e.printStackTrace();
					Log.i("Hushuo", "reply we:" + e.toString());
				} catch (JSONException e) {
					e.printStackTrace();
					Log.i("Hushuo", "reply je:" + e.toString());
				}

			// Clean up everything!
			lame.cleanup();			
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			spinner.dismiss();
			
			// Encode errors and upload exceptions both end here as null, so they show the same
			// failure toast; the errorCode value is not shown to the user.
			if (status != null) {
				Toast.makeText(ReplyPlay.this, "发送成功", 500).show();
				Intent intentSuccess=new Intent();
				intentSuccess.setClass(ReplyPlay.this, ReplyList.class);
				intentSuccess.putExtra("statusId", statusId);
				startActivity(intentSuccess);
				// Finished so that Back from the refreshed list does not return to this preview.
				finish();
			} else {
				Toast.makeText(ReplyPlay.this, "发送失败 ", 500).show();
			}
		}

	}
	
	private void encodeToMp3AndSend(){

		// 输入和输出文件
		String inF = "/sdcard/hushuo/temp.wav";
		String outF = "/sdcard/hushuo/temp.mp3";

		// The order matters: doInBackground reads params[0] as the WAV input and params[1] as the
		// MP3 output.
		new LameEncodeTask().execute(new String[] { inF, outF });
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if(mPlayer!=null){
			// Resets whichever player is current, so playback stops when the screen is hidden.
			mPlayer.reset();
		}		
	}
}
