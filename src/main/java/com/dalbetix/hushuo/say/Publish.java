/*
 * Form for publishing a recording with a description and tags, plus a three-column grid of preset
 * labels that append to the tag text. Publishing needs both fields non-empty, and reads the saved
 * longitude and latitude when the stored is_locate preference is on. An AsyncTask then encodes the
 * wave file to MP3 with LAME behind a progress dialog, reads the MP3 duration with MediaPlayer and
 * uploads through StatusesClient.update. The resulting status JSON, shared through a field,
 * decides on the UI thread whether to report success and open the listen screen or report failure.
 */
package com.dalbetix.hushuo.say;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.dalbetix.hushuo.Hushuo;
import com.dalbetix.hushuo.HushuoServiceClient;
import com.dalbetix.hushuo.R;
import com.dalbetix.hushuo.StatusesClient;
import com.dalbetix.hushuo.home.ListenActivityGroup;
import com.dalbetix.hushuo.util.EnvironmentShare;
import com.dalbetix.hushuo.util.Util;
import com.dalbetix.lame.Encoder;
import com.dalbetix.net.WeiboException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Publish extends Activity {
	private Button btnBack, btnPublish;
	private EditText edtDescription, edtLabel;
	private GridView gv_hotlabels;

	private Util util;

	String[] hotlabels_array = { "无聊", "搞笑", "唱歌", "好听的音乐", "讲故事", "情感表白", "心情", "恐怖的声音", "骂人",
			"每日一句", "经典语录", "婴儿", "投诉", "分享", "教学", "朗读", "幸福" };

	/**
	 * Both stay 0.0 unless location is enabled at the moment of publishing.
	 */
	private double lon = 0.0, lat = 0.0;
	/**
	 * Whole seconds, set by the background task before uploading.
	 */
	private int duration = 0;
	/**
	 * Both are read on the UI thread before the task starts and are then used by doInBackground.
	 */
	String description = null;
	String tags = null;
	private boolean isLocate = false;
	
	/**
	 * Written by the background task; null after it finishes means the publish failed.
	 */
	JSONObject status = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.publish);
		Hushuo.getInstance().addActivity(this);
		findViews();
		util = new Util(this);
		// Read once at creation, so a later change to the preference only takes effect when the
		// activity is created again.
		isLocate = util.getBoolean("is_locate");
		createHotLabels();
		setListeners();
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
		btnBack = (Button) findViewById(R.id.btn_p_back);
		btnPublish = (Button) findViewById(R.id.btn_p_publish);
		edtDescription = (EditText) findViewById(R.id.edt_p_des_content);
		edtLabel = (EditText) findViewById(R.id.edt_p_labelcontent);
	}

	private void setListeners() {
		btnBack.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btnPublish.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				description = edtDescription.getText().toString();
				tags = edtLabel.getText().toString();
				// Only exact empty strings are rejected; text made of spaces passes.
				if (!description.equals("") && !tags.equals("")) {
					if (isLocate) {
						// The coordinates are stored as strings, with "0" as the default when none
						// was saved.
						lon = Double.valueOf(util.getString("longitude", "0"));
						lat = Double.valueOf(util.getString("latitude", "0"));
					}
					
					encodeToMp3AndSend();

				} else {
					Toast.makeText(Publish.this, "音频描述或标签不能为空", 1000).show();
				}

			}
		});
	}

	private void createHotLabels() {
		gv_hotlabels = (GridView) findViewById(R.id.gv_p_hotlabels);
		gv_hotlabels.setNumColumns(3);
		gv_hotlabels.setGravity(Gravity.CENTER);
		gv_hotlabels.setVerticalSpacing(10);
		gv_hotlabels.setHorizontalSpacing(0);

		gv_hotlabels.setAdapter(getHotLabelsAdapter(hotlabels_array));
		// The grid keeps the array's order, so position indexes hotlabels_array. Each tap appends
		// a space and that label without checking for duplicates: text "a" plus a tap on position
		// 1 gives "a " followed by hotlabels_array[1].
		gv_hotlabels.setOnItemClickListener(new GridView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				String labelContent = edtLabel.getText().toString();
				labelContent += " " + hotlabels_array[position];
				edtLabel.setText(labelContent);
			}
		});
	}

	/**
	 * Builds one map per label under the key itemText, which the hotlabelitem layout shows in
	 * txt_i_itemname.
	 */
	private SimpleAdapter getHotLabelsAdapter(String[] labelsArray) {

		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < labelsArray.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("itemText", labelsArray[i]);
			data.add(map);
		}

		SimpleAdapter simperAdapter = new SimpleAdapter(this, data, R.layout.hotlabelitem,
				new String[] { "itemText" }, new int[] { R.id.txt_i_itemname });
		return simperAdapter;
	}

	private void encodeToMp3AndSend() {
		// The task is given fixed input and output paths; the EnvironmentShare names appear here
		// only in the log line.
		String[] params = { "/sdcard/hushuo/temp.wav", "/sdcard/hushuo/temp.mp3" };
		Log.i("Hushuo", "beforeEncording:" + EnvironmentShare.getFilename() + EnvironmentShare.getMp3Filename());
		// execute returns at once, so the next log line runs before encoding has finished.
		new LameEncodeTask().execute(params);
		Log.i("Hushuo", "afterEncording");
	}

	private class LameEncodeTask extends AsyncTask<String, Void, Void> {
		private File input, output;
		private Encoder lame;
		private int errorCode;
		/**
		 * A new dialog is made for each task; it cannot be cancelled, so it stays up until
		 * onPostExecute dismisses it.
		 */
		private ProgressDialog spinner = new ProgressDialog(Publish.this);

		public LameEncodeTask() {
			spinner.setCancelable(false);
			errorCode = 0;
		}

		@Override
		protected void onPreExecute() {
			spinner.setMessage("正在压缩发送...");
			spinner.show();
		}

		@Override
		protected Void doInBackground(String... params) {
			input = new File(params[0]);
			output = new File(params[1]);
			lame = new Encoder(input, output);
			try {
				lame.initialize();
				lame.setPreset(Encoder.LAME_PRESET_STANDARD);
			} catch (FileNotFoundException e) {
				errorCode = -3; // File not found
			} catch (IOException e) {
				errorCode = -4; // Cannot read file
			}

			// Encoding runs only when setup succeeded.
			if (errorCode == 0) {
				try {
					lame.encode();
				} catch (IOException e) {
					errorCode = -5; // Error encoding file
				}
			}

			// Runs after both success and failure.
			lame.cleanup();
			// A failed encoding publishes nothing, and onPostExecute reports the failure.
			if (errorCode != 0) {
				status = null;
				return null;
			}

			try {
				// The duration comes from the encoded MP3; getDuration is in milliseconds and
				// integer division truncates, so 12800 ms becomes 12.
				MediaPlayer mp = new MediaPlayer();
				mp.setDataSource("/sdcard/hushuo/temp.mp3");
				mp.prepare();
				duration = mp.getDuration() / 1000;
				mp.release();
				
				StatusesClient statusesClient = HushuoServiceClient
						.getInstance(Publish.this).getStatusesClient();
				// Clearing the field first means an exception thrown by update leaves status null.
				status = null;

				status = statusesClient.update(description, tags, lon, lat,
						"/sdcard/hushuo/temp.mp3", duration);

			} catch (WeiboException e) {

				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {

			// The dialog is dismissed before either outcome is reported.
			spinner.dismiss();

			// A non-null status is the only sign of success; a failed encoding leaves it null.
			if(status!=null){
				Toast.makeText(Publish.this, "发布成功", 1000).show();
				Intent intent = new Intent();
				intent.setClass(Publish.this, ListenActivityGroup.class);
				startActivity(intent);

				// Finishing removes the form, so going back from the listen screen doesn't return
				// to it.
				finish();
			}else{
				Toast.makeText(Publish.this,"发布失败",1000).show();
			}
		
		}
	}
}
