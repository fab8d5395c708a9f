/*
 * Binds a list of User entries to member_item rows, showing the user name, the name of their last
 * hushuo and a head image loaded through AsyncImageLoader. getView inflates a row only when none
 * is recycled and keeps its views in a ListItemView tag, so recycled rows skip the view lookups.
 */
package com.dalbetix.hushuo.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbetix.hushuo.R;
import com.dalbetix.hushuo.model.User;
import com.dalbetix.hushuo.util.AsyncImageLoader;

import java.util.List;

/*基本的Adapter类，提供列表项和消息项的数据*/
public class UserItemAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater listContainer;              //视图容器
	private List<User> listItems;							//列表数据源
	private AsyncImageLoader asyncImageLoader;
	
	/**
	 * Holds the holder of whichever row was bound last; getView overwrites it on every call.
	 */
	ListItemView  listItemView = null; 
	
	public UserItemAdapter(Context context,List<User> listItems){
		//列表项部分
		this.context = context;
		listContainer = LayoutInflater.from(context);	//创建视图容器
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
	
	/**
	 * ListView Item设置
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A null convertView means there is no row to recycle, so the layout is inflated without a
		// parent and its three views are found once and stored in the tag.
		if (convertView == null) {
			//添加列表项
			listItemView = new ListItemView();
			// 获取列表项视图
			convertView = listContainer.inflate(R.layout.member_item, null);
		
			listItemView.image = (ImageView) convertView.findViewById(R.id.im_mi_head);
			listItemView.txtMembername = (TextView) convertView.findViewById(R.id.txt_mi_membername);
			listItemView.txtLastHushuoName=(TextView)convertView.findViewById(R.id.txt_mi_lasthushuo);
			
			
	        // 对convertView作一标记，之后就可以直接通过convertView.getTag()将状态组件取出
			convertView.setTag(listItemView);
			Log.i("Hushuo", "userItemNull:"+ position);
		}else
		{
			Log.i("Hushuo", "userItemisNotNull:"+ position);			
			// A recycled row brings its holder back from the tag, so all three views are set again
			// below for the new position.
			listItemView = (ListItemView)convertView.getTag();  
			
		}
		
		listItemView.txtMembername.setText(listItems.get(position).getUserName());
		
		String strAudioName = listItems.get(position).getLastHushuoName();
		listItemView.txtLastHushuoName.setText(strAudioName);
		
		// A returned bitmap is shown at once; on null the default head drawable is shown, and the
		// callback swaps in a bitmap only if it receives a non-null one.
		Bitmap bitmap = asyncImageLoader.loadBitmap(listItems.get(position).getHeadimage(), listItemView.image, new AsyncImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(Bitmap imageBitmap, ImageView imageView,
					String imageUrl) {
					 if (imageBitmap != null) {
						 imageView.setImageBitmap(imageBitmap);
											 
					}
							
				}
			});
			if (bitmap == null) {
				listItemView.image.setImageResource(R.drawable.head);
			}else{
				listItemView.image.setImageBitmap(bitmap);
			}
	  return convertView;
	}
	
	
    
	
	/**
	 *语音项 
	 *工具类
	 */
	public final class ListItemView{//自定义控件集合  
		public ImageView image;
		public TextView txtMembername;
		public TextView txtLastHushuoName;  
    } 
	
}
