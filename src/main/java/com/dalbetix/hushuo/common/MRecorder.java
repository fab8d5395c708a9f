/*
 * Records microphone audio into a new, uniquely named .amr temp file under the app's audio record
 * directory, using the one MediaRecorder created in the constructor. A caller starts with
 * startRecord, ends with stopRecord, and then reads the file's absolute path through
 * getAudioFilePath, which stays null until a start has created the file.
 */
package com.dalbetix.hushuo.common;

import android.media.MediaRecorder;
import android.util.Log;

import com.dalbetix.hushuo.util.EnvironmentShare;
import com.dalbetix.hushuo.util.Util;

import java.io.File;
import java.io.IOException;

//音频录入
public class MRecorder {

	private MediaRecorder mediaRecorder; 
	private File audioFile;  
	private String audioFilePath = null;  
	  
	public MRecorder() {  
		mediaRecorder = new MediaRecorder();  
	}  
	  
	// 開始录音  
	public void startRecord() {  
			// The setters run in the order MediaRecorder requires: source, format, encoder, output
			// file, then prepare and start. An IOException from creating the file or from prepare
			// is only printed, so recording simply does not begin.
			try {  
				  // 设置音频录入源  
			    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);  
			    // 设置音频输出格式  
			    mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);  
			    // 设置音频编码格式  
			    mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);  
			    //音频文件以.amr为后缀  
			    audioFile = File.createTempFile(Util.getUUID(), ".amr", EnvironmentShare.getAudioRecordDir());  
			    mediaRecorder.setOutputFile(audioFile.getAbsolutePath());  
			    //保存录音文件绝对路径
			    audioFilePath = audioFile.getAbsolutePath();
			    Log.i("Hushuo",audioFilePath);
			    mediaRecorder.prepare();  
			    mediaRecorder.start();  
			} catch (IOException e) {  
			    e.printStackTrace();  
		}  
	}  
	  
	// 停止录音  
	public void stopRecord(){  
		mediaRecorder.stop();  
	}
	
	public String getAudioFilePath() {
		return audioFilePath;
	}
	
}
