/*
 * Hosts three tabs (hot, nearby and search) and embeds the chosen tab's activity inside its own
 * layout. Each button calls switchActivity with index 0, 1 or 2. switchActivity gives that tab's
 * button its pressed background, starts HotAudio, NearAudio or HushuoSearch through the local
 * activity manager and places that activity's window view in llContainer. The hot tab is selected
 * when the group is created.
 */
package com.dalbetix.hushuo.square;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dalbetix.hushuo.Hushuo;
import com.dalbetix.hushuo.R;

public class HushuoSquareGroup extends ActivityGroup{
	
	private Button btnHotHushuo;
	private Button btnNearHushuo;
	private Button btnSearchHushuo;
	
	private LinearLayout llContainer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		setContentView(R.layout.hushuo_square_group);
		
		Hushuo.getInstance().addActivity(this);
		
		findViews();
		
		setListeners();
		
		switchActivity(0);
	}
	
	private void findViews() {
		btnHotHushuo = (Button) findViewById(R.id.btn_hsg_hot_hushuo);
		btnNearHushuo = (Button) findViewById(R.id.btn_hsg_near_hushuo);
		btnSearchHushuo = (Button) findViewById(R.id.btn_hsg_search_hushuo);
		llContainer = (LinearLayout) findViewById(R.id.ll_hsg_container);	
	}
	
	private void setListeners() {
		btnHotHushuo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				switchActivity(0);
			}
		});
		
		btnNearHushuo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				switchActivity(1);
			}
		});
		
		btnSearchHushuo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				switchActivity(2);
			}
		});
	}
	
	private void switchActivity(int ActivityID) {
		// Clears the previous tab's view before the new child's view is added.
		llContainer.removeAllViews();
		Intent intent = null;
		// The selected tab gets its *_down background and the other two their *_nor one.
		switch(ActivityID) {
		case 0:
			btnHotHushuo.setBackgroundResource(R.drawable.tableft_down);
			btnNearHushuo.setBackgroundResource(R.drawable.tabcenter_nor);
			btnSearchHushuo.setBackgroundResource(R.drawable.tabright_nor);
			intent = new Intent(this, HotAudio.class);
			break;
			
		case 1:
			btnHotHushuo.setBackgroundResource(R.drawable.tableft_nor);
			btnNearHushuo.setBackgroundResource(R.drawable.tabcenter_down);
			btnSearchHushuo.setBackgroundResource(R.drawable.tabright_nor);
			intent = new Intent(this, NearAudio.class);
			break;	
			
		case 2:
			btnHotHushuo.setBackgroundResource(R.drawable.tableft_nor);
			btnNearHushuo.setBackgroundResource(R.drawable.tabcenter_nor);
			btnSearchHushuo.setBackgroundResource(R.drawable.tabright_down);
			intent = new Intent(this, HushuoSearch.class);
			break;
		}
		// Callers must pass 0, 1 or 2; any other index leaves intent null when it reaches this
		// line.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Every tab uses the same id, so the manager keeps a single child and replaces it on each
		// switch. With FLAG_ACTIVITY_CLEAR_TOP, the child is started anew even when the same tab
		// is chosen again.
		Window window = getLocalActivityManager().startActivity("subActivity", intent);
		View view = window.getDecorView();
		// The child's decor view fills the whole container.
		llContainer.addView(view, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	}
}
