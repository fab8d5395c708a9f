/*
 * Binds a list of Audio records to rows of the audio_item layout and lets one row at a time play
 * its audio through an Mplayer. getView fills each row's text, counts and an asynchronously loaded
 * head image, and records the row's play button in playButtonMap with the row position as the
 * button's tag. The play click listener reads that tag, stops any current playback, swaps the
 * play/stop drawable and seek-bar visibility between the old and new row, then starts a new
 * Mplayer and a background play-count report. isPlaying and playingPosition are shared by getView,
 * the click listener and the completion listener, so rows redrawn while scrolling still show which
 * one is playing.
 */
package com.dalbetix.hushuo.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbetix.hushuo.HushuoServiceClient;
import com.dalbetix.hushuo.R;
import com.dalbetix.hushuo.StatusesClient;
import com.dalbetix.hushuo.listen.OthersInfo;
import com.dalbetix.hushuo.model.Audio;
import com.dalbetix.hushuo.mycenter.MyInfo;
import com.dalbetix.hushuo.reply.ReplyList;
import com.dalbetix.hushuo.util.AsyncImageLoader;
import com.dalbetix.hushuo.util.Util;
import com.dalbetix.net.WeiboException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * 音频列表外包类
 */
public class AudioItemAdapter extends BaseAdapter {

	private Context context; // 运行上下文

	/**
	 * getCount, getView and both row click listeners index into this list by row position.
	 */
	protected List<Audio> listItems; // 音频列表

	/**
	 * Holds the play button of whichever row getView bound last, so it is only meaningful inside
	 * the current getView call.
	 */
	private Button buttonPlay = null;

	/**
	 * Starts as a no-argument Mplayer so stop(), reset() and getMplayer() have an instance before
	 * any row is played; each new play replaces it.
	 */
	private Mplayer mPlayer = new Mplayer(); // 播放实例

	private boolean isPlaying = false;

	private HushuoServiceClient client = null;

	private StatusesClient statusesClient = null;

	private Util util = null;

	/**
	 * Read once in the constructor; the head-image click compares it with the audio's user id to
	 * choose between MyInfo and OthersInfo.
	 */
	private int accountId = 0;

	/**
	 * -1 until the first play, then the position last started; completion does not clear it.
	 */
	private int playingPosition = -1;

	private AsyncImageLoader asyncImageLoader;

	/**
	 * Maps a row position to the play button last bound for it; a recycled button can appear under
	 * several positions, and a later put for a position replaces the earlier one.
	 */
	private Map<Integer, View> playButtonMap = new HashMap<Integer, View>();

	public AudioItemAdapter() {
		super();
	}

	/**
	 * Builds the service clients and the Util from the context, so the context must be set before
	 * any of these calls.
	 */
	public AudioItemAdapter(Context context, List<Audio> listItems) {
		super();
		this.context = context;
		this.listItems = listItems;
		this.asyncImageLoader = new AsyncImageLoader();
		this.client = HushuoServiceClient.getInstance(this.context);
		this.statusesClient = this.client.getStatusesClient();
		this.util = new Util(this.context);
		this.accountId = this.util.getInt("account_id");
	}

	public int getCount() {
		return listItems.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		Audio audio = listItems.get(position);

		// 根据已声明id获得控件id实例
		ViewWrapper wrapper;
		// The click listener is attached only when a row is first inflated, because it reads the
		// position from the button's tag (set at the end of getView), so a recycled button keeps
		// working for its new row.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.audio_item, parent, false);
			wrapper = new ViewWrapper(convertView);
			convertView.setTag(wrapper);
			buttonPlay = wrapper.getBtnPlay();
			buttonPlay.setOnClickListener(btnPlayClickListener);
		} else {
			wrapper = (ViewWrapper) convertView.getTag();
			buttonPlay = wrapper.getBtnPlay();
		}
		this.playButtonMap.put(position, this.buttonPlay);
		// For the playing row, the player is pointed at this view's seek bar and time text, so
		// progress follows the row even after it has been recycled.
		if (this.isPlaying && position == playingPosition) {
			buttonPlay.setBackgroundResource(R.drawable.stop_nor);
			wrapper.getRlSeekbar().setVisibility(View.VISIBLE);
			this.mPlayer.setProgress(wrapper.getSbProgress(), wrapper
					.getTxtCurrentTime());
		} else {
			// Only a recycled view that still shows an open seek bar, left over from the playing
			// row, needs to be put back to the idle state.
			if (wrapper.getRlSeekbar().getVisibility() == View.VISIBLE) {
				buttonPlay.setBackgroundResource(R.drawable.play_nor);
				wrapper.getRlSeekbar().setVisibility(View.GONE);
			}
		}

		String strAudioName = audio.getAudioName();
		wrapper.getTxtAudioname().setText(strAudioName);
		wrapper.getTxtMembername().setText(audio.getMemberName());
		wrapper.getDuration().setText(Util.formatDuration(audio.getDuration()));
		String time = audio.getPublishTime();
		// The publish time is only cut to characters 5 to 16 when it is non-empty. Otherwise the
		// row shows none.
		if (time != null && !"".equals(time)) {
			wrapper.getPublishTime()
					.setText(
							Util.getMiddleString(audio.getPublishTime(), 5, 16));
		} else {
			wrapper.getPublishTime().setText("");
		}
		wrapper.getTxtPlayCount().setText("播放(" + audio.getPlayCount() + ")");
		wrapper.getTxtCommentsCount().setText(
				"扯(" + audio.getCommentsCount() + ")");

		// position is final and captured here; when logged in, opens ReplyList with statusId and
		// comments_count, otherwise shows a login toast.
		wrapper.getTxtCommentsCount().setOnClickListener(
				new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (client.isLoged()) {
							Audio audio = listItems.get(position);
							Intent intent = new Intent();
							intent.setClass(context, ReplyList.class);
							intent.putExtra("statusId", audio.getId());
							intent.putExtra("comments_count", audio
									.getCommentsCount());
							context.startActivity(intent);
						} else {
							Toast.makeText(context,
									"您还没登录，请登录！",
									1000).show();
						}

					}
				});

		wrapper.getImageView().setOnClickListener(
				new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (client.isLoged()) {
							Audio audio = listItems.get(position);
							int userId = audio.getUserId();
							Intent intent = new Intent();
							if (userId == accountId) {
								intent.setClass(context, MyInfo.class);
							} else {
								intent.setClass(context, OthersInfo.class);
								intent.putExtra("otherUserId", userId);
							}
							context.startActivity(intent);
						} else {
							Toast.makeText(context,
									"您还没登录，请登录！",
									1000).show();
						}

					}
				});

		// 异步加载. The tag names the head this view shows now, so a late image for a row the
		// view showed before is not set on it.
		wrapper.getImageView().setTag(audio.getHeadimage());
		// loadBitmap returns a cached bitmap right away or null, in which case the callback
		// delivers the image later.
		Bitmap cachedImage = asyncImageLoader.loadBitmap(audio.getHeadimage(),
				wrapper.getImageView(),
				new AsyncImageLoader.ImageCallback() {
					public void imageLoaded(Bitmap imageBitmap, ImageView imageView,
							String imageUrl) {
						if (imageBitmap != null && imageUrl.equals(imageView.getTag())) {
							imageView.setImageBitmap(imageBitmap);
						}
					}
				});
		// Without a cached bitmap the default head drawable shows until the callback sets the real
		// image.
		if (cachedImage == null) {
			wrapper.getImageView().setImageResource(R.drawable.head);
		} else {
			wrapper.getImageView().setImageBitmap(cachedImage);
		}

		// Set last, so btnPlayClickListener always reads the position this view was bound for.
		buttonPlay.setTag(new Integer(position));
		return convertView;
	}

	View.OnClickListener imageOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
		}
	};

	// 设置播放按钮事件监听
	View.OnClickListener btnPlayClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Integer index = (Integer) v.getTag();
			Audio audio = listItems.get(index);
			// If the playing row is clicked, playback just stops; if another row is clicked, the
			// old row's button is found through playButtonMap and reset before the new row starts.
			if (isPlaying == true) { // 正在播放
				mPlayer.stop();
				isPlaying = false;
				if (index.intValue() == playingPosition) {
					v.setBackgroundResource(R.drawable.play_nor);
					getRl(v).setVisibility(View.GONE);
				} else {
					playButtonMap.get(playingPosition).setBackgroundResource(
							R.drawable.play_nor);
					getRl(playButtonMap.get(playingPosition)).setVisibility(
							View.GONE);
					v.setBackgroundResource(R.drawable.stop_nor);
					getRl(v).setVisibility(View.VISIBLE);
					// Releases the old player before a new Mplayer is built around this row's seek
					// bar and time text.
					mPlayer.reset();
					mPlayer = new Mplayer(context, getSbProgress(v),
							getTvCurrenttime(v));
					mPlayer.prepareAndPlay(audio.getAudioUrl());
					// Reports the play on a separate thread, so the network call does not block
					// the click handler.
					new AddPlayCountThread(audio.getId()).start();
					isPlaying = true;
					playingPosition = index;
				}

			} else {
				v.setBackgroundResource(R.drawable.stop_nor);
				getRl(v).setVisibility(View.VISIBLE);
				mPlayer = new Mplayer(context, getSbProgress(v),
						getTvCurrenttime(v));
				mPlayer.prepareAndPlay(audio.getAudioUrl());
				new AddPlayCountThread(audio.getId()).start();
				isPlaying = true;
				playingPosition = index;
			}
			// Runs after every branch, including a plain stop, and sets the listener on whichever
			// mPlayer is now current.
			mPlayer.getPlayer().setOnCompletionListener(
					playerCompletionListener);
		}
	};

	MediaPlayer.OnCompletionListener playerCompletionListener = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			// Restores the button stored for playingPosition: play drawable, progress back to 0
			// and seek bar hidden.
			mPlayer.reset();
			View playingBtn = playButtonMap.get(playingPosition);
			playingBtn.setBackgroundResource(R.drawable.play_nor);
			getSbProgress(playingBtn).setProgress(0);
			getRl(playingBtn).setVisibility(View.GONE);
			isPlaying = false;
		}
	};

	/**
	 * Cached lookups for one inflated row; it is stored as the row's tag so a recycled view skips
	 * findViewById on later bindings.
	 */
	private class ViewWrapper {
		public TextView txt_membername;

		public TextView txt_audioname;

		public TextView txt_duration;

		public TextView txt_publishtime;

		public Button btn_play;

		public TextView txt_time;

		public SeekBar sb_progress;

		public ImageView image;

		public RelativeLayout rl_seekBar;

		public TextView txt_comments_count;

		public TextView txt_play_count;

		View base;

		public ViewWrapper(View base) {
			this.base = base;
		}

		ImageView getImageView() {
			if (image == null) {
				image = (ImageView) base.findViewById(R.id.im_ai_head);
			}
			return image;
		}

		TextView getTxtMembername() {
			if (txt_membername == null) {
				txt_membername = (TextView) base
						.findViewById(R.id.txt_ai_membername);
			}
			return txt_membername;
		}

		TextView getTxtAudioname() {
			if (txt_audioname == null) {
				txt_audioname = (TextView) base
						.findViewById(R.id.txt_ai_audioname);
			}
			return txt_audioname;
		}

		TextView getPublishTime() {
			if (txt_publishtime == null) {
				txt_publishtime = (TextView) base
						.findViewById(R.id.txt_ai_publishtime);
			}
			return txt_publishtime;
		}

		TextView getDuration() {
			if (txt_duration == null) {
				txt_duration = (TextView) base
						.findViewById(R.id.txt_ai_duration);
			}
			return txt_duration;
		}

		Button getBtnPlay() {
			if (btn_play == null) {
				btn_play = (Button) base.findViewById(R.id.btn_ai_play);
			}
			return btn_play;
		}

		RelativeLayout getRlSeekbar() {
			if (rl_seekBar == null) {
				rl_seekBar = (RelativeLayout) base
						.findViewById(R.id.rl_ai_seekbar);
			}

			return rl_seekBar;
		}

		TextView getTxtCurrentTime() {
			if (txt_time == null) {
				txt_time = (TextView) base.findViewById(R.id.txt_ai_time);
			}
			return txt_time;
		}

		SeekBar getSbProgress() {
			if (sb_progress == null) {
				sb_progress = (SeekBar) base
						.findViewById(R.id.sb_ai_audioprogress);
			}
			return sb_progress;
		}

		TextView getTxtCommentsCount() {
			if (txt_comments_count == null) {
				txt_comments_count = (TextView) base
						.findViewById(R.id.txt_ai_comments_count);
			}
			return txt_comments_count;
		}

		TextView getTxtPlayCount() {
			if (txt_play_count == null) {
				txt_play_count = (TextView) base
						.findViewById(R.id.txt_ai_play_count);
			}
			return txt_play_count;
		}
	}

	/**
	 * Walks from the play button up two parents, a RelativeLayout and then a LinearLayout, and
	 * looks up rl_ai_seekbar there; the casts require the layout to nest the button this way.
	 */
	private RelativeLayout getRl(View v) {
		RelativeLayout rl_to_hide = (RelativeLayout) v.getParent();
		LinearLayout rl_wrap = (LinearLayout) rl_to_hide.getParent();
		RelativeLayout rlPlaybox = (RelativeLayout) rl_wrap
				.findViewById(R.id.rl_ai_seekbar);
		return rlPlaybox;
	}

	/**
	 * Same two-parent walk as getRl, then finds the progress seek bar inside rl_ai_seekbar.
	 */
	private SeekBar getSbProgress(View v) {
		RelativeLayout rl_to_hide = (RelativeLayout) v.getParent();
		LinearLayout rl_wrap = (LinearLayout) rl_to_hide.getParent();
		RelativeLayout rl_seek = (RelativeLayout) rl_wrap
				.findViewById(R.id.rl_ai_seekbar);
		SeekBar seekBar = (SeekBar) rl_seek.findViewById(R.id.sb_ai_audioprogress);
		return seekBar;
	}

	/**
	 * Same walk, returning the current-time text inside rl_ai_seekbar.
	 */
	private TextView getTvCurrenttime(View v) {
		RelativeLayout rl_to_hide = (RelativeLayout) v.getParent();
		LinearLayout rl_wrap = (LinearLayout) rl_to_hide.getParent();
		RelativeLayout rl_seek = (RelativeLayout) rl_wrap
				.findViewById(R.id.rl_ai_seekbar);
		TextView tvCurrentTime = (TextView) rl_seek.findViewById(R.id.txt_ai_time);
		return tvCurrentTime;
	}

	/**
	 * Both stop() and reset() act only on the current player and leave isPlaying and the row
	 * drawables unchanged.
	 */
	public void stop() {
		mPlayer.stop();
	}

	public void reset() {
		mPlayer.reset();

	}

	public Mplayer getMplayer() {
		return this.mPlayer;
	}

	public boolean playStatus() {
		return this.isPlaying;
	}

	/**
	 * Any WeiboException or JSONException is printed and swallowed, so a failed count does not
	 * affect playback.
	 */
	private class AddPlayCountThread extends Thread {
		int statusesId = 0;

		public AddPlayCountThread(int statuseId) {
			this.statusesId = statuseId;
		}

		@Override
		public void run() {
			super.run();
			try {
				statusesClient.addPlayCount(statusesId);
			} catch (WeiboException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	// 播放下一首
	private void playNext() {
		// Simulates a click on the button stored for the next position, which starts that row
		// through the normal click path.
		View playBtn = playButtonMap.get(playingPosition + 1);
		btnPlayClickListener.onClick(playBtn);
	}
}
