/*
 * Shows a paged list of tags with their subject counts. Nothing is fetched in onCreate: the list's
 * scroll listener starts a LoadThread whenever the last row is visible, and that thread fetches
 * one page through TagsClient.tags into jsonArray and then signals the handler. The handler runs
 * on the UI thread, turns the page into row maps in data and refreshes the SimpleAdapter.
 * isRefresh lets only one load run at a time, and it is set back to true only when a page arrives
 * with entries. Tapping a row opens AudioListOfCategory for that tag.
 */
package com.dalbetix.hushuo.home;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dalbetix.hushuo.Hushuo;
import com.dalbetix.hushuo.HushuoServiceClient;
import com.dalbetix.hushuo.R;
import com.dalbetix.hushuo.TagsClient;
import com.dalbetix.net.WeiboException;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 音频标签列表
 * 
 */
public class AudioCategories extends Activity {

	private ProgressDialog progressDialog;
	private ListView lvCategories;
	private SimpleAdapter adapter;
	private ArrayList<HashMap<String, Object>> data;
	private HushuoServiceClient client = null;
	private TagsClient tagsClient = null;
	private JSONArray jsonArray = null;
	private TextView txtLoading;
	/**
	 * Set to false when a load starts and to true again only after a non-empty page, so an empty
	 * or failed page stops all further loading.
	 */
	private boolean isRefresh = true;
	/**
	 * Next page number to request, starting at 1; the load thread adds one after every fetch,
	 * whether or not it succeeded.
	 */
	private int TOTAL_PAGE = 1;
	private int PAGE_SIZE = 20;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_categories);
		Hushuo.getInstance().addActivity(this);
		client = HushuoServiceClient.getInstance(this);
		tagsClient = client.getTagsClient();
		txtLoading = (TextView) findViewById(R.id.txt_ac_loading);
		createCategories();
	}

	private void createCategories() {
		lvCategories = (ListView) findViewById(R.id.lv_ac_categories);
		adapter = getCategoriesAdapter();
		lvCategories.setAdapter(adapter);
		lvCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				intent.setClass(AudioCategories.this,
						AudioListOfCategory.class);
				// Both extras are read back from the row map, so subjectCount arrives already
				// wrapped in parentheses, for example "(12)", and AudioListOfCategory appends it
				// to its title as it is.
				intent.putExtra("tag", data.get(position).get("itemText")
						.toString());
				intent.putExtra("subjectCount", data.get(position).get(
						"subjectCount").toString());
				Log.i("Hushuo", data.get(position).get("itemText").toString());
				startActivity(intent);
			}
		});

		lvCategories.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// With an empty list, both the visible end and the total are 0, so a scroll
				// callback on the empty list is enough to start the load of page 1.
				if (firstVisibleItem + visibleItemCount == totalItemCount
						&& isRefresh) {
					txtLoading.setVisibility(View.VISIBLE);
					// Cleared before the thread starts so that the stream of scroll callbacks that
					// follows cannot start a second load of the same page.
					isRefresh = false;
					new LoadThread().start();
				}

			}

		});
	}

	private SimpleAdapter getCategoriesAdapter() {
		// The adapter keeps this same list, so getList appends to it and notifyDataSetChanged
		// redraws; replacing the list would disconnect it from the adapter.
		data = new ArrayList<HashMap<String, Object>>();

		SimpleAdapter simperAdapter = new SimpleAdapter(this, data,
				R.layout.category_item, new String[] { "itemText",
						"subjectCount" }, new int[] { R.id.txt_ci_itemname,
						R.id.txt_ci_subject_count });

		return simperAdapter;
	}

	private void getData() {
		// Cleared first so that a failed request leaves null, which the handler treats as no data
		// instead of appending the previous page again.
		jsonArray = null;
		try {
			jsonArray = tagsClient.tags(TOTAL_PAGE, PAGE_SIZE);
		} catch (WeiboException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void getList() {
		// One row per element; if reading an element throws, the map is still added, holding only
		// the keys put before the error.
		for (int i = 0; i < jsonArray.length(); i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();

			try {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				map.put("itemText", jsonObject.getString("Tag"));
				// The count is stored as display text, so SubjectCount 12 becomes the string
				// "(12)".
				map.put("subjectCount", "(" + jsonObject.getInt("SubjectCount")
						+ ")");
			} catch (JSONException e) {

				e.printStackTrace();
			}
			data.add(map);
		}

	}

	private class LoadThread extends Thread {
		@Override
		public void run() {
			super.run();
			getData();
			// The counter advances after the fetch, so page 1 is loaded first and the next load
			// asks for page 2.
			TOTAL_PAGE++;
			handler.sendEmptyMessage(0);

		}
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			txtLoading.setVisibility(View.GONE);
			// The loading text is hidden after every fetch, but only a page with entries adds rows
			// and allows the next load.
			if (jsonArray != null && jsonArray.length() > 0) {
				isRefresh = true;
				getList();
				adapter.notifyDataSetChanged();
			}
		}

	};

}
