/*
 * Supplies a grid with one image cell per entry of images, each sized to the given width and
 * height. The focused cell shows the entry at the same index in focusedImages, so that array needs
 * an entry for every index that can be focused. SetFocus moves the focus and redraws the grid.
 */
package com.dalbetix.hushuo.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * 底部导航栏的数据适配器：每格显示一张图片，选中的一格显示其选中图片
 */
public class ToolBarAdapter extends BaseAdapter {
	private Context context;
	private int[] images;
	private int[] focusedImages;
	private int cellWidth, cellHeight;
	private int focus = 0;

	public ToolBarAdapter(Context context, int[] images, int cellWidth, int cellHeight,
			int[] focusedImages) {
		this.context = context;
		this.images = images;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		this.focusedImages = focusedImages;
	}

	public int getCount() {
		return images.length;
	}

	public Object getItem(int position) {
		return images[position];
	}

	public long getItemId(int position) {
		return position;
	}

	// 设置选中的格
	public void SetFocus(int index) {
		focus = index;
		notifyDataSetChanged();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused, but its size, scale type and image are set again each time,
		// so a formerly focused cell loses its focused image.
		ImageView imageView = convertView == null ? new ImageView(context) : (ImageView) convertView;
		imageView.setLayoutParams(new AbsListView.LayoutParams(cellWidth, cellHeight));
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setImageResource(position == focus ? focusedImages[position] : images[position]);
		return imageView;
	}
}
