/*
 * Loads images by URL off the UI thread and keeps them in a soft-reference cache. On a cache hit
 * with a live bitmap, loadBitmap returns the bitmap at once. Otherwise it returns null and
 * downloads a rounded bitmap on a new thread. That thread caches the result and passes it to the
 * ImageCallback through a Handler.
 */
package com.dalbetix.hushuo.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 实现图像异步加载
 * 
 * 
 */
public class AsyncImageLoader {
	// Synchronized, since each load thread adds its image while the UI thread reads.
	private Map<String, SoftReference<Bitmap>> imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

	public interface ImageCallback {
		public void imageLoaded(Bitmap bitmap, ImageView imageView, String url);
	}

	public Bitmap loadBitmap(final String imageUrl,
			final ImageView imageView, final ImageCallback imageCallback) {
		// A failed download caches a soft reference to null, so get() returns null here and the
		// next call tries the download again.
		if (imageCache.containsKey(imageUrl)) {
			SoftReference<Bitmap> softReference = imageCache.get(imageUrl);
			Bitmap bitmap = softReference.get();
			if (bitmap != null) {
				return bitmap;
			}
		}

		// The Handler binds to the calling thread's Looper, so loadBitmap must be called from such
		// a thread, normally the UI thread, and imageLoaded runs there.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Bitmap) message.obj, imageView,
						imageUrl);
			}
		};

		new Thread() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					bitmap = ImageUtil.getRoundBitmapFromUrl(imageUrl, 2);
				} catch (Exception e) {
					e.printStackTrace();
				}
				imageCache.put(imageUrl, new SoftReference<Bitmap>(bitmap));
				Message message = handler.obtainMessage(0, bitmap);
				handler.sendMessage(message);
			}
		}.start();
		return null;
	}
}
