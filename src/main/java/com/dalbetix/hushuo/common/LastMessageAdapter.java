/*
 * Binds MessageInfo records to rows of the last_message_item layout, each showing the sender name,
 * either text content or an audio play box, the publish time, a message count and an
 * asynchronously loaded head image. Every getView call inflates a new row instead of reusing
 * convertView, so each row gets fresh listeners bound to its position. The play buttons share
 * isPlaying, mPlayer and lastPlayButtonView: a click stops whatever is playing, then either leaves
 * it stopped (same button) or starts the new message and resets the previous button. The
 * completion listener resets whichever button lastPlayButtonView holds.
 */
package com.dalbetix.hushuo.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.text.Html;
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
import com.dalbetix.hushuo.util.AsyncImageLoader;
import com.dalbetix.hushuo.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * @classname: LastMessageAdapter 
 * @description: 最近消息列表
 *
 */
public class LastMessageAdapter extends BaseAdapter{
	
	private Context context;
	
	private LayoutInflater listContainer;
	
	private AsyncImageLoader asyncImageLoader;
	
	private List<MessageInfo> listItems = new ArrayList<MessageInfo>();
	
	/**
	 * Stays null until the first play click, so getMplayer returns null before then.
	 */
	private Mplayer mPlayer; // 播放实例
	
	private boolean isPlaying = false;
	
	//记录上一次按下的按钮
	private View lastPlayButtonView;
	
	public LastMessageAdapter(Context context, List<MessageInfo> listItems){
		this.context=context;
		listContainer = LayoutInflater.from(context);
		this.listItems = listItems;
		asyncImageLoader=new AsyncImageLoader();
	}
	
	/**
	 * Only swaps the list; the caller must notify the list view so that rows are redrawn from the
	 * new data.
	 */
	public void setData(List<MessageInfo> listItems){
		this.listItems = listItems;
	}

	@Override
	public int getCount() {
		
		return listItems.size();
	}

	@Override
	public Object getItem(int position) {
		
		return null;
	}

	@Override
	public long getItemId(int position) {
		
		return 0;
	}
	@Override
	public int getViewTypeCount() {
		
		return 2;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		MessageInfo messageInfo = listItems.get(position);
		// A fresh row each time means the ViewWrapper caches never carry state over from another
		// position.
		View row = listContainer.inflate(R.layout.last_message_item, null);
		ViewWrapper wrapper = new ViewWrapper(row);
		row.setTag(wrapper);
		
		wrapper.getTxtFriendname().setText(messageInfo.getFromName());
		// A message counts as text when its content is non-null, non-empty and not the literal
		// "null"; then the play box is hidden, otherwise the text view is hidden and the play box
		// stays for an audio message.
		if (listItems.get(position).getMessageContent() != null
				&& !"".equals(listItems.get(position).getMessageContent())
				&& !"null".equals(listItems.get(position).getMessageContent())) {
			wrapper.getRlPlayBox().setVisibility(View.GONE);
			String strMessageContent = messageInfo.getMessageContent();
			Html.fromHtml(strMessageContent);
			wrapper.getTxtMessageContent().setText(strMessageContent);
		} else {
			wrapper.getTxtMessageContent().setVisibility(View.GONE);
		}
		// Shows characters 5 to 16 of the publish time, with no empty check as in the audio list.
		wrapper.getTxtPublishTime().setText(
				Util.getMiddleString(messageInfo.getPublishTime(), 5, 16));
		wrapper.getTextMessageCount().setText(String.valueOf(messageInfo.getMessageCount()));
		
		// The callback sets the bitmap without a tag check; because each row is freshly inflated,
		// the image view belongs to this row alone.
		Bitmap cachedImage = asyncImageLoader.loadBitmap(messageInfo.getHeadUrl(),
				wrapper.getIvFriendHead(),
				new AsyncImageLoader.ImageCallback() {
					public void imageLoaded(Bitmap imageBitmap, ImageView imageView,
							String imageUrl) {
						if (imageBitmap != null) {
							imageView.setImageBitmap(imageBitmap);
						}
					}
				});
		
		if (cachedImage == null) {
			wrapper.getIvFriendHead().setImageResource(R.drawable.head);
		} else {
			wrapper.getIvFriendHead().setImageBitmap(cachedImage);
		}
		
		Button playButton = wrapper.getBtnPlay();
		playButton.setOnClickListener(
				new android.view.View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Reads the position from the tag set just before getView returns.
						Integer index = (Integer)v.getTag();
						MessageInfo messageInfo = listItems.get(index);
						if (isPlaying == true) { // 正在播放
							mPlayer.stop();
							isPlaying = false;
							// The same button means stop and zero its progress; any other button
							// starts its own message and returns the previous button to play with
							// zero progress.
							if(lastPlayButtonView.equals(v)){
								//停止
								v.setBackgroundResource(R.drawable.play_nor);
								getProgressSeekbar(v).setProgress(0);
								
							}
							else{
								//设置新的播放按钮
								v.setBackgroundResource(R.drawable.stop_nor);
								mPlayer = new Mplayer(context, getProgressSeekbar(v), getCurrenttimeTextView(v));
								mPlayer.prepareAndPlay(messageInfo.getAudioUrl());
								isPlaying = true;
								//原来的播放按钮设为停止状态
								lastPlayButtonView.setBackgroundResource(R.drawable.play_nor);
								getProgressSeekbar(lastPlayButtonView).setProgress(0);
								//更新lastPlayerButtonView
								lastPlayButtonView = v;
							}
							
						} else {
							v.setBackgroundResource(R.drawable.stop_nor);
							mPlayer = new Mplayer(context, getProgressSeekbar(v), getCurrenttimeTextView(v));
							mPlayer.prepareAndPlay(messageInfo.getAudioUrl());
							isPlaying = true;
							lastPlayButtonView = v;
						}
						// Attached after every click, including a stop, to whichever mPlayer is
						// current at that point.
						mPlayer.getPlayer().setOnCompletionListener(
								new MediaPlayer.OnCompletionListener() {
									public void onCompletion(MediaPlayer mp) {
										mPlayer.reset();
										isPlaying = false;
										//设置播放按钮
										lastPlayButtonView.setBackgroundResource(R.drawable.play_nor);
										getProgressSeekbar(lastPlayButtonView).setProgress(0);
									}
								});
					}
				});
		// Opens OthersInfo for the message's sender id taken from getFrom().
		wrapper.getIvFriendHead().setOnClickListener(
				new android.view.View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						MessageInfo messageInfo = listItems.get(position);
						Intent intent = new Intent();
						intent.setClass(context, OthersInfo.class);
						intent.putExtra("otherUserId", messageInfo.getFrom());
						context.startActivity(intent);
						
					}
				});
		playButton.setTag(new Integer(position));
		return row;
	}
	
	/**
	 * The play button's direct parent is the play box, which holds the seek bar.
	 */
	private SeekBar getProgressSeekbar(View v) {
		RelativeLayout rlPlaybox = (RelativeLayout)v.getParent();
		SeekBar seekBar = (SeekBar)rlPlaybox.findViewById(R.id.sb_lmsi_seekbar);
		return seekBar;
	}
	
	/**
	 * Looks up the current-time text in the same parent as getProgressSeekbar.
	 */
	private TextView getCurrenttimeTextView(View v) {
		RelativeLayout rlPlaybox = (RelativeLayout)v.getParent();
		TextView tvCurrenttime = (TextView)rlPlaybox.findViewById(R.id.txt_lmsi_currenttime);
		return tvCurrenttime;
	}
	
	public Mplayer getMplayer() {
		return this.mPlayer;
	}
	
	/**
	 * Lazily caches child views of one row; the getters call findViewById once and then return the
	 * stored view.
	 */
	private class ViewWrapper {
		
		private View base;
		
		private Button btnPlay;
		
		private ImageView ivFriendHead;
		
		private TextView txtFriendname;
		
		private TextView txtMessageContent;
		
		private TextView txtMessageCount;
		
		private RelativeLayout rlMessage;
		
		private RelativeLayout rlPlaybox;
		
		private TextView txtCurrenttime;
		
		private SeekBar sbProgress;
		
		private LinearLayout llFriend;
		
		private TextView txtPublishtime;
		
		public ViewWrapper(View base){
			this.base = base;
		}
		
		private ImageView getIvFriendHead() {
			
			if (ivFriendHead == null) {
				ivFriendHead = (ImageView) base.findViewById(R.id.im_lmsi_head);
			}
			
			return ivFriendHead;
		}
		
		private TextView getTxtFriendname() {
			if (txtFriendname == null) {
				txtFriendname = (TextView) base
						.findViewById(R.id.txt_lmsi_membername);
			}
			return txtFriendname;
		}
		
		private TextView getTxtMessageContent() {
			if (txtMessageContent == null) {
				txtMessageContent = (TextView) base
						.findViewById(R.id.txt_lmsi_messagecontent);
			}
			return txtMessageContent;
		}
		
		private TextView getTextMessageCount() {
			if (txtMessageCount == null) {
				txtMessageCount = (TextView) base
						.findViewById(R.id.txt_lmsi_num);
			}
			return txtMessageCount;
		}
		
		private RelativeLayout getRlPlayBox() {
			if (rlPlaybox == null) {
				rlPlaybox = (RelativeLayout) base
						.findViewById(R.id.rl_lmsi_playbox);
			}
			return rlPlaybox;
		}
		
		private Button getBtnPlay() {
			if (btnPlay == null) {
				btnPlay = (Button)base.findViewById(R.id.btn_lmsi_play);
			}
			return btnPlay;
		}
		
		private SeekBar getSbProgress() {
			if (sbProgress == null) {
				sbProgress = (SeekBar) base.findViewById(R.id.sb_lmsi_seekbar);
			}
			return sbProgress;
		}
		
		private TextView getTxtCurrentTime() {
			if (txtCurrenttime == null) {
				txtCurrenttime = (TextView) base
						.findViewById(R.id.txt_lmsi_currenttime);
			}
			return txtCurrenttime;
		}
		
		private TextView getTxtPublishTime() {
			if (txtPublishtime == null) {
				txtPublishtime = (TextView) base
						.findViewById(R.id.txt_lmsi_publishtime);
			}
			return txtPublishtime;
		}
	}
}
