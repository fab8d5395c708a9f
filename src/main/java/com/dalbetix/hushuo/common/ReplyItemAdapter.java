/*
 * Binds a list of Audio replies to reply_item rows, showing the member name, a trimmed publish
 * time and a head image, and lets one reply play at a time. Each play button carries its row
 * position as a tag. The shared click handler reads that tag, drives the single mPlayer field, and
 * tracks the active button with lastButtonPlayView and isPlaying. A row's progress box, seek bar
 * and time text are found by walking up from its button, and a completion listener resets that row
 * when playback ends. The host can stop, reset or query the player through the public methods at
 * the end.
 */
package com.dalbetix.hushuo.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.util.Log;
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
import com.dalbetix.hushuo.model.Audio;
import com.dalbetix.hushuo.util.AsyncImageLoader;
import com.dalbetix.hushuo.util.Util;

import java.util.List;

/**
 * 
 * @功能 根据得到的Audio List来填充自定义的Layout,ReplyItemAdapter
 *
 */
public class ReplyItemAdapter extends BaseAdapter {
	private List<Audio> listItems;
	private Context context;
	private AsyncImageLoader asyncImageLoader;//异步加载图片
	/**
	 * Reassigned on every getView call, so it only refers to the most recently bound row's button.
	 */
	private Button buttonPlay = null;//播放按钮	
	/**
	 * Starting another reply replaces this field, so the host methods below always reach the
	 * newest player.
	 */
	private Mplayer mPlayer = new Mplayer();
	/**
	 * Set when a play starts and cleared by a stop click or by completion; it decides whether a
	 * click stops, switches or starts playback.
	 */
	private boolean isPlaying=false;
	/**
	 * Button of the row last started; its icon and progress box are restored when another row
	 * starts or when playback completes.
	 */
	private View lastButtonPlayView;
	
	public ReplyItemAdapter() {
		super();
	}
	
	public ReplyItemAdapter(Context context,List<Audio> listItems){
		this.context= context;
		this.listItems = listItems;
		asyncImageLoader = new AsyncImageLoader();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		Log.e("method", "getView");
		final Audio audio = listItems.get(position);

		// 1.为某一行创建View，和一个listItemViewWrapper的内部类作为其Tag保存View
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);				
		// Inflates a fresh row on every call and does not reuse convertView, so each wrapper and
		// click listener belongs to one new view.
		convertView = inflater.inflate(R.layout.reply_item, parent,false);
		ViewWrapper wrapper = new ViewWrapper(convertView);				
		convertView.setTag(wrapper);
		
		
		//聆听按钮监听事件
		buttonPlay = wrapper.getBtnPlay();		
		
		buttonPlay.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {				
				// The position comes from the tag set at the end of getView, not from the captured
				// position parameter.
				Integer obj = (Integer) v.getTag();
				final Audio audio = listItems.get(obj);
		
				if(isPlaying){
					mPlayer.stop();
					isPlaying=false;
					// Clicking the button that is playing only stops it; clicking another row's
					// button stops the current reply and starts the new one.
					if(v.equals(lastButtonPlayView)){
						v.setBackgroundResource(R.drawable.play_nor);//start						
						getRl(v).setVisibility(View.GONE);//隐藏进度条
						
					}else{
						v.setBackgroundResource(R.drawable.stop_nor);//stop	
						getRl(v).setVisibility(View.VISIBLE);//显示进度条
						//---------------------------------------
						lastButtonPlayView.setBackgroundResource(R.drawable.play_nor);					
						getRl(lastButtonPlayView).setVisibility(View.GONE);//隐藏进度条
						// The old player is reset before a new Mplayer, bound to the clicked row's
						// seek bar and time text, replaces it.
						mPlayer.reset();
						mPlayer= new Mplayer(context,getSbProgress(v),getTvCurrenttime(v));
						mPlayer.prepareAndPlay(audio.getAudioUrl());//从url播放
						isPlaying=true;
						lastButtonPlayView =v ;
					}
				}else{
					v.setBackgroundResource(R.drawable.stop_nor);//stop	
					getRl(v).setVisibility(View.VISIBLE);//显示进度条
					mPlayer= new Mplayer(context,getSbProgress(v),getTvCurrenttime(v));
					mPlayer.prepareAndPlay(audio.getAudioUrl());//从url播放
					isPlaying=true;
					lastButtonPlayView =v ;
				}				
				
				//点击后播放，更换播放按钮为停止按钮，并在此添加播放完成后的监听事件
				mPlayer.getPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					
					@Override
					public void onCompletion(MediaPlayer mp) {	
						
						// On completion the player is reset and the last row gets back its play
						// icon, a progress of 0 and a hidden box; isPlaying clears so the next
						// click starts afresh.
						mPlayer.reset();
						
						lastButtonPlayView.setBackgroundResource(R.drawable.play_nor);						
						getSbProgress(lastButtonPlayView).setProgress(0);
						
						getRl(lastButtonPlayView).setVisibility(View.GONE);//隐藏进度条							
						isPlaying=false;															
						
					}
				});
				
			}
		
		
	
		
	        
			
		});
		
		
		
		
		
		
		//2.更新convertView的显示
		buttonPlay = wrapper.getBtnPlay();
		
		wrapper.getTxtMembername().setText(audio.getMemberName());
		
		String time =  audio.getPublishTime();
		// Null or empty times leave the layout's default text; otherwise the string is cut by
		// Util.getMiddleString with bounds 5 and 16.
		if(time != null && !"".equals(time)){
		wrapper.getPublishTime().setText(Util.getMiddleString(audio.getPublishTime(), 5, 16));
		}
		
		
		
		
		// A non-null return is shown at once; on null the default head drawable is shown, and the
		// callback replaces it only if it receives a non-null bitmap.
		Bitmap bitmap = asyncImageLoader.loadBitmap(audio.getHeadimage(), wrapper.getImageView(), new AsyncImageLoader.ImageCallback() {
					
					@Override
					public void imageLoaded(Bitmap imageBitmap, ImageView imageView,
							String imageUrl) {
						 if (imageBitmap != null) {
							 imageView.setImageBitmap(imageBitmap);
						}
								
					}
				});
		if (bitmap == null) {
			wrapper.getImageView().setImageResource(R.drawable.head);
		}else{
			wrapper.getImageView().setImageBitmap(bitmap);
		}
		
		//保存按钮的position至tag中，提供播放时调用
        buttonPlay.setTag(new Integer(position));
       
		
		return convertView;
	}
	
	
	
	/**
	 * Precondition: the button's parent is a RelativeLayout inside a LinearLayout that holds
	 * rl_ri_seekbar; any other nesting makes these casts throw ClassCastException.
	 */
	private RelativeLayout getRl(View v){
    	RelativeLayout parent1 = (RelativeLayout) v.getParent();
        LinearLayout parent2 = (LinearLayout) parent1.getParent();
        RelativeLayout rlPlaybox = (RelativeLayout) parent2.findViewById(R.id.rl_ri_seekbar);       
    	return rlPlaybox;
	}
	
	
	//取SeekBar
	private SeekBar getSbProgress(View v){    		
    	// Same walk as getRl, then the seek bar inside the progress box, which is passed to
    	// Mplayer and set to 0 on completion.
    	RelativeLayout parent1 = (RelativeLayout) v.getParent();
    	LinearLayout parent2 = (LinearLayout) parent1.getParent();    	
    	RelativeLayout rlPlaybox = (RelativeLayout) parent2.findViewById(R.id.rl_ri_seekbar); 
    	SeekBar sbProgress  = (SeekBar)rlPlaybox.findViewById(R.id.sb_ri_audioprogress);    	    	
    	return sbProgress;
	}
	
	
	//取TextView
	private TextView getTvCurrenttime(View v){    		
    	// Same walk again, returning the time text that is passed to Mplayer together with the
    	// seek bar.
    	RelativeLayout parent1 = (RelativeLayout) v.getParent();
    	LinearLayout parent2 = (LinearLayout) parent1.getParent();    	
    	RelativeLayout rlPlaybox = (RelativeLayout) parent2.findViewById(R.id.rl_ri_seekbar); 
    	TextView txtTime  = (TextView)rlPlaybox.findViewById(R.id.txt_ri_time);    	    	
    	return txtTime;
	}
	
	
	//Holder
	private class ViewWrapper {
		 /**
		  * Each getter looks its view up in base on first use and caches it in the matching field.
		  */
		 View base;
		 public ImageView image;			    	
    	 public TextView txt_membername;
    	 public TextView txt_publishtime;
    	 public Button btn_play;
    	 public RelativeLayout rl_seekBar;
    	 public TextView  txt_time;
    	 public SeekBar sb_progress;
	        
		 public ViewWrapper(View base) {
	        this.base = base;
	      }
    	
		 //im_ri_head
	      ImageView getImageView() {
	        if (image == null) {
	          image =(ImageView) base.findViewById(R.id.im_ri_head);
	        }
	        return(image);
	      }
	      
	      
	      //txt_ri_membername
	      TextView getTxtMembername() {
	        if (txt_membername == null) {
	        	txt_membername =(TextView) base.findViewById(R.id.txt_ri_membername);
	        }
	        return(txt_membername);
	      }
	      
	      
	      //txt_ri_publishtime
	      TextView getPublishTime() {
		        if (txt_publishtime == null) {
		        	txt_publishtime =(TextView) base.findViewById(R.id.txt_ri_publishtime);
		        }
		        return(txt_publishtime);
	      }
	      
	      
	      //btn_ri_play
	      Button getBtnPlay() {
		        if (btn_play == null) {
		        	btn_play =(Button) base.findViewById(R.id.btn_ri_play);
		        }
		        return(btn_play);
	      }
	   
	     //rl_ri_seekbar
	      RelativeLayout getRlSeekbar() {
		        if (rl_seekBar == null) {
		        	rl_seekBar =(RelativeLayout) base.findViewById(R.id.rl_ri_seekbar);
		        }
		        return(rl_seekBar);
	      }
	      
	      
	    //txt_ri_time
	      TextView getTxtCurrentTime() {
		        if (txt_time == null) {
		        	txt_time =(TextView) base.findViewById(R.id.txt_ri_time);
		        }
		        return(txt_time);
	      }
	      
	    //sb_ri_audioprogress
	    SeekBar getSbProgress() {
			 if (sb_progress == null) {
				 sb_progress =(SeekBar) base.findViewById(R.id.sb_ri_audioprogress);
			 }
			 return(sb_progress);
	    } 
	}
	
	
	
	/**
	 * Delegates to whichever Mplayer the last click created.
	 */
	public void stop(){
		mPlayer.stop();
	}

	public void reset() {
		mPlayer.reset();
	}	

	public Mplayer getMplayer() {
		return mPlayer;
	}

	public boolean playStatus() {
		return isPlaying;
	}
}
