/*
 * Hosts five sub-pages under one header and a five-column bottom grid. At start the "page" extra,
 * and afterwards any grid tap, goes through `SwitchActivity`. `SwitchActivity` marks the chosen
 * cell, sets the header title, starts the page's activity through the local activity manager and
 * puts that activity's window into `container`. `MyAudioInfo` reopens this group with page 0 after
 * a deletion.
 */
package com.dalbetix.hushuo.mycenter;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.dalbetix.hushuo.Hushuo;
import com.dalbetix.hushuo.R;
import com.dalbetix.hushuo.common.ToolBarAdapter;
import com.dalbetix.hushuo.home.ListenActivityGroup;

public class MyCenterActivityGroup extends ActivityGroup {

	private Button btn_back, btnHome;
	private TextView txt_title;

	private GridView gv_bottombar;
	private ToolBarAdapter toolBarAdapter;
	public LinearLayout container;// Activity嵌入区

	/**
	 * The normal and pressed icon arrays are parallel by index and follow the same order as the
	 * cases in `SwitchActivity`: index 0 is own audio and index 4 is messages.
	 */
	int[]	toolsbar_image_array =
			{R.drawable.myaudio_nor, R.drawable.favorite_nor, R.drawable.fans_nor, R.drawable.concern_nor, R.drawable.message_nor},
			toolsbar_downimage_array = {R.drawable.myaudio_down, R.drawable.favorite_down, R.drawable.fans_down, R.drawable.concern_down,
					R.drawable.message_down};

	private int page = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_center_group);

		Hushuo.getInstance().addActivity(this);

		findViews();

		createBottomBar();

		// The launching intent must carry extras; a bundle without "page" yields 0.
		page = getIntent().getExtras().getInt("page");

		SwitchActivity(page);

		btn_back.setOnClickListener(lsn_btn_back);
		btnHome.setOnClickListener(lsn_btnHome);
	}

	View.OnClickListener	lsn_btn_back = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	}, lsn_btnHome = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(MyCenterActivityGroup.this, ListenActivityGroup.class);
			startActivity(intent);
		}
	};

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
		btn_back = (Button) findViewById(R.id.btn_mcg_back);
		btnHome = (Button) findViewById(R.id.btn_mcg_home);
		txt_title = (TextView) findViewById(R.id.mcg_title);

		container = (LinearLayout) findViewById(R.id.ll_mcg_container);
	}

	// 底部导航栏
	private void createBottomBar() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		float density = dm.density;
		// The bar is 50 density-independent pixels high, e.g. density 1.5 gives 75 px.
		int gridview_height = (int) ((50) * density);
		int num = 5;
		// Each of the five cells gets an equal share of the screen width, e.g. 480 px gives 96 px
		// per cell.
		int gridview_width = (int) (getWindowManager().getDefaultDisplay().getWidth() / num);

		gv_bottombar = (GridView) findViewById(R.id.gv_mcg_bottombar);
		gv_bottombar.setSelector(R.drawable.tab_item_bg_s);
		gv_bottombar.setBackgroundResource(R.drawable.black2);
		gv_bottombar.setNumColumns(num);
		gv_bottombar.setGravity(Gravity.CENTER);
		gv_bottombar.setVerticalSpacing(0);

		toolBarAdapter =
				new ToolBarAdapter(this, toolsbar_image_array, gridview_width, gridview_height, toolsbar_downimage_array);

		gv_bottombar.setAdapter(toolBarAdapter);

		// The grid position (0–4) is used directly as the page index.
		gv_bottombar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				SwitchActivity(position);
			}
		});
	}

	// 切换
	void SwitchActivity(int id) {
		toolBarAdapter.SetFocus(id);
		container.removeAllViews();// 一开始的时候，container控件并没有任何内容，这时调container.removeAllViews();，主要是为了在按下其它页时，清除前一个Activity
		Intent i = null;
		// The five cases match the five grid cells, and each picks both the activity to embed and
		// the header title.
		switch (id) {
			case 0:
				i = new Intent(this, MyAudio.class);
				txt_title.setText(R.string.myaudio);
				break;
			case 1:
				i = new Intent(this, MyFavorites.class);
				txt_title.setText(R.string.myfavorites);
				break;
			case 2:
				i = new Intent(this, MyFans.class);
				txt_title.setText(R.string.myfans);
				break;
			case 3:
				i = new Intent(this, MyConcern.class);
				txt_title.setText(R.string.myconcern);
				break;
			case 4:
				i = new Intent(this, MyMessage.class);
				txt_title.setText(R.string.mymessage);
				break;
		}
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);// 让新开的Activity清空之前所有的旧Activity
		// Every page uses the one id "subActivity", so the manager keeps a single embedded page
		// under that id. Its decor view is what gets placed in `container`.
		Window window = getLocalActivityManager().startActivity("subActivity", i);
		container.addView(window.getDecorView(), LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
	}

}
