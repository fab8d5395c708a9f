/*
 * Builds file paths on external storage for recorded, downloaded and draft audio, and offers small
 * helpers for toasts and time display. The directory getters create their folder on demand but
 * return the File without checking whether mkdir succeeded. The filename getters return paths
 * inside the recorder folder.
 */
package com.dalbetix.hushuo.util;

import android.app.Activity;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;

/**
 * 录音文件存贮工具类
 * 
 * 
 */
public class EnvironmentShare {
	public static String AUDIO_RECORDER_FOLDER = "/hushuo";
	public static String DOWNLOAD_AUDIO_RECORD = "/hushuo/download/";
	public static String AUDIO_STUFFS = "/hushuo/drafts/";
	public static final String AUDIO_RECORDER_TEMP_FILE = "temp.pcm";
	public static final String AUDIO_RECORDER_WAV_FILE = "temp.wav";
	public static final String AUDIO_RECORDER_MP3_FILE = "temp.mp3";

	/**
	 * 判断SD卡是否存在 [当没有外挂SD卡时，内置ROM也被识别为存在sd卡] [这个方法只是判断mounted状态，还应该判断可读可写]
	 * 
	 * @return
	 */
	public static boolean haveSdCard() {
		// Returns true only for MEDIA_MOUNTED; other states such as MEDIA_MOUNTED_READ_ONLY or
		// MEDIA_REMOVED give false.
		return Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
	}

	/**
	 * 获取SD卡根路径
	 * 
	 * @return
	 */
	public static String getSdCardAbsolutePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * 获得自定义的录制音频保存目录
	 * 
	 * @return
	 */
	public static File getAudioRecordDir() {
		// Path is the storage root plus AUDIO_RECORDER_FOLDER, e.g. <root>/hushuo.
		File mAudioRecordDir = new File(
				EnvironmentShare.getSdCardAbsolutePath()
						+ EnvironmentShare.AUDIO_RECORDER_FOLDER);
		if (!mAudioRecordDir.exists()) {
			mAudioRecordDir.mkdir();
		}
		return mAudioRecordDir;
	}

	/**
	 * 获得下载音频的保存目录
	 * 
	 * @return
	 */
	public static File getDownAudioRecordDir() {
		File mAudioRecordDir = new File(
				EnvironmentShare.getSdCardAbsolutePath()
						+ EnvironmentShare.DOWNLOAD_AUDIO_RECORD);
		if (!mAudioRecordDir.exists()) {
			// mkdir creates only the last level, so /hushuo must already exist, e.g. from
			// getAudioRecordDir, before the download folder can be made.
			mAudioRecordDir.mkdir();
		}
		return mAudioRecordDir;
	}

	/**
	 * 显示提示信息
	 * 
	 * @param ctx
	 * @param info
	 * @param lengthLong
	 */
	public static void showToast(Activity ctx, String info, boolean lengthLong) {
		// Null or empty text shows nothing.
		if (info == null || info.equals("")) {
			return;
		}
		int duration = Toast.LENGTH_SHORT;
		if (lengthLong) {
			duration = Toast.LENGTH_LONG;
		}
		Toast.makeText(ctx, info, duration).show();
	}

	public static void showToastAndTitle(Activity ctx, String info,
			boolean lengthLong) {
		// The title is set even when info is empty and no toast appears.
		ctx.setTitle(info);
		showToast(ctx, info, lengthLong);
	}

	public static String getFilename() {
		String filepath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		File file = new File(filepath, AUDIO_RECORDER_FOLDER);
		if (file.exists()) {
			file.delete();
		}
		// Returned path has the form <root>/hushuo/temp.wav.
		return (file.getAbsolutePath() + "/" + AUDIO_RECORDER_WAV_FILE);
	}

	public static String getTempFilename() {
		String filepath = Environment.getExternalStorageDirectory().getPath();
		File file = new File(filepath, AUDIO_RECORDER_FOLDER);

		if (!file.exists()) {
			// mkdirs also creates any missing parent folders.
			file.mkdirs();
		}

		File tempFile = new File(filepath, AUDIO_RECORDER_TEMP_FILE);

		if (tempFile.exists()) {
			tempFile.delete();
		}

		// Returned path has the form <root>/hushuo/temp.pcm.
		return (file.getAbsolutePath() + "/" + AUDIO_RECORDER_TEMP_FILE);
	}

	/**
	 * 获取MP3文件名称
	 * 
	 * @return
	 */
	public static String getMp3Filename() {
		String filepath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		File file = new File(filepath, AUDIO_RECORDER_FOLDER);
		if (file.exists()) {
			file.delete();
		}
		// Returned path has the form <root>/hushuo/temp.mp3.
		return (file.getAbsolutePath() + "/" + AUDIO_RECORDER_MP3_FILE);
	}

	/**
	 * 格式化时间
	 * 
	 * @param time
	 * @return 按00:00格式返回
	 */
	public static String formatTime(int time) {
		String showTime = "";
		// time is in milliseconds; e.g. 125000 gives 2 minutes and 5 seconds, shown as 02:05.
		// Minutes are not folded into hours, so 3600000 gives 60:00.
		int minute = time / 1000 / 60;
		int second = time / 1000 % 60;
		showTime = String.format("%1$02d", minute) + ":"
				+ String.format("%1$02d", second);
		return showTime;
	}
}
