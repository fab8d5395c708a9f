/*
 * Binds a list of MessageInfo chat messages to list rows, inflating a fresh message_item layout
 * for each row and showing either the friend side (send type 0) or the own side. Rows with text
 * hide the audio play box. Rows without text hide the text and let the play button stream the
 * message's audio through an Mplayer. The adapter keeps one current Mplayer, a playing flag and
 * the last pressed play button across all rows, so starting one row's audio stops another row's.
 * Tapping a head image opens the other user's profile or the user's own profile.
 */
package com.dalbetix.hushuo.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import com.dalbetix.hushuo.R;
import com.dalbetix.hushuo.listen.OthersInfo;
import com.dalbetix.hushuo.model.MessageInfo;
import com.dalbetix.hushuo.mycenter.MyInfo;
import com.dalbetix.hushuo.util.AsyncImageLoader;
import com.dalbetix.hushuo.util.Util;

import java.util.ArrayList;
import java.util.List;

/*
 * 基本适配器
 */

public class MessageAdapter extends BaseAdapter {

	/* 定义列表内容 */
	private List<MessageInfo> listItems= new ArrayList<MessageInfo>();

	/* 容器 */
	private LayoutInflater listContainer;
	/**
	 * One loader shared by all rows, so head images it returns for a URL can be reused across
	 * rows.
	 */
	private AsyncImageLoader asyncImageLoader;

	private Context context;
	/**
	 * The current player is replaced on each new playback; isPlaying and lastPlayButtonView
	 * describe the single playing row and are shared by every row's click listener.
	 */
	private Mplayer mPlayer;
	/**
	 * Holds the last own-head bitmap decoded from local storage.
	 */
	private Bitmap bm = null;

	private boolean isPlaying = false;
	private View lastPlayButtonView;
	private int messageType = 0;
	private MessageInfo messageInfo;

	public MessageAdapter(Context context, List<MessageInfo> listItems) {

		this.context = context;
		listContainer = LayoutInflater.from(context); // 创建视图容器并设置上下文
		this.listItems = listItems;
		asyncImageLoader = new AsyncImageLoader();

	}

	/**
	 * Only swaps the list reference; as with any BaseAdapter, the list view redraws only after
	 * notifyDataSetChanged.
	 */
	public void setData(List<MessageInfo> listItems) {
		this.listItems = listItems;
	}

	/**
	 * Rows are counted from the list, so the list passed in must not be null.
	 */
	public int getCount() {

		return listItems.size();
	}

	/**
	 * Items and ids are never exposed; rows are addressed only by position.
	 */
	public Object getItem(int position) {

		return null;
	}

	public long getItemId(int position) {

		return 0;
	}

	/**
	 * Two view types are declared, but getView never reuses convertView, so every row gets a
	 * freshly inflated layout.
	 */
	public int getViewTypeCount() {
		return 2;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		// messageInfo is a shared field overwritten for every row; the head click listener below
		// reads this row's own copy, rowInfo.
		messageInfo = listItems.get(position);
		final MessageInfo rowInfo = messageInfo;
		messageType = messageInfo.getSendType();
		// Each call inflates anew, so the ViewWrapper's cached lookups only serve this one
		// binding.
		convertView = listContainer.inflate(R.layout.message_item,
				null);
		final ViewWrapper wrapper = new ViewWrapper(convertView);
		convertView.setTag(wrapper);

		// Send type 0 marks a friend's message: hide the own side and load the friend's head from
		// its URL.
		if (messageType == 0) {
			wrapper.getLlMe().setVisibility(View.GONE);
			loadImage(wrapper.getIvFriendHead(), messageInfo.getHeadUrl());
		} else {

			wrapper.getLlFriend().setVisibility(View.GONE);
			// Own message: use the head URL when it is non-empty; otherwise decode a local png
			// named after the recipient, and keep the layout's head image if decoding returns
			// null.
			if(messageInfo.getHeadUrl()!=null && !"".equals(messageInfo.getHeadUrl())) {
				loadImage(wrapper.getIvMyHead(), messageInfo.getHeadUrl());
			} else {
					bm = BitmapFactory.decodeFile(
								"/sdcard/hushuo/"+messageInfo.getTo()+".png");
					if (bm != null) {
							wrapper.getIvMyHead().setImageBitmap(bm);
					}
			}
			
			wrapper.getRlMessage().setBackgroundResource(R.drawable.talkr);
		}

		// Content that is null, empty or the literal text "null" marks an audio message, so the
		// text view is hidden and the play box stays visible.
		if (listItems.get(position).getMessageContent() == null
				|| "".equals(listItems.get(position).getMessageContent())
				|| "null".equals(listItems.get(position).getMessageContent())) {
			wrapper.getTxtMessageContent().setVisibility(View.GONE);
		} else {
			wrapper.getRlPlayBox().setVisibility(View.GONE);
			wrapper.getTxtMessageContent().setText(
					messageInfo.getMessageContent());
		}

		// Shows part of the publish time, selected by passing offsets 5 and 16 to
		// Util.getMiddleString.
		wrapper.getTxtPublishTime().setText(
				Util.getMiddleString(messageInfo.getPublishTime(), 5, 16));
		Button playButton = wrapper.getBtnPlay();
		playButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(final View v) {
				// The position tag is set before getView returns the row, so it is already in
				// place when a click can arrive.
				Integer index = (Integer) v.getTag();
				final MessageInfo messageInfo = listItems.get(index);

				// Three cases: nothing playing starts this row; tapping the playing button stops
				// it and resets its seek bar; tapping another button stops the old row and starts
				// this one. Example: row 2 plays and row 5 is tapped, so row 5 gets a new Mplayer
				// on its own seek bar, row 2's button returns to play_nor with progress 0, and
				// lastPlayButtonView becomes row 5.
				if (isPlaying == false) {
					v.setBackgroundResource(R.drawable.stop_nor);
					// Creating an Mplayer releases the previously shared MediaPlayer before making
					// a new one.
					mPlayer = new Mplayer(context, getProgressSeekbar(v),
							getCurrenttimeTextView(v));
					mPlayer.prepareAndPlay(messageInfo.getAudioUrl());
					isPlaying = true;
					lastPlayButtonView = v;
				} else {

					mPlayer.stop();
					isPlaying = false;
					// 如果点击本身
					if (lastPlayButtonView.equals(v)) {
						v.setBackgroundResource(R.drawable.play_nor);
						getProgressSeekbar(v).setProgress(0);
					} else {
						v.setBackgroundResource(R.drawable.stop_nor);
						mPlayer = new Mplayer(context, getProgressSeekbar(v),
								getCurrenttimeTextView(v));
						mPlayer.prepareAndPlay(messageInfo.getAudioUrl());
						isPlaying = true;
						lastPlayButtonView.setBackgroundResource(R.drawable.play_nor);
						getProgressSeekbar(lastPlayButtonView).setProgress(0);
						lastPlayButtonView = v;
					}
				}

				// Attached after every branch to whatever player is current; on completion it
				// resets the player, clears the flag and restores the last pressed button and its
				// seek bar.
				mPlayer.getPlayer().setOnCompletionListener(
						new MediaPlayer.OnCompletionListener() {
							public void onCompletion(MediaPlayer mp) {
								mPlayer.reset();
								isPlaying = false;
								lastPlayButtonView
										.setBackgroundResource(R.drawable.play_nor);
								getProgressSeekbar(lastPlayButtonView)
										.setProgress(0);
							}
						});
			}
		});

		wrapper.getIvFriendHead().setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(context, OthersInfo.class);
						// Uses this row's own copy, so the sender id matches the tapped row.
						intent.putExtra("otherUserId", rowInfo.getFrom());
						context.startActivity(intent);
					}
				});

		wrapper.getIvMyHead().setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, MyInfo.class);
				context.startActivity(intent);

			}
		});

		playButton.setTag(new Integer(position));
		return convertView;

	}

	/**
	 * Holds a row's child views, finding each by id on first request and caching it for later
	 * calls.
	 */
	private class ViewWrapper {

		private View base;
		private ImageView ivFriendHead;
		private LinearLayout llFriend;
		private LinearLayout llMe;
		private ImageView ivMyHead;
		private TextView txtFriendname;
		private TextView txtMyname;
		private TextView txtMessageContent;
		private Button btnPlay;
		private TextView txtPublishtime;
		private TextView txtCurrenttime;
		private SeekBar sbProgress;
		private RelativeLayout rlPlaybox;
		private RelativeLayout rlMessage;

		public ViewWrapper(View base) {
			this.base = base;
		}

		private ImageView getIvFriendHead() {
			if (ivFriendHead == null) {
				ivFriendHead = (ImageView) base
						.findViewById(R.id.im_msi_head);
			}
			return ivFriendHead;
		}

		private LinearLayout getLlFriend() {
			if (llFriend == null) {
				llFriend = (LinearLayout) base
						.findViewById(R.id.ll_msi_friend);
			}
			return llFriend;
		}

		private LinearLayout getLlMe() {
			if (llMe == null) {
				llMe = (LinearLayout) base.findViewById(R.id.ll_msi_me);
			}
			return llMe;
		}

		private ImageView getIvMyHead() {
			if (ivMyHead == null) {
				ivMyHead = (ImageView) base.findViewById(R.id.im_msi_head2);
			}
			return ivMyHead;
		}

		private TextView getTxtFriendname() {
			if (txtFriendname == null) {
				txtFriendname = (TextView) base
						.findViewById(R.id.txt_msi_membername);
			}
			return txtFriendname;
		}

		private TextView getTxtMyname() {
			if (txtMyname == null) {
				txtMyname = (TextView) base
						.findViewById(R.id.txt_msi_membername2);
			}
			return txtMyname;
		}

		private TextView getTxtMessageContent() {
			if (txtMessageContent == null) {
				txtMessageContent = (TextView) base
						.findViewById(R.id.txt_msi_messagecontent);
			}
			return txtMessageContent;
		}

		private RelativeLayout getRlMessage() {
			if (rlMessage == null) {
				rlMessage = (RelativeLayout) base.findViewById(R.id.rl_msi_message);
			}
			return rlMessage;
		}

		private RelativeLayout getRlPlayBox() {
			if (rlPlaybox == null) {
				rlPlaybox = (RelativeLayout) base
						.findViewById(R.id.rl_msi_playbox);
			}
			return rlPlaybox;
		}

		private Button getBtnPlay() {
			if (btnPlay == null) {
				btnPlay = (Button) base.findViewById(R.id.btn_msi_play);
			}
			return btnPlay;
		}

		private SeekBar getSbProgress() {
			if (sbProgress == null) {
				sbProgress = (SeekBar) base.findViewById(R.id.sb_msi_seekbar);
			}
			return sbProgress;
		}

		private TextView getTxtCurrentTime() {
			if (txtCurrenttime == null) {
				txtCurrenttime = (TextView) base
						.findViewById(R.id.txt_msi_currenttime);
			}
			return txtCurrenttime;
		}

		private TextView getTxtPublishTime() {
			if (txtPublishtime == null) {
				txtPublishtime = (TextView) base
						.findViewById(R.id.txt_msi_publishtime);
			}
			return txtPublishtime;
		}
	}

	/**
	 * Expects the play button's direct parent to be the play box RelativeLayout and looks up the
	 * seek bar among that parent's children.
	 */
	private SeekBar getProgressSeekbar(View v) {
		RelativeLayout rlPlaybox;
		SeekBar sbProgress;
		rlPlaybox = (RelativeLayout) v.getParent();
		sbProgress = (SeekBar) rlPlaybox.findViewById(R.id.sb_msi_seekbar);
		return sbProgress;
	}

	/**
	 * Uses the same parent lookup as getProgressSeekbar to find the time label.
	 */
	private TextView getCurrenttimeTextView(View v) {
		RelativeLayout rlPlaybox;
		TextView txtCurrenttime;
		rlPlaybox = (RelativeLayout) v.getParent();
		txtCurrenttime = (TextView) rlPlaybox
				.findViewById(R.id.txt_msi_currenttime);
		return txtCurrenttime;
	}

	/**
	 * Null until a play button has been tapped.
	 */
	public Mplayer getMplayer() {
		return mPlayer;
	}
	
	/**
	 * A non-null return is shown at once; on null the default head drawable is set, and the
	 * callback replaces it when it receives a non-null bitmap.
	 */
	private void loadImage(ImageView ivHead,String imageUrl) {

		// 内存中取图片
		
		Bitmap cachedImage = asyncImageLoader.loadBitmap(imageUrl, ivHead,new AsyncImageLoader.ImageCallback() {
	
			public void imageLoaded(Bitmap imageBitmap,ImageView imageView,String imageUrl) {
				if(imageBitmap!=null) {
					imageView.setImageBitmap(imageBitmap);
				}
			}
	});

	if (cachedImage == null) {
		//默认图片
		 ivHead.setImageResource(R.drawable.head);
	} else {
		 ivHead.setImageBitmap(cachedImage);
	}
}
}
