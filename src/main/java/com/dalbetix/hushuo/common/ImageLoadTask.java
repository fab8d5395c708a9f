/*
 * Downloads an image on a background thread and then, on the UI thread, sets it on the ImageView
 * passed to the constructor. Only the first URL given to execute is read.
 */
package com.dalbetix.hushuo.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * 异步加载一张图片并显示在 ImageView 中；加载失败时保持原样
 */
public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
	private ImageView imageView;

	public ImageLoadTask(ImageView imageView) {
		this.imageView = imageView;
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		try {
			InputStream in = new URL(urls[0]).openStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, such as a bad URL or a network or decode error, becomes null, so
			// onPostExecute leaves the view as it was.
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap != null)
			imageView.setImageBitmap(bitmap);
	}
}
