/*
 * Downloads an image and redraws it into a new ARGB_8888 bitmap of the same size with rounded
 * corners. It returns null when the stream can't be decoded, and lets network errors escape as
 * IOException.
 */
package com.dalbetix.hushuo.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * 图片工具类
 */
public class ImageUtil {

	/**
	 * 下载图片并返回圆角图片；无法解码时返回 null
	 */
	public static Bitmap getRoundBitmapFromUrl(String url, int radius) throws IOException {
		InputStream in = new URL(url).openStream();
		Bitmap bitmap = BitmapFactory.decodeStream(in);
		in.close();
		if (bitmap == null)
			return null;
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		// SRC_IN keeps the photo's pixels only where the rounded rectangle was drawn, so the
		// corners outside it stay transparent. The radius is in bitmap pixels.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
