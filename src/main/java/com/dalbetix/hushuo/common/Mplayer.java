/*
 * Plays one audio source at a time through a MediaPlayer held in a static field, and mirrors its
 * position onto a SeekBar and a TextView that counts down the remaining time. prepareAndPlay
 * prepares asynchronously behind a progress animation and starts playback once the source is
 * ready; alternatively, mediaPrepare, or loadAudio followed by setAudioLength, prepares
 * synchronously before play. While audio plays, updateThread reposts itself on the Handler every
 * 50 ms to move the seek bar and update the countdown, until reset, stop, destroy or
 * stopTimeThread removes it. Dragging the seek bar seeks the player.
 */
package com.dalbetix.hushuo.common;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalbetix.hushuo.R;

import java.io.IOException;

//音频播放
public class Mplayer {
	/**
	 * Static, so every Mplayer shares one player, and each constructor releases the previous one
	 * before replacing it.
	 */
	private static MediaPlayer mediaPlayer;
	private boolean isPlaying = false;
	/**
	 * duration is the prepared length in milliseconds, read by updateThread, formatTime callers
	 * and getDuration.
	 */
	private int duration, progress;
	private SeekBar seekBar;
	private TextView txtCurrentTime;
	private AnimationDrawable animProgress;
	private Context context;
	/**
	 * The Handler binds to the looper of the thread that constructs this Mplayer, so updateThread
	 * runs there.
	 */
	Handler handler = new Handler();
	Runnable updateThread = new Runnable() {
		public void run() {
			//获得现在播放位置并设置成播放进度条的值
			seekBar.setProgress(mediaPlayer.getCurrentPosition());
			// Shows remaining time, duration minus position, only while that is not negative; for
			// example, duration 65000 and position 5000 give 60000, shown as "01:00".
			if(mediaPlayer.getCurrentPosition()<=duration) {
				txtCurrentTime.setText(formatTime(duration
					- mediaPlayer.getCurrentPosition()));
			}
			// Reschedules itself every 50 ms until a caller removes it from the handler.
			handler.postDelayed(updateThread, 50);
			}
	};

	/**
	 * Leaves seekBar and txtCurrentTime null; methods that update views need the view-taking
	 * constructors or setProgress first.
	 */
	public Mplayer() {
		if (mediaPlayer != null) mediaPlayer.release();
		mediaPlayer = new MediaPlayer();
	}

	public Mplayer(Context context,SeekBar seekBar, TextView txtCurrentTime) {
		if (mediaPlayer != null) mediaPlayer.release();
		mediaPlayer = new MediaPlayer();
		this.context = context;
		this.seekBar = seekBar;
		this.txtCurrentTime = txtCurrentTime;
	}

	/**
	 * No context is stored here, and prepareAndPlay reads resources through the context, so
	 * instances built this way suit the synchronous prepare paths.
	 */
	public Mplayer(SeekBar seekBar, TextView txtCurrentTime) {
		if (mediaPlayer != null) mediaPlayer.release();
		mediaPlayer = new MediaPlayer();
		this.seekBar = seekBar;
		this.txtCurrentTime = txtCurrentTime;
	}
	
	public void mediaPrepare(String path) {
	
		try {
			// Reset first so that setDataSource is allowed whatever state the shared player was
			// left in.
			mediaPlayer.reset();
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepare();
			seekBar.setEnabled(true);
			duration = mediaPlayer.getDuration();
			progress = mediaPlayer.getCurrentPosition();

			seekBar.setMax(duration);
			txtCurrentTime.setText(formatTime(duration));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	public void prepareAndPlay(final String path) {
		
		try {
			mediaPlayer.reset();
			mediaPlayer.setDataSource(path);
			// prepareAsync returns at once; the prepared listener later stops the animation, sets
			// up the seek bar and calls play.
			mediaPlayer.prepareAsync();
			// 开始动画

			txtCurrentTime.setText("");
			txtCurrentTime.setBackgroundDrawable(context.getResources().getDrawable(
					R.drawable.anim_progress));
			animProgress = (AnimationDrawable) txtCurrentTime
					.getBackground();
			animProgress.start();
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				public void onPrepared(MediaPlayer mp) {
					// 停止动画
					animProgress.stop();
					txtCurrentTime.setBackgroundDrawable(null);
					seekBar.setEnabled(true);
					duration = mediaPlayer.getDuration();
					progress = mediaPlayer.getCurrentPosition();
					seekBar.setMax(duration);
					txtCurrentTime.setText(formatTime(duration));
					play();
				}
			});

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public void loadAudio(String path) {

		try {
			mediaPlayer.reset();
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepare();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Meant to follow loadAudio, which prepares without touching the views.
	 */
	public void setAudioLength() {

		seekBar.setEnabled(true);
		duration = mediaPlayer.getDuration();
		progress = mediaPlayer.getCurrentPosition();

		seekBar.setMax(duration);
		txtCurrentTime.setText(formatTime(duration));

	}

	public void play(){

		try {
			mediaPlayer.start();
			// Posting updateThread starts the seek bar and countdown updates alongside playback.
			handler.post(updateThread);
			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		
		seekBarChangeListener(seekBar);
	}

	private void seekBarChangeListener(SeekBar seekBar) {
	
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			public void onStopTrackingTouch(SeekBar seekBar) {
	
			}
	
			public void onStartTrackingTouch(SeekBar seekBar) {
	
			}
	
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			
				// Only user drags seek, because updateThread's own setProgress calls would
				// otherwise seek the player back continuously.
				if (fromUser) {
					//手动把播放进度跳到某个位置
					mediaPlayer.seekTo(progress);
				}
			}
		});
	}

	public void reset() {
		mediaPlayer.reset();
		handler.removeCallbacks(updateThread);

	}

	public void stop() {
		mediaPlayer.stop();
		handler.removeCallbacks(updateThread);
		txtCurrentTime.setBackgroundDrawable(null);
		seekBar.setProgress(0);
	}

	public void pause() {
		mediaPlayer.pause();

	}

	public void destroy() {
		mediaPlayer.release();
		handler.removeCallbacks(updateThread);
	}

	/**
	 * Rebinds progress display to new views only while audio is playing; otherwise it does
	 * nothing.
	 */
	public void setProgress(SeekBar seekBar, TextView txtCurrentTime) {

		if (mediaPlayer != null && mediaPlayer.isPlaying()) {

			this.seekBar = seekBar;
			this.txtCurrentTime = txtCurrentTime;
			duration = mediaPlayer.getDuration();
			seekBar.setMax(duration);
			seekBarChangeListener(seekBar);

			handler.post(updateThread);// 开始显示进度条
			Log.i("Hushuo", "isPlaying");

		}

	}

	public MediaPlayer getPlayer() {
		return mediaPlayer;
	}

	public void stopTimeThread() {
		handler.removeCallbacks(updateThread);
	}

	/**
	 * Whole seconds by integer division: 65400 ms gives 65.
	 */
	public int getDuration() {
		return duration / 1000;
	}

	/**
	 * Milliseconds to zero-padded minutes and seconds: 125000 gives 125 s, min 2, sec 5, so
	 * "02:05".
	 */
	public String formatTime(int time) {
	
		int sec = time / 1000;
		int min = sec / 60;
		sec -= min * 60;
		String formatTime = String.format("%1$02d", min) + ":"
				+ String.format("%1$02d", sec);
	
		return formatTime;
	}
}
