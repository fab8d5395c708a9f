/*
 * Press-and-hold recording screen for replying to a status. Pressing the record button starts a
 * Recorder, a wave animation and a 30-second countdown posted on a Handler. Releasing the button,
 * or the countdown reaching zero, stops the recorder, copies the temp recording into the wave file
 * at the recorder's sample rate, and opens ReplyPlay with the same statusId before finishing. The
 * time field is shared by the touch listener and the countdown runnable, and its value decides
 * which of the two ends the recording.
 */
package com.dalbetix.hushuo.reply;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.dalbetix.hushuo.Hushuo;
import com.dalbetix.hushuo.R;
import com.dalbetix.hushuo.common.Recorder;
import com.dalbetix.hushuo.util.EnvironmentShare;

public class ReplyRecord extends Activity {
	private Button btnRecord, btnBack;
	private TextView txtRecordtime;

	private AnimationDrawable animWave;
	private ImageView ivWave;

	private Recorder recorder;

	/**
	 * Milliseconds left in the countdown; startTimer sets it and runTimeCount lowers it by 1000
	 * per tick.
	 */
	private int time = 0;

	Handler handler = new Handler();
	private int statusId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reply_record);
		Hushuo.getInstance().addActivity(this);
		// Defaults to 0 when the extra is absent; it is passed unchanged to ReplyPlay.
		statusId = getIntent().getIntExtra("statusId",0);
		findViews();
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
	
	private void findViews() {
		btnRecord = (Button) findViewById(R.id.btn_rer_record);
		btnBack = (Button) findViewById(R.id.btn_rer_back);
		txtRecordtime = (TextView) findViewById(R.id.txt_rer_recordtime);
		ivWave = (ImageView) findViewById(R.id.iv_rer_waveform);
	}

	private void setListeners() {
		btnBack.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btnRecord.setOnTouchListener(new Button.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Sets time to 30000 before recording starts, so a release during the
					// countdown sees time > 0 and ends the recording itself.
					startTimer(30000);
					recorder = new Recorder();
					recorder.startRecord();
					ivWave.setImageDrawable(getResources().getDrawable(R.drawable.wave_animation));
					animWave = (AnimationDrawable) ivWave.getDrawable();
					animWave.start();

					Log.i("Hushuo", "startPress");
					break;

				case MotionEvent.ACTION_UP:
					Log.i("Hushuo", "up");
					// Once the countdown has ended the recording, the release has nothing left to do.
					if (time <= 0) break;
					animWave.stop();
					ivWave.setImageResource(R.drawable.wave0);
					// Cancels the pending tick so the countdown can't also stop the recorder and
					// start ReplyPlay a second time.
					handler.removeCallbacks(runTimeCount);
					recorder.stopRecord();
					recorder.copyWaveFile(EnvironmentShare.getTempFilename(), EnvironmentShare.getFilename(),
							Recorder.RECORDER_SAMPLERATE);
					
					Intent intent = new Intent();
					intent.setClass(ReplyRecord.this, ReplyPlay.class);
					intent.putExtra("statusId", statusId);
					startActivity(intent);
					finish();
					break;
				}
				// Returning false lets the button's own touch handling run as well.
				return false;
			}
		});
	}

	/**
	 * Each tick subtracts 1000 ms, shows the remaining time and reschedules itself while time > 0.
	 * Starting from 30000, the 30th tick brings time to 0 and takes the else branch, which ends
	 * the recording the same way a release does.
	 */
	private Runnable runTimeCount = new Runnable() {
		@Override
		public void run() {

			try {
				time = time - 1000;
				txtRecordtime.setText(EnvironmentShare.formatTime(time));
				if (time > 0) {
					handler.postDelayed(runTimeCount, 1000);
				} else {
					handler.removeCallbacks(runTimeCount);
					animWave.stop();
					ivWave.setBackgroundResource(R.drawable.frequencybg);
					recorder.stopRecord();
					recorder.copyWaveFile(EnvironmentShare.getTempFilename(), EnvironmentShare.getFilename(),
							Recorder.RECORDER_SAMPLERATE);
					Intent intent = new Intent();
					intent.setClass(ReplyRecord.this, ReplyPlay.class);
					intent.putExtra("statusId", statusId);
					startActivity(intent);
					finish();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * The parameter shadows the field, so this.time is needed. Removing any pending tick first
	 * keeps at most one tick queued; with a value of 0 or less only the text is updated and
	 * nothing is scheduled.
	 */
	public void startTimer(int time) {
		this.time = time;
		txtRecordtime.setText(EnvironmentShare.formatTime(this.time));
		if (this.time > 0) {
			handler.removeCallbacks(runTimeCount);
			handler.postDelayed(runTimeCount, 1000);
		}

	}

}
