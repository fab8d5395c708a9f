/*
 * Runs the personal-center screen. On creation it reads the stored account id and the two switch
 * preferences. If the client is logged in, it fetches the account's profile on a background
 * thread; otherwise it offers login, registration or cancel. Both the fetch thread and the
 * avatar-upload thread post to one handler, which dismisses the spinner and calls setInfo to fill
 * the name, counters and avatar from accountInfo and to apply the location and notification
 * switches. Changing the avatar goes through getPic, then onActivityResult, which saves an 80x80
 * PNG at path and starts the upload thread.
 */
package com.dalbetix.hushuo.mycenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.dalbetix.hushuo.AccountClient;
import com.dalbetix.hushuo.Hushuo;
import com.dalbetix.hushuo.HushuoServiceClient;
import com.dalbetix.hushuo.NotifyingService;
import com.dalbetix.hushuo.R;
import com.dalbetix.hushuo.common.ImageLoadTask;
import com.dalbetix.hushuo.common.Mplayer;
import com.dalbetix.hushuo.home.ListenActivityGroup;
import com.dalbetix.hushuo.util.EnvironmentShare;
import com.dalbetix.hushuo.util.Util;
import com.dalbetix.net.WeiboException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class MyInfo extends Activity {
	private Button btnBack = null;// 返回
	private Button btnLogout = null;// 注销
	private Button btnLocate = null;// 地理位置
	private Button btnIsNotify = null;// 是否通知
	private Button btnAddFriend = null;// 加好友
	private Button btnChangeHead = null;// 修改头像
	private Button btnMyMessage = null;// 我的私信
	private LinearLayout btnMyAudio = null;// 我的声音
	private LinearLayout btnMyFavorites = null;// 我的收藏
	private LinearLayout btnMyConcern = null;// 我的关注
	private LinearLayout btnMyFans = null;// 我的粉丝
	private ImageView ivHead = null;// 头像
	private ProgressDialog progressDialog = null;
	private HushuoServiceClient s_client = null;
	/**
	 * Request codes passed to startActivityForResult so onActivityResult can tell a camera result
	 * from a gallery pick.
	 */
	private final int CAMERA = 1; // 拍照
	private final int NATIVE_PIC = 2;// 本地相册
	private TextView txtUserName = null;// 用户名
	private TextView txtMyAudioNum = null;// 我的声音
	private TextView txtMyFavoritesNum = null;// 我的收藏
	private TextView txtMyConcernNum = null;// 我的关注
	private TextView txtMyFansNum = null;// 我的粉丝
	private Util util = null;
	/**
	 * Read from the saved "account_id" preference in onCreate; used both for the profile request
	 * and to name the avatar file.
	 */
	private int userId = 0;
	private String recordFolderPath = null;
	/**
	 * Avatar file location, built in onCreate as the folder path string with the user id and
	 * ".png" appended, so id 42 appends "42.png".
	 */
	private String path = null;
	private boolean isPlaying = false; // 是否在播放
	private boolean isFirstPlay = true; // 是否第一次播放
	private Mplayer mPlayer = null;// 播放器
	/**
	 * In-memory copies of the "is_locate" and "is_notify" preferences; the click listeners keep
	 * each field and its preference in step.
	 */
	private boolean isLocate = false;// 是否定位
	private boolean isNotify = false;// 是否通知
	private LocationClient mLocClient = null;
	private boolean isImageLoad = false;
	private Dialog dialog = null;
	private AccountClient accountClient = null;

	/**
	 * Profile JSON written by the fetch or upload thread and read by setInfo on the UI thread
	 * after the handler message; it stays null when the first request fails.
	 */
	private JSONObject accountInfo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.myinfo);
		Hushuo.getInstance().addActivity(this);
		s_client = HushuoServiceClient.getInstance(this);
		accountClient = s_client.getAccountClient();
		mLocClient = ((Hushuo) getApplication()).mLocationClient;
		util = new Util(this);
		userId = util.getInt("account_id");
		recordFolderPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ EnvironmentShare.AUDIO_RECORDER_FOLDER;
		path = new StringBuilder(recordFolderPath).append(userId)
				.append(".png").toString();
		isLocate = util.getBoolean("is_locate");
		isNotify = util.getBoolean("is_notify");
		findViews();
		// The spinner is created only on this branch, and the handler dismisses it when the fetch
		// thread reports back.
		if (s_client.isLoged()) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("下载中...");
			progressDialog.show();
			new thread().start();
		} else {
			// Not logged in: no profile fetch is started, so the labels keep their layout
			// defaults.
			showLoginDialog();
		}
		// Listeners are attached in both branches, so the switches and navigation work even before
		// any profile arrives.
		setListeners();
	}

	private void findViews() {
		ivHead = (ImageView) this.findViewById(R.id.im_mi_head);
		btnBack = (Button) this.findViewById(R.id.btn_mi_back);
		btnLogout = (Button) this.findViewById(R.id.btn_mi_logout);
		btnLocate = (Button) this.findViewById(R.id.btn_mi_locate);
		btnIsNotify = (Button) this.findViewById(R.id.btn_mi_isnotify);
		btnAddFriend = (Button) this.findViewById(R.id.btn_mi_addfriend);
		btnChangeHead = (Button) this.findViewById(R.id.btn_mi_changehead);
		btnMyMessage = (Button) this.findViewById(R.id.btn_mi_mymessage);
		btnMyAudio = (LinearLayout) this.findViewById(R.id.ll_mi_myaudio);
		btnMyFavorites = (LinearLayout) this
				.findViewById(R.id.ll_mi_myfavorites);
		btnMyConcern = (LinearLayout) this.findViewById(R.id.ll_mi_myconcern);
		btnMyFans = (LinearLayout) this.findViewById(R.id.ll_mi_myfans);
		txtUserName = (TextView) this.findViewById(R.id.txt_mi_name);
		// 我的声音数
		txtMyAudioNum = (TextView) this.findViewById(R.id.txt_mi_myaudionum);
		// 我的收藏数
		txtMyFavoritesNum = (TextView) this
				.findViewById(R.id.txt_mi_myfavoritesnum);
		// 我的关注数
		txtMyConcernNum = (TextView) this.findViewById(R.id.txt_mi_myconcernnum);
		// 我的粉丝数
		txtMyFansNum = (TextView) this.findViewById(R.id.txt_mi_myfansnum);
	}

	/**
	 * Switch states are applied before the null check, so location and the notification service
	 * start even when the profile request failed. Because this runs on every handler message, an
	 * avatar upload starts them again. A missing JSON key throws, which is logged, and the
	 * remaining labels are left as they were.
	 */
	private void setInfo() {
		try {
			if (isLocate) {
				btnLocate.setBackgroundResource(R.drawable.on);
				getLocation();
			}
			if (isNotify) {
				btnIsNotify.setBackgroundResource(R.drawable.on);
				startService(new Intent(this, NotifyingService.class));
			}
			// 获取用户信息失败时不更新界面
			if (accountInfo == null) {
				return;
			}
			txtUserName.setText(accountInfo.getString("screen_name"));
			txtMyAudioNum.setText(String.valueOf(accountInfo
					.getInt("statuses_count")));
			txtMyFavoritesNum.setText(String.valueOf(accountInfo
					.getInt("favourites_count")));
			txtMyConcernNum.setText(String.valueOf(accountInfo
					.getInt("friends_count")));
			txtMyFansNum.setText(String.valueOf(accountInfo
					.getInt("followers_count")));
			// The avatar is loaded asynchronously by ImageLoadTask from profile_image_url into
			// ivHead.
			ImageLoadTask task = new ImageLoadTask(ivHead);
			task.execute(accountInfo.getString("profile_image_url"));
			Log.i("Hushuo",
					"image_url:" + accountInfo.getString("profile_image_url"));
		} catch (JSONException e) {
			Log.i("Hushuo", e.toString());
			e.printStackTrace();
		}
	}

	private void setListeners() {
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MyInfo.this, ListenActivityGroup.class);
				intent.putExtra("homepage", 0);
				startActivity(intent);
			}
		});
		btnLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the stored account and password means a later login() call sends empty
				// credentials.
				s_client.logout();
				util.saveString("login_account", "");
				util.saveString("login_password", "");
				Intent intent = new Intent();
				intent.setClass(MyInfo.this, Login.class);
				startActivity(intent);
				finish();
			}
		});
		btnChangeHead.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getPic();
			}
		});
		btnLocate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Turning location off only updates the button and the preference; the shared
				// location client is not stopped here.
				if (isLocate) {
					btnLocate.setBackgroundResource(R.drawable.off);
					util.saveBoolean("is_locate", false);
					isLocate = false;
				} else {
					btnLocate.setBackgroundResource(R.drawable.on);
					util.saveBoolean("is_locate", true);
					isLocate = true;
					getLocation();
				}
			}
		});
		btnIsNotify.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isNotify) {
					btnIsNotify.setBackgroundResource(R.drawable.off);
					util.saveBoolean("is_notify", false);
					isNotify = false;
					// The notification service is stopped or started together with the preference
					// so both agree.
					stopService(new Intent(MyInfo.this,
							NotifyingService.class));
				} else {
					btnIsNotify.setBackgroundResource(R.drawable.on);
					util.saveBoolean("is_notify", true);
					isNotify = true;
					startService(new Intent(MyInfo.this,
							NotifyingService.class));
				}
			}
		});
		btnMyMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MyInfo.this, MyCenterActivityGroup.class);
				Bundle bundle = new Bundle();
				// The "page" extra selects the tab in MyCenterActivityGroup: 0 my audio, 1
				// favorites, 2 fans, 3 following, 4 private messages. Only the audio tab also
				// receives userId.
				bundle.putInt("page",4);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		btnMyAudio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MyInfo.this, MyCenterActivityGroup.class);
				Bundle bundle = new Bundle();
				bundle.putInt("page", 0);
				bundle.putInt("userId", userId);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		btnMyFavorites.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MyInfo.this, MyCenterActivityGroup.class);
				Bundle bundle = new Bundle();
				bundle.putInt("page", 1);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		btnMyConcern.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MyInfo.this, MyCenterActivityGroup.class);
				Bundle bundle = new Bundle();
				bundle.putInt("page", 3);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		btnMyFans.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MyInfo.this, MyCenterActivityGroup.class);
				Bundle bundle = new Bundle();
				bundle.putInt("page", 2);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		btnAddFriend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MyInfo.this, AddFriend.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Handles what 0 from the profile fetch and what 1 from the avatar upload. Both dismiss the
	 * current spinner and refresh the screen from accountInfo, which the upload path has just
	 * reloaded through login().
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				progressDialog.dismiss();
				setInfo();
			} else if (msg.what == 1) {
				progressDialog.dismiss();
				setInfo();
			}
		}
	};

	/**
	 * Runs the network request off the UI thread and posts what 0 afterwards even when getData
	 * caught an exception, so the spinner closes.
	 */
	private class thread extends Thread {
		@Override
		public void run() {
			getData();
			Message msg = new Message();
			msg.what = 0;
			handler.sendMessage(msg);
		}
	}

	private void getData() {
		try {
			// A WeiboException or JSONException leaves accountInfo unchanged, which is null on the
			// first load.
			accountInfo = accountClient.userShow(userId);
		} catch (WeiboException e1) {
			e1.printStackTrace();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	private void showLoginDialog() {// 根据用户要求布置操作
		String[] dialogItems = new String[] { "  登录", "  注册", "  取消" };
		dialog = new AlertDialog.Builder(this)
				.setTitle("您还没登录：")
				.setItems(dialogItems, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						// Index 0 opens Login and 1 opens Register while this screen stays in the
						// back stack; index 2 closes this screen.
						if (which == 0) {
							intent.setClass(MyInfo.this, Login.class);
							startActivity(intent);
						} else if (which == 1) {
							intent.setClass(MyInfo.this, Register.class);
							startActivity(intent);
						} else {
							finish();
						}
					}
				}).create();// 创建按钮并监听操作
		dialog.show();
	}

	/**
	 * Re-authenticates with the stored account and password and replaces accountInfo with the
	 * returned profile; any exception is logged and leaves accountInfo as it was.
	 */
	private void login() {
		try {
			accountInfo = accountClient.verify_credentials(
					util.getString("login_account", ""),
					util.getString("login_password", ""));
		} catch (Exception e) {
			Log.e("Hushuo", e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Uses the application's shared LocationClient, registers a receive listener created from the
	 * application object, then starts the client and requests a fix.
	 */
	private void getLocation() {
		mLocClient = ((Hushuo) getApplication()).mLocationClient;
		mLocClient.addRecerveListener(
				((Hushuo) getApplication()).new MyReceiveListenner());
		mLocClient.start();
		mLocClient.getLocation();
	}

	public void getPic() {
		// Item 0 opens a content picker for any image type, item 1 opens the camera, and item 2
		// only closes the dialog.
		CharSequence[] picItems = { "本地图片", "拍照", "取消" };
		AlertDialog dlg = new AlertDialog.Builder(this).setTitle("修改头像")
				.setItems(picItems, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int picItem) {
						if (picItem == 0) {
							Intent getImage = new Intent(
									Intent.ACTION_GET_CONTENT);
							getImage.addCategory(Intent.CATEGORY_OPENABLE);
							getImage.setType("image/*");
							startActivityForResult(getImage, NATIVE_PIC);
						} else if (picItem == 2) {
							// 取消
						} else {
							Intent getImageByCamera = new Intent(
									"android.media.action.IMAGE_CAPTURE");
							startActivityForResult(getImageByCamera, CAMERA);
						}
					}
				}).create();
		dlg.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Closes the login dialog if it was shown.
		if (dialog != null) {
			dialog.dismiss();
		}
		// -1 is Activity.RESULT_OK; a cancelled picker or camera does nothing here.
		if (resultCode == -1) {
			// The folder must exist before saveMyBitmap creates the avatar file inside it.
			File recordFolder = new File(recordFolderPath);// 创建访问录音文件的对象
			if (!recordFolder.exists()) {// 如果文件不存在
				recordFolder.mkdirs(); // 创建目录
			}
			if (requestCode == NATIVE_PIC) {
				try {
					Uri uri = data.getData();
					ivHead.setImageURI(uri);
					// The picked image is decoded by the ImageView and its drawable is read back
					// as a bitmap; the cast requires setImageURI to have produced a
					// BitmapDrawable.
					Drawable d = ivHead.getDrawable();
					Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
					saveMyBitmap(bitmap, path);
				} catch (IOException e1) {
					Log.e("Hushuo", "update_image:" + e1.toString());
					e1.printStackTrace();
				}
				// The upload starts after the save attempt whether or not the file was written;
				// the handler dismisses this spinner.
				progressDialog = new ProgressDialog(this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage("正在上传...");
				progressDialog.show();
				new ImageUpLoadThread().start();
			}
			if (requestCode == CAMERA) {
				try {
					// Without an output URI the camera app returns a small bitmap in the "data"
					// extra, and that bitmap is what gets saved and uploaded.
					Bitmap bitmap = (Bitmap) data.getExtras().get("data");
					ivHead.setImageBitmap(bitmap);
					saveMyBitmap(bitmap, path);
				} catch (IOException e1) {
					Log.e("Hushuo", "update_image:" + e1.toString());
					e1.printStackTrace();
				}
				progressDialog = new ProgressDialog(this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage("正在上传...");
				progressDialog.show();
				new ImageUpLoadThread().start();
			}
		}
	}

	/**
	 * Logs in again before uploading so the session and accountInfo are fresh. The file at path is
	 * uploaded only if login left the client logged in, and what 1 is sent after a caught
	 * exception too, so the spinner closes.
	 */
	private class ImageUpLoadThread extends Thread {
		@Override
		public void run() {
			try {
				login();
				if (s_client.isLoged()) {
					accountClient.update_profile_image(path);
				}
			} catch (WeiboException e) {
				Log.e("Hushuo", e.toString());
				e.printStackTrace();
			} catch (JSONException e) {
				Log.e("Hushuo", e.toString());
				e.printStackTrace();
			}
			Message msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Creates or overwrites the file at path with the bitmap scaled to 80 by 80 pixels without
	 * filtering and encoded as PNG. IO errors are printed and not rethrown, so callers never see
	 * them.
	 */
	private void saveMyBitmap(Bitmap bitmap, String path) throws IOException {
		try {
			File f = new File(path);
			f.createNewFile();
			FileOutputStream fOut = null;
			fOut = new FileOutputStream(f);
			Bitmap resized = Bitmap.createScaledBitmap(bitmap, 80, 80, false);
			resized.compress(Bitmap.CompressFormat.PNG, 50, fOut);
			fOut.flush();
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mPlayer != null && isPlaying) {
			mPlayer.reset();
			isFirstPlay = true;
		}
	}
}
