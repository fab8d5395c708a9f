/*
 * Shows a conversation with one peer, whose id and name come from the starting intent. It sends
 * text and voice messages, loads older history pages when the list is scrolled to its top, and
 * polls for new messages every 20 seconds. Worker threads store their results in shared fields,
 * then post a Message whose what code picks which field the handler reads: 0 for history, 1 for a
 * text send, 2 for a poll. The handler runs on the main thread and is the only code besides the
 * voice task's onPostExecute that edits messageList and the adapter.
 */
package com.dalbetix.hushuo.chat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalbetix.hushuo.Hushuo;
import com.dalbetix.hushuo.HushuoServiceClient;
import com.dalbetix.hushuo.MessageClient;
import com.dalbetix.hushuo.NotifyingService;
import com.dalbetix.hushuo.R;
import com.dalbetix.hushuo.common.MessageAdapter;
import com.dalbetix.hushuo.common.Recorder;
import com.dalbetix.hushuo.model.MessageInfo;
import com.dalbetix.hushuo.util.EnvironmentShare;
import com.dalbetix.hushuo.util.Util;
import com.dalbetix.lame.Encoder;
import com.dalbetix.net.WeiboException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends Activity {
	/**
	 * Rows whose from_user_id equals the peer's userId use RECEIVE_TYPE; every other row, and each
	 * message sent from this screen, uses SEND_TYPE.
	 */
	private final static int RECEIVE_TYPE = 0;
	private final static int SEND_TYPE = 1;
	private String messageContent;
	private List<MessageInfo> messageList = null;
	private MessageInfo message = null;
	private MessageAdapter adapter = null;
	/**
	 * Passed as the last argument of each poll. It is set to the id of the list's last row after a
	 * history page loads, and to each row's id as a poll walks its results.
	 */
	private int lastMessageId = 0;
	/**
	 * This is the page LoadChatThread asks for next. It starts at 1 and is incremented after every
	 * request, even a failed one, so the handler sees 2 right after the first page.
	 */
	private int totalPage = 1;	// 当前页面数
	private int pageSize = 10;	// 每页面加载的记录数
	/**
	 * Cleared before each history load and set back only when a page returns rows, so an empty or
	 * failed page stops further loading.
	 */
	private boolean isRefresh = true;	// 判断是否加载到顶部
	private boolean isNotify = false;	// 判断是否设置开启通知服务
	private int userId;
	private int accountId;
	private String userName;
	private String accountName;
	private EditText edtTextContent;
	private Button btnRecord;
	private Button btnSend;
	private Button btnBack;
	private TextView txtVoice;
	private TextView txtText;
	private TextView txtTitle;
	private TextView txtLoading;
	private ListView listView;
	private RelativeLayout rlTextSend;
	private RelativeLayout rlAudioSend;
	private InputMethodManager imm;
	private ProgressDialog progressDialog;
	private ProgressDialog recordingDialog;
	private HushuoServiceClient client = null;
	private MessageClient messageClient = null;
	private Recorder recorder;
	private Util util =null;
	/**
	 * These three fields are written by worker threads and read by the handler after the matching
	 * Message arrives, so each send or fetch overwrites the previous result.
	 */
	private JSONObject jsonRespone = null;
	private JSONArray jsonArrayChat = null;
	private JSONArray jsonArrayNewMessage = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or Android throws when the feature
		// is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chat);
		Hushuo.getInstance().addActivity(this);
		client = HushuoServiceClient.getInstance(this);
		messageClient = client.getMessageClient();
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		findViews();
		Intent intent = getIntent();
		userId = intent.getIntExtra("userId", 0);
		userName = intent.getStringExtra("userName");
		txtTitle.setText(userName);
		util = new Util(this);
		accountId = util.getInt("account_id");
		// The local account's id and name are read from values stored through Util and are copied
		// into every MessageInfo built here.
		accountName = util.getString("account_name", "");
		
		//判断是否开启推送服务
		isNotify = util.getBoolean("is_notify");
		if (isNotify) {
			// The push service stays stopped while the chat is open; onDestroy starts it again
			// under the same flag.
			stopService(new Intent(this, NotifyingService.class));
		}
		setListeners();
		Log.i("Hushuo", "chat3");
		// The adapter shares this list, so every change must be followed by notifyDataSetChanged
		// for the rows to update.
		messageList = new Vector<MessageInfo>(0);
		adapter = new MessageAdapter(this, messageList);
		listView.setAdapter(adapter);
		// Created here so that handler case 1 always has a dialog to dismiss; each text send
		// replaces it with a new one.
		progressDialog = new ProgressDialog(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first poll runs 20 seconds after the screen shows, and again after each return to it,
		// since onPause stops the polling. The history page is loaded separately by the scroll
		// listener when row 0 first becomes visible.
		handler.postDelayed(runnable, 20000);
	}

	private void findViews() {
		btnBack = (Button) findViewById(R.id.btn_c_back);
		btnRecord = (Button) findViewById(R.id.btn_c_record);
		btnSend = (Button) findViewById(R.id.btn_c_send);
		txtVoice = (TextView) findViewById(R.id.txt_c_voice);
		txtText = (TextView) findViewById(R.id.txt_c_text);
		txtTitle = (TextView) findViewById(R.id.c_title);
		txtLoading = (TextView) findViewById(R.id.txt_c_load);
		edtTextContent = (EditText) findViewById(R.id.edt_c_textcontent);
		listView = (ListView) findViewById(R.id.lv_c_list);
		rlTextSend = (RelativeLayout) findViewById(R.id.rl_c_textsend);
		rlAudioSend = (RelativeLayout) findViewById(R.id.rl_c_audiosend);
	}

	private void setListeners() {
		// 关闭当前界面
		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ChatActivity.this.finish();
			}
		});
		
		txtVoice.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				rlAudioSend.setVisibility(View.VISIBLE);
				rlTextSend.setVisibility(View.GONE);
			}
		});
		
		txtText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				rlAudioSend.setVisibility(View.GONE);
				rlTextSend.setVisibility(View.VISIBLE);
			}
		});
		
		// 文本消息发送
		btnSend.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// 隐藏软键盘
				if(imm.isAcceptingText())
				{
					imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
				}
				// SendThread reads messageContent, so the field must be set before the thread
				// starts.
				messageContent = edtTextContent.getText().toString();
				// Empty text sends nothing, but the input field is still cleared below.
				if ((messageContent == null) || (messageContent.length() == 0)) {

				} else {
					progressDialog = new ProgressDialog(ChatActivity.this);
					progressDialog.setMessage("正在发送...");
					progressDialog.show();
					new SendThread().start();
				}
				edtTextContent.setText("");
			}
		});
		
		// 录音发送
		btnRecord.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the event unconsumed. ACTION_UP uses the Recorder created
				// by the preceding ACTION_DOWN.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					
					// 开始录音
					recorder = new Recorder();
					recorder.startRecord();
					recordingDialog = new ProgressDialog(ChatActivity.this);
					// Shrinks the recording dialog's window to 100 by 100 pixels so only the
					// animated drawable shows.
					recordingDialog.getWindow().setLayout(100, 100);
					recordingDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progressdialog_animation));
					recordingDialog.show();
					break;
				case MotionEvent.ACTION_UP:
					
					// 停止录音
					recorder.stopRecord();
					// The finished recording is copied from the temp file to the output wave file
					// before encoding starts.
					recorder.copyWaveFile(EnvironmentShare.getTempFilename(), EnvironmentShare.getFilename(), Recorder.RECORDER_SAMPLERATE);
					encodeAndSend();
					recordingDialog.dismiss();
					break;
				}
				return false;
			}
		});

		// 设置滚动加载监听器
		listView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// onScroll fires repeatedly while the list moves; isRefresh lets only one history
				// load run at a time.
				if (firstVisibleItem == 0 && isRefresh) {
					txtLoading.setVisibility(View.VISIBLE);
					isRefresh = false;
					new LoadChatThread().start();
				}
			}
		});
	}
	
	private void encodeAndSend() {
		// Index 0 is the wave input and index 1 is the mp3 output, the order doInBackground reads
		// them in.
		String[] paths = {"/sdcard/hushuo/temp.wav", "/sdcard/hushuo/temp.mp3"};
		Log.i("Hushuo", "beforeEncording:"+EnvironmentShare.getFilename()+EnvironmentShare.getMp3Filename());
		new LameEncodeTask().execute(paths);
		Log.i("Hushuo", "afterEncording");
	}

	/**
	 * Encodes the recorded wave file to mp3 and uploads it. AsyncTask runs doInBackground on a
	 * worker thread and the pre and post steps on the main thread. errorCode stays 0 on success
	 * and becomes -3 or -4 when setup fails, or -5 when encoding fails; any nonzero value skips
	 * the later steps.
	 */
	private class LameEncodeTask extends AsyncTask<String, Void, Void> {
		private Encoder lame;
		private File input, output;
		private ProgressDialog spinner;
		private int errorCode;

		public LameEncodeTask() {
			spinner = new ProgressDialog(ChatActivity.this);
			spinner.setCancelable(false);
			errorCode = 0;
		}

		@Override
		protected void onPreExecute() {
			spinner.setMessage("压缩发送中...");
			spinner.show();
		}

		@Override
		protected Void doInBackground(String... recordedFiles) {
			input = new File(recordedFiles[0]); // 要转换的wav格式文件
			output = new File(recordedFiles[1]); // 转换为mp3后要保存的路径
			lame = new Encoder(input, output);
			try {
				lame.initialize();
				lame.setPreset(Encoder.LAME_PRESET_STANDARD);
			} catch (FileNotFoundException e) {
				errorCode = -3;
			} catch (IOException e) {
				errorCode = -4;
			}
			if (errorCode == 0) {
				try {
					lame.encode();
				} catch (IOException e) {
					errorCode = -5;
				}
			}

			jsonRespone = null;
			try {
				// The voice upload reads the fixed mp3 path, the same file encodeAndSend passes as
				// the output, and it runs only when the encoding steps succeeded.
				if (errorCode == 0)
					jsonRespone = messageClient.send(null, "/sdcard/hushuo/temp.mp3", userId);
			} catch (WeiboException e) {
				e.printStackTrace();
			}
			// Runs whether or not encoding or the upload succeeded.
			lame.cleanup();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			spinner.dismiss();
			// Null when encoding failed or the send threw, in which case nothing is added.
			if (jsonRespone != null) {

				try {

					// 获取当前时间
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
					String time = sdf.format(System.currentTimeMillis());
					// lastMessageId stays where polling left it, so messages the peer sent before
					// this one are still fetched; the poll skips this one as already shown.
					String from_head_url = jsonRespone.getJSONObject("from").getString("profile_image_url");
					message = new MessageInfo(jsonRespone.getInt("id"), userId, userName, accountId, accountName, time, jsonRespone.getString("text"),
							jsonRespone.getString("voice_url"), from_head_url,SEND_TYPE);
					messageList.add(message);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				adapter.notifyDataSetChanged();
				// Scrolls to the row just appended.
				listView.setSelection(messageList.size() - 1);
			}
		}
	}

	// 滚动到顶部时加载更多记录
	class LoadChatThread extends Thread {
		/**
		 * Asks for page totalPage of pageSize rows with 1 as the last argument, then posts what 0
		 * so the handler merges the result.
		 */
		public void run() {
			jsonArrayChat = null;
			try {
				jsonArrayChat = messageClient.chat_messages(userId, totalPage, pageSize, 1);
			} catch (WeiboException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			totalPage++;
			Message msg = new Message();
			msg.what = 0;
			handler.sendMessage(msg);
			super.run();
		}
	}

	class SendThread extends Thread {
		/**
		 * Sends the typed text with no voice path, then posts what 1.
		 */
		public void run() {
			jsonRespone = null;
			try {
				jsonRespone = messageClient.send(messageContent, null, userId);
			} catch (WeiboException e) {
				e.printStackTrace();
			}
			Message msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);
			super.run();
		}
	}
	
	class UpdateChatThread extends Thread
	{
		/**
		 * Fetches up to 10 rows from page 1 after lastMessageId, then posts what 2.
		 */
		public void run() {
			jsonArrayNewMessage = null;
			try {
				jsonArrayNewMessage = messageClient.chat_messages(userId, 1, 10, lastMessageId);
			} catch (WeiboException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Message msg = new Message();
			msg.what = 2;
			handler.sendMessage(msg);
			super.run();
		}
	}

	/**
	 * Created as a field while the activity is built on the main thread, so handleMessage runs
	 * there and may touch views.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				txtLoading.setVisibility(View.GONE);
				if (jsonArrayChat != null && jsonArrayChat.length() > 0) {
					// Each row is inserted at index 0, which reverses the array on top of the
					// list: for an array a, b, c the list then starts c, b, a, followed by the
					// rows it already held.
					for (int i = 0; i < jsonArrayChat.length(); i++) {
						try {
							JSONObject jsonObject = jsonArrayChat.getJSONObject(i);
							JSONObject jsonUser = jsonObject.getJSONObject("from_user");
							if (jsonObject.getInt("from_user_id") == userId) {
								message = new MessageInfo(jsonObject.getInt("id"), userId, userName, accountId, accountName,
										jsonObject.getString("created_at"), jsonObject.getString("text"), jsonObject.getString("voice_url"),
										jsonUser.getString("profile_image_url"), RECEIVE_TYPE);
							} else {
								message = new MessageInfo(jsonObject.getInt("id"), userId, userName, accountId, accountName,
										jsonObject.getString("created_at"), jsonObject.getString("text"), jsonObject.getString("voice_url"),
										jsonUser.getString("profile_image_url"), SEND_TYPE);
							}
							messageList.add(0, message);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					Log.i("Hushuo", "lastMessageId:"+lastMessageId);
					adapter.notifyDataSetChanged();
					// For the first page this is the newest row; later pages go in at the top, so
					// the last row stays the same.
					lastMessageId = messageList.get(messageList.size() - 1).getId();
					Log.i("Hushuo", "afterlastMessageId:"+lastMessageId);
					// The first page scrolls to the bottom. A later page selects the row at index
					// jsonArrayChat.length(), the first row that was already shown. For example,
					// with 10 rows inserted, row 10 is selected and the view keeps its place.
					if (totalPage == 2) {
						listView.setSelection(messageList.size() - 1);
					} else {
						listView.setSelection(jsonArrayChat.length());
					}
					isRefresh = true;
				}
				break;
			case 1:
				// Dismissed whether or not the send succeeded.
				progressDialog.dismiss();

				// 获取当前时间
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
				String time = sdf.format(System.currentTimeMillis());
				if (jsonRespone != null) {
					try {
						// lastMessageId stays where polling left it, so messages the peer sent before
						// this one are still fetched; the poll skips this one as already shown.
						String from_head_url = jsonRespone.getJSONObject("from").getString("profile_image_url");
						message = new MessageInfo(jsonRespone.getInt("id"), userId, userName, accountId, accountName, time, jsonRespone
								.getString("text"), jsonRespone.getString("voice_url"), from_head_url, SEND_TYPE);
						messageList.add(message);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					adapter.notifyDataSetChanged();
					listView.setSelection(messageList.size() - 1);
				}
				break;
			case 2:
				if (jsonArrayNewMessage != null && jsonArrayNewMessage.length() > 0) {
					// The array is walked from its end and each row is appended, so the rows are
					// added in the reverse of the array's order, and lastMessageId ends at the
					// newest. A message this screen sent is already shown and is not added again.
					for (int i = jsonArrayNewMessage.length()-1; i >= 0; i--) {
						try {
							JSONObject jsonObject = jsonArrayNewMessage.getJSONObject(i);
							JSONObject jsonUser = jsonObject.getJSONObject("from_user");
							if (jsonObject.getInt("from_user_id") == userId) {
								message = new MessageInfo(jsonObject.getInt("id"), userId, userName, accountId, accountName,
										jsonObject.getString("created_at"), jsonObject.getString("text"), jsonObject.getString("voice_url"),
										jsonUser.getString("profile_image_url"), RECEIVE_TYPE);
							} else {
								message = new MessageInfo(jsonObject.getInt("id"), userId, userName, accountId, accountName,
										jsonObject.getString("created_at"), jsonObject.getString("text"), jsonObject.getString("voice_url"),
										jsonUser.getString("profile_image_url"), SEND_TYPE);
							}
							// lastMessageId advances before the duplicate check, so a row that is
							// skipped still moves the poll position forward.
							lastMessageId = message.getId();
							boolean shown = false;
							// A linear scan of the whole list for each new row.
							for (MessageInfo row : messageList) shown |= row.getId() == lastMessageId;
							if (!shown) messageList.add(message);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					adapter.notifyDataSetChanged();
					// The final position is saved through Util under the key lastMessageId.
					util.saveInt("lastMessageId", lastMessageId);
					Log.i("Hushuo", "lastMessageId:"+lastMessageId);
					Log.i("Hushuo", "listSize:"+messageList.size());
					listView.setSelection(messageList.size() - 1);
				}
				break;
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		// Resets the adapter's media player so any voice message stops playing when the screen
		// leaves the foreground.
		if (adapter != null && adapter.getMplayer() != null) {
			adapter.getMplayer().reset();
		}
		
		// 回到手机主界面的时候，停止msg消息周期性刷新任务
		handler.removeCallbacks(runnable);
	}
	
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This restores the push service that onCreate stopped.
		if (isNotify) {
			startService(new Intent(this, NotifyingService.class));
		}
	}

	
	// 每20秒拉取一次新消息
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			// The next tick is posted before the fetch starts, so polling continues every 20
			// seconds even when a fetch fails, until onPause removes the pending callback. The
			// fetch runs on its own thread because this runnable runs on the main thread.
			handler.postDelayed(runnable, 20000);
			new UpdateChatThread().start();
		}

	};	
}
