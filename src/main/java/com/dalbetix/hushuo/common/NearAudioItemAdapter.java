/*
 * Reuses the parent adapter's row for each Audio, then fills the row's distance field with that
 * Audio's distance followed by the metre suffix.
 */
package com.dalbetix.hushuo.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalbetix.hushuo.R;
import com.dalbetix.hushuo.model.Audio;

import java.util.List;

/**
 * 附近声音列表数据适配器：与音频列表相同的行，每个 Audio 另带距离（getDistance，米）
 */
public class NearAudioItemAdapter extends AudioItemAdapter {

	public NearAudioItemAdapter(Context context, List<Audio> listItems) {
		super(context, listItems);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The parent builds or recycles the row first, so its layout must contain
		// txt_nai_distance.
		View view = super.getView(position, convertView, parent);
		((TextView) view.findViewById(R.id.txt_nai_distance)).setText(listItems.get(position).getDistance() + "米");
		return view;
	}
}
