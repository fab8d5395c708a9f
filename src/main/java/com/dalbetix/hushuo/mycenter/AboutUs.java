/*
 * Static "about" screen drawn from the about_us layout without a title bar. It registers with the
 * app-wide Hushuo instance, and its back button finishes it.
 */
package com.dalbetix.hushuo.mycenter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.dalbetix.hushuo.Hushuo;
import com.dalbetix.hushuo.R;

public class AboutUs extends Activity {
	private Button btnBack;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView; Android throws if a window feature is requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		setContentView(R.layout.about_us);
		Hushuo.getInstance().addActivity(this);
		btnBack = (Button)findViewById(R.id.btn_au_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});	
	}
}
