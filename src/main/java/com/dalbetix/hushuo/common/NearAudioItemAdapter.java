package com.dalbetix.hushuo.common;

import android.content.Context;

import com.dalbetix.hushuo.model.Audio;

import java.util.List;

/**
 * 附近声音列表数据适配器：与音频列表相同的行，每个 Audio 另带距离（getDistance，米）
 */
public class NearAudioItemAdapter extends AudioItemAdapter {

	public NearAudioItemAdapter(Context context, List<Audio> listItems) {
		super(context, listItems);
	}
}
