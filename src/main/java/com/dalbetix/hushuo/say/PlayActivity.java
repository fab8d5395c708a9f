/*
 * Preview screen for a fresh recording. On creation it builds the wave file from the temp
 * recording at the recorder's default rate and sets three 0..20 sliders to 10. The play button
 * toggles: to start, it averages the sliders into a sample rate, rewrites the wave file at that
 * rate and plays it through a new Mplayer with a wave animation; stopping or completion resets the
 * player and the button. isPlaying, rate and the three slider values are shared state between the
 * listeners, while the other buttons open the record, publish or listen screens without finishing
 * this one.
 */
package com.dalbetix.hushuo.say;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.dalbetix.hushuo.Hushuo;
import com.dalbetix.hushuo.R;
import com.dalbetix.hushuo.common.Mplayer;
import com.dalbetix.hushuo.common.Recorder;
import com.dalbetix.hushuo.home.ListenActivityGroup;
import com.dalbetix.hushuo.util.EnvironmentShare;

public class PlayActivity extends Activity {
	private Button btnRerecord, btnPublish, btnPlay, btnCancel;
	private SeekBar sbPlayProgress, sbScale, sbHalftone, sbMinitrim;
	private TextView txtCurrentTime, txtScaleNum, txtHalftoneNum, txtMinitrimNum;

	private AnimationDrawable animWave;
	private ImageView ivWave;

	/**
	 * Toggle state read by the play button; setPlayStatus also writes it.
	 */
	private boolean isPlaying = false;
	private Recorder recorder;
	private Mplayer mPlayer;
	/**
	 * Sample rate last passed to copyWaveFile; it starts at the recorder's rate and is recomputed
	 * on every play.
	 */
	private int rate = Recorder.RECORDER_SAMPLERATE;

	/**
	 * Raw slider progress in 0..20, with 10 as the centre; only these values feed the rate.
	 */
	private int scale = 10, halftone = 10, minitrim = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.play);
		Hushuo.getInstance().addActivity(this);
		findViews();
		init();
		setListeners();
	}

	private void init() {
		// The player is bound to the progress bar and the time text; each play replaces it with a
		// new one.
		mPlayer = new Mplayer(sbPlayProgress, txtCurrentTime);
		recorder = new Recorder();
		// Writes the wave file at the default rate, so the file exists before any play.
		recorder.copyWaveFile(EnvironmentShare.getTempFilename(), EnvironmentShare.getFilename(), rate);
		// init runs before setListeners, so these setProgress calls reach no listener and the
		// fields keep their initial value of 10.
		sbScale.setMax(20);
		sbScale.setProgress(10);
		sbHalftone.setMax(20);
		sbHalftone.setProgress(10);
		sbMinitrim.setMax(20);
		sbMinitrim.setProgress(10);

	}

	private void findViews() {
		btnRerecord = (Button) findViewById(R.id.btn_play_rerecord);
		btnPublish = (Button) findViewById(R.id.btn_play_publish);
		btnPlay = (Button) findViewById(R.id.btn_play_play);
		btnCancel = (Button) findViewById(R.id.btn_play_cancel);
		sbPlayProgress = (SeekBar) findViewById(R.id.sb_play_seekbar);
		sbScale = (SeekBar) findViewById(R.id.sb_play_scale);
		sbHalftone = (SeekBar) findViewById(R.id.sb_play_halftone);
		sbMinitrim = (SeekBar) findViewById(R.id.sb_play_minitrim);
		txtCurrentTime = (TextView) findViewById(R.id.txt_play_currenttime);

		txtScaleNum = (TextView) findViewById(R.id.txt_scale_num);
		txtHalftoneNum = (TextView) findViewById(R.id.txt_halftone_num);
		txtMinitrimNum = (TextView) findViewById(R.id.txt_minitrim_num);

		ivWave = (ImageView) findViewById(R.id.iv_play_waveform);
	}

	private void setListeners() {
		btnPlay.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {

				try {
					if (isPlaying) {
						// Stopping: reset the player, rewind the seek bar, restore the play image
						// and show the static wave frame.
						mPlayer.reset();
						btnPlay.setBackgroundResource(R.drawable.play_nor);
						sbPlayProgress.setProgress(0);
						isPlaying = false;

						animWave.stop();
						ivWave.setImageResource(R.drawable.wave0);
					} else {
						Log.i("Hushuo", EnvironmentShare.getTempFilename() + "  " + EnvironmentShare.getFilename()
								+ "rate:" + rate);
						// average of the three sliders (0..20) scaled to a sample rate, at least 4410,
						// since a player takes no rate under 4000
						int randomRate = (scale + halftone + minitrim) / 3;
						rate = Math.max(randomRate, 2) * 2205;
						// Example: all sliders at 10 give 10 * 2205 = 22050; all at 20 give 44100;
						// all at 0 are raised to 2 and give 4410. The wave file is rebuilt from
						// the temp recording at that rate before every play.
						recorder.copyWaveFile(EnvironmentShare.getTempFilename(), EnvironmentShare.getFilename(),
								rate);
						Log.i("Hushuo", "play");
						// A new Mplayer is created and prepared on the file just written; the
						// earlier one is dropped.
						mPlayer = new Mplayer(sbPlayProgress, txtCurrentTime);
						mPlayer.mediaPrepare(EnvironmentShare.getFilename());
						mPlayer.play();
						btnPlay.setBackgroundResource(R.drawable.stop_nor);
						isPlaying = true;

						ivWave.setImageDrawable(getResources().getDrawable(R.drawable.anim_record_wave));
						animWave = (AnimationDrawable) ivWave.getDrawable();
						animWave.start();

						// On completion this does what the stop branch does, and also stops the
						// player's time thread and disables the seek bar.
						mPlayer.getPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer mp) {
								mPlayer.stopTimeThread();
								isPlaying = false;
								btnPlay.setBackgroundResource(R.drawable.play_nor);
								mPlayer.reset();
								sbPlayProgress.setEnabled(false);

								animWave.stop();
								ivWave.setImageResource(R.drawable.wave0);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

		btnRerecord.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This activity stays on the back stack; the same holds for the publish and cancel
				// buttons.
				Intent intent = new Intent();
				intent.setClass(PlayActivity.this, RecordingActivity.class);
				startActivity(intent);

			}
		});

		btnPublish.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(PlayActivity.this, Publish.class);
				startActivity(intent);

			}
		});

		btnCancel.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(PlayActivity.this, ListenActivityGroup.class);
				startActivity(intent);

			}
		});

		sbScale.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Stores the raw progress and shows it offset by 10, so 0 reads -10 and 20 reads
				// 10; the halftone and minitrim listeners below work the same way.
				scale = progress;
				txtScaleNum.setText(String.valueOf(progress-10));
			}
		});

		sbHalftone.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				halftone = progress;
				txtHalftoneNum.setText(String.valueOf(progress-10));
			}
		});

		sbMinitrim.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				minitrim = progress;
				txtMinitrimNum.setText(String.valueOf(progress-10));
			}
		});
	}

	/**
	 * Changes only the flag; the player and the button are left as they are.
	 */
	public void setPlayStatus(boolean flag) {
		isPlaying = flag;
	}

	/**
	 * true shows the stop image and false the play image, matching the two states of the play
	 * button.
	 */
	public void setPlayButtonBg(boolean propertiy) {
		if (propertiy) {
			btnPlay.setBackgroundResource(R.drawable.stop_nor);
		} else {
			btnPlay.setBackgroundResource(R.drawable.play_nor);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Playback is paused when the screen loses focus and fully reset in onStop.
		if (mPlayer != null)
			mPlayer.pause();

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
		if (mPlayer != null)
			mPlayer.reset();
	}

}
