/*
 * Home screen that shows one of four child activities inside its container, chosen from the bottom
 * bar. It keeps the title and the highlighted cell in step with the child shown. Every switch goes
 * through SwitchActivity, which stores the index in page. The refresh button starts that page
 * again, and the record button opens RecordingActivity on top.
 */
package com.dalbetix.hushuo.home;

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
import com.dalbetix.hushuo.mycenter.MyInfo;
import com.dalbetix.hushuo.say.RecordingActivity;
import com.dalbetix.hushuo.square.HushuoSquareGroup;

/**
 * 首页：底部导航栏切换嵌入的关注、广场、分类和我的胡说四个页面。"homepage" 指定起始页，默认 0
 */
public class ListenActivityGroup extends ActivityGroup {
	private Button btnRecord, btnRefresh;
	private TextView txt_title;
	private GridView gv_bottombar;
	private ToolBarAdapter toolBarAdapter;
	public LinearLayout container;// Activity嵌入区
	/**
	 * Index i of both arrays is bar cell i and must match case i in SwitchActivity: 0
	 * ConcernAudio, 1 HushuoSquareGroup, 2 AudioCategories, 3 MyInfo.
	 */
	int[] toolsbar_image_array = { R.drawable.concern_nor, R.drawable.square_nor, R.drawable.class_nor,
			R.drawable.myhushuo_nor },
			toolsbar_downimage_array = { R.drawable.concern_down, R.drawable.square_down,
					R.drawable.class_down, R.drawable.myhushuo_down };
	/**
	 * Index of the page shown, which refresh starts again.
	 */
	private int page = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.listen);
		Hushuo.getInstance().addActivity(this);
		findViews();
		// The adapter has to exist before SwitchActivity, which sets focus on it.
		createBottomBar();
		// An index outside 0 to 3 matches no case in SwitchActivity.
		page = getIntent().getIntExtra("homepage", 0);
		SwitchActivity(page);
		btnRecord.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(ListenActivityGroup.this, RecordingActivity.class));
			}
		});
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SwitchActivity(page);
			}
		});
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

	private void findViews() {
		btnRecord = (Button) findViewById(R.id.btn_l_record);
		btnRefresh = (Button) findViewById(R.id.btn_l_refresh);
		txt_title = (TextView) findViewById(R.id.l_title);
		container = (LinearLayout) findViewById(R.id.ll_l_container);
	}

	// 底部导航栏
	private void createBottomBar() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The bar is 50 density-independent pixels high; at density 2.0 that is 100 pixels.
		int gridview_height = (int) (50 * dm.density);
		int num = toolsbar_image_array.length;
		// Each cell gets an equal share of the screen width, for example 480 / 4 = 120 pixels.
		int gridview_width = getWindowManager().getDefaultDisplay().getWidth() / num;
		gv_bottombar = (GridView) findViewById(R.id.gv_l_bottombar);
		gv_bottombar.setSelector(R.drawable.tab_item_bg_s);
		gv_bottombar.setBackgroundResource(R.drawable.black2);
		gv_bottombar.setNumColumns(num);
		gv_bottombar.setGravity(Gravity.CENTER);
		gv_bottombar.setVerticalSpacing(0);
		toolBarAdapter = new ToolBarAdapter(this, toolsbar_image_array, gridview_width, gridview_height,
				toolsbar_downimage_array);
		gv_bottombar.setAdapter(toolBarAdapter);
		gv_bottombar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				SwitchActivity(position);
			}
		});
	}

	// 切换
	void SwitchActivity(int id) {
		page = id;
		toolBarAdapter.SetFocus(id);
		// Removes the previous child's window so that only the new page is shown.
		container.removeAllViews();
		Intent i = null;
		switch (id) {
		case 0:
			i = new Intent(this, ConcernAudio.class);
			txt_title.setText(R.string.concernaudio);
			break;
		case 1:
			i = new Intent(this, HushuoSquareGroup.class);
			txt_title.setText(R.string.hushuo_square);
			break;
		case 2:
			i = new Intent(this, AudioCategories.class);
			txt_title.setText(R.string.allcategories);
			break;
		case 3:
			i = new Intent(this, MyInfo.class);
			txt_title.setText(R.string.mycenter);
			break;
		}
		// With CLEAR_TOP, the local activity manager destroys the activity already running under
		// the id "subActivity" and starts a fresh one, so refresh reloads even the same page.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Window window = getLocalActivityManager().startActivity("subActivity", i);
		// The child's decor view fills the container in both directions.
		container.addView(window.getDecorView(), LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
	}
}
