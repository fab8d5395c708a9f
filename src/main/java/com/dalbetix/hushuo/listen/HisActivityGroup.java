/*
 * Shows one of three list screens about another user inside a single window, with a four-cell
 * bottom bar to switch between them. onCreate builds the bar before reading the intent extras and
 * calling SwitchActivity, because SwitchActivity highlights a cell through the bar's adapter. Each
 * switch clears container and embeds the decor view of a child started through the local activity
 * manager, passing userId on. The fourth cell and the two header buttons start separate activities
 * instead.
 */
package com.dalbetix.hushuo.listen;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.dalbetix.hushuo.Hushuo;
import com.dalbetix.hushuo.R;
import com.dalbetix.hushuo.chat.ChatActivity;
import com.dalbetix.hushuo.common.ToolBarAdapter;
import com.dalbetix.hushuo.home.ListenActivityGroup;

public class HisActivityGroup  extends ActivityGroup {
	private static final String TAG = "Hushuo";
	/**
	 * Tab index from the "page" extra; cases 0 to 2 of SwitchActivity pick the embedded screen.
	 */
	private int page = 0;
    private GridView gv_bottombar;//底部图标栏

    private Button btnBack;
    private Button btnHome;
    private TextView txt_title;
    public LinearLayout container;
    /**
     * Id of the user being viewed, taken from the intent and passed to every embedded screen and
     * to the chat screen.
     */
    private int userId = 0;
    private String userName;
    
    /**
     * Draws the bar from the two parallel image arrays below: cell i uses the normal and selected
     * images at index i, and their order matches SwitchActivity's cases, with index 3 the chat
     * cell.
     */
    private ToolBarAdapter toolBarAdapter;
	// 底部栏图片
	int[] toolsbar_image_array = { R.drawable.taaudio_nor, R.drawable.concern_nor,
			R.drawable.fans_nor, R.drawable.to_message_nor, };
	// 底部栏选中文字的图片
	int[] toolsbar_downimage_array = { R.drawable.taaudio_down, R.drawable.concern_down,
			R.drawable.fans_down, R.drawable.to_message_down, };
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Must come before setContentView, because a window feature can't be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.his_group);
        Hushuo.getInstance().addActivity(this);
        findViews();
        createBottomBar();
		// Expects the starting intent to carry extras with page, userId and userName.
		Bundle extras = getIntent().getExtras();		
		page  = extras.getInt("page");
		userId  = extras.getInt("userId");
		userName = extras.getString("userName");
		SwitchActivity(page);
		
		btnBack.setOnClickListener(lsn_btn_back);
		btnHome.setOnClickListener(lsn_btnHome);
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
	private void findViews(){
		btnBack = (Button)findViewById(R.id.btn_hg_back);
		btnHome = (Button)findViewById(R.id.btn_hg_home);
		txt_title = (TextView)findViewById(R.id.hg_title);
		container = (LinearLayout) findViewById(R.id.ll_hg_container);
	}
	private void createBottomBar() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		float density = dm.density;	
		// Cell size in pixels is 50 dp tall and a quarter of the screen wide; e.g. density 1.5
		// gives 75 px, and a 480 px wide screen gives 120 px per cell, so four columns fill the
		// width.
		int gridview_height = (int) (50 * density);
		
		int gridview_width = getWindowManager().getDefaultDisplay().getWidth()/4;

		gv_bottombar = (GridView) findViewById(R.id.gv_hg_bottombar);
		gv_bottombar.setSelector(R.drawable.tab_item_bg_s);
		gv_bottombar.setBackgroundResource(R.drawable.black2);
		gv_bottombar.setNumColumns(4);
		gv_bottombar.setGravity(Gravity.CENTER);
		gv_bottombar.setVerticalSpacing(0);
		toolBarAdapter = new ToolBarAdapter(this, toolsbar_image_array, gridview_width, gridview_height,toolsbar_downimage_array);
		gv_bottombar.setAdapter(toolBarAdapter);
		
		Log.i(TAG, "menu6");
		gv_bottombar.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// Cell 3 opens a chat with this user as a full activity on the normal stack,
				// leaving the embedded screen and the highlighted cell as they are.
				if(position == 3){
					Intent intent = new Intent();
					intent.setClass(HisActivityGroup.this, ChatActivity.class);
					intent.putExtra("userId",userId);
					intent.putExtra("userName",userName);
					startActivity(intent);					
				}else{
					SwitchActivity(position);
				}
			}		
		});
	}
    /**
     * 用来对当前视图移除所有的view，并根据id切换相应的activity
     * @param id: 哪个activity
     */
	void SwitchActivity(int id){
    	// Highlight first so the bar matches the screen about to be shown.
    	toolBarAdapter.SetFocus(id);
    	// Drop the previous child's view before adding the new one, so only one screen occupies
    	// container.
    	container.removeAllViews();
    	Intent intent = null;
    	switch (id) {
		case 0:
			intent = new Intent(this, HisAudio.class);
			txt_title.setText(R.string.taaudio);
			break;
		case 1:
			intent = new Intent(this, HisConcern.class);
			txt_title.setText(R.string.taconcern);
			break;
		case 2:
			intent = new Intent(this, HisFans.class);
			txt_title.setText(R.string.tafans);
			break;
		default:
			break;
		}
    	intent.putExtra("userId", userId);
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	// Every tab is started under the same id, so the manager holds one child at a time, and
    	// CLEAR_TOP makes it start the requested screen in place of the old child.
    	Window subActivity = getLocalActivityManager().startActivity("subActivity", intent);
    	// The child's whole window view fills container in both directions.
    	container.addView(subActivity.getDecorView(), LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
    }
	View.OnClickListener lsn_btn_back = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Finishing the group also ends its embedded child, since the local manager owns it.
			finish();
		}
	};
	View.OnClickListener lsn_btnHome = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Opens the listen home group on top; this group stays on the stack beneath it.
			Intent intent = new Intent();
			intent.setClass(HisActivityGroup.this, ListenActivityGroup.class);
			startActivity(intent);
		}
	};	
}
