/*
 * Records audio for up to 59 seconds while showing a countdown and an animated waveform, then
 * hands off to PlayActivity. onCreate loads the views and starts the Recorder and the timer
 * together. It also wires three buttons: rerecord opens a fresh RecordingActivity, stop goes to
 * PlayActivity and cancel goes to ListenActivityGroup. The runnable and the buttons share the time
 * field, the recorder and the wave animation. onPause stops all three, so whichever screen comes
 * next, the recording and the countdown end when this one leaves the foreground.
 */
package com.dalbetix.hushuo.say;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.dalbetix.hushuo.Hushuo;
import com.dalbetix.hushuo.R;
import com.dalbetix.hushuo.common.Recorder;
import com.dalbetix.hushuo.home.ListenActivityGroup;
import com.dalbetix.hushuo.util.EnvironmentShare;

public class RecordingActivity extends Activity {
	
	private Button btnRerecord;
	private Button btnStop;
	private Button btnCancel;
	
	private Recorder recorder;
	
	private TextView txtRecordTime;
	private ImageView ivWave;
	
	private AnimationDrawable animWave;
	
	/**
	 * Remaining recording time in milliseconds. startTimer overwrites it before the first tick, so
	 * the countdown never starts from the 30000 set here.
	 */
	private int time = 30000;
	
	Handler handler = new Handler();
	
	// Counts down once per second; when time runs out the recording stops and playback opens
	private Runnable runTimeCount = new Runnable() {
		public void run() {
			try {
				time -= 1000;
				txtRecordTime.setText(EnvironmentShare.formatTime(time));
				
				// The wave drawable is set and started again on every tick, and animWave is
				// pointed at that new instance. The animation first runs here, one second in,
				// because onCreate only prepares it.
				ivWave.setImageDrawable(getResources().getDrawable(R.drawable.anim_record_wave));
				animWave = (AnimationDrawable) ivWave.getDrawable();
				animWave.start();
				
				// Starting from startTimer(59000), the field goes 58000, 57000 and so on. The 59th
				// tick, about 59 seconds in, reaches 0, stops the recorder and opens PlayActivity.
				if(time > 0) {
					handler.postDelayed(runTimeCount, 1000);
				}else {
					handler.removeCallbacks(runTimeCount);
					recorder.stopRecord();
					
					Intent i = new Intent();
					i.setClass(RecordingActivity.this, PlayActivity.class);
					startActivity(i);
				}
			}catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		setContentView(R.layout.recording);
		
		Hushuo.getInstance().addActivity(this);	
		
		findViews();
		
		// Only prepares the wave animation; nothing starts it until the first countdown tick.
		ivWave.setImageDrawable(getResources().getDrawable(R.drawable.anim_record_wave));
		animWave = (AnimationDrawable) ivWave.getDrawable();
		
		recorder = new Recorder();
		
		startRecord();
		
		setListeners();
		
	}
	
	private void startRecord() {
		// The countdown starts at 59000 ms, not at the field's default, and is scheduled in the
		// same call that starts the recorder.
		startTimer(59000);
		recorder.startRecord();
	}
	
	private void findViews() {
		btnRerecord = (Button) findViewById(R.id.btn_recording_rerecord);
		btnStop = (Button) findViewById(R.id.btn_recording_stoprecord);
		btnCancel = (Button) findViewById(R.id.btn_recording_cancel);
		
		txtRecordTime = (TextView) findViewById(R.id.txt_recording_recordtime);
		ivWave = (ImageView) findViewById(R.id.iv_recording_waveform);
		
	}
	
	private void setListeners() {
		btnRerecord.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only the recorder and the animation are stopped here; the pending countdown tick
				// is removed by onPause once the new RecordingActivity covers this one.
				recorder.stopRecord();
				if(animWave.isRunning()) {
					animWave.stop();
				}
				Intent i = new Intent();
				i.setClass(RecordingActivity.this, RecordingActivity.class);
				startActivity(i);
			}
		});
		
		btnStop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				recorder.stopRecord();
				
				if(animWave.isRunning()) {
					animWave.stop();
				}
				handler.removeCallbacks(runTimeCount);
				
				Intent i = new Intent();
				i.setClass(RecordingActivity.this, PlayActivity.class);
				startActivity(i);
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The wave animation is not stopped here; onPause stops it when
				// ListenActivityGroup comes to the front.
				recorder.stopRecord();
				
				handler.removeCallbacks(runTimeCount);
				
				Intent i = new Intent();
				i.setClass(RecordingActivity.this, ListenActivityGroup.class);
				startActivity(i);
			}
		});
	}
	
	/**
	 * Sets the remaining time, shows it and schedules the first tick one second later. Removing
	 * any pending tick first keeps a single countdown chain. A value of zero or less only updates
	 * the label.
	 */
	public void startTimer(int time) {
		this.time = time;
		txtRecordTime.setText(EnvironmentShare.formatTime(this.time));
		if(this.time > 0) {
			handler.removeCallbacks(runTimeCount);
	    	handler.postDelayed(runTimeCount, 1000);
	    }
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports the resume to MobclickAgent; onPause reports the matching pause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stopping here covers every exit, including the system sending the activity to the
		// background, so the recorder is told to stop and no tick stays queued.
		recorder.stopRecord();
		
		if(animWave.isRunning()) {
			animWave.stop();
		}
		handler.removeCallbacks(runTimeCount);
		
		MobclickAgent.onPause(this);
	}
	
}
