/*
 * Shows a login form prefilled from saved settings and checks the entered account against the
 * server without blocking the UI. A click on the login button saves the account and password,
 * shows a progress dialog and starts loginThread, which calls verify_credentials and then posts
 * message 1 to handler on the UI thread. The handler dismisses the dialog and reads the shared
 * respone field. On "SUCCESS" it stores the account id and screen name and opens MyInfo. Otherwise
 * it shows the server's "mess" text or a network error toast.
 */
package com.dalbetix.hushuo.mycenter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.dalbetix.hushuo.AccountClient;
import com.dalbetix.hushuo.Hushuo;
import com.dalbetix.hushuo.HushuoServiceClient;
import com.dalbetix.hushuo.R;
import com.dalbetix.hushuo.home.ListenActivityGroup;
import com.dalbetix.hushuo.util.Util;

import org.json.JSONObject;

public class Login extends Activity {
	/**
	 * Static, so other screens can read it; set to the entered account only after a successful
	 * login.
	 */
	public static String mCurrentAccount;
	private String account = null;
	private String password = null;
	private JSONObject accountInfo = null;
	/**
	 * Written by loginThread and read by handler; null means the request failed, and the handler
	 * reports that as a network error.
	 */
	private JSONObject respone = null;
	private Button btn_back;
	private Button btn_login;
	private Button btn_register;

	private ProgressDialog progressDialog;
	private EditText edtUserName;
	private EditText edtPassword;
	private AccountClient accountClient;
	private HushuoServiceClient client;

	private TextView txtAboutUs;
	/**
	 * Static and created in init(), so it stays null until a Login activity has been created.
	 */
	public static Util util;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去除标题栏
		setContentView(R.layout.login);
		Hushuo.getInstance().addActivity(this);

		findViews();
		
		
		client = HushuoServiceClient.getInstance(this);
		accountClient = client.getAccountClient();
		// listener() and init() both use views found by findViews(), so they must run after it.
		listener();
		init();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * A key that was never saved reads as null here, which leaves that field empty.
	 */
	private void init() {
		util = new Util(this);
		// 从配置文件里读取之前登陆的账号和密码
		if (util.getString("login_account") != null)
			edtUserName.setText(util.getString("login_account"));
		if (util.getString("login_password") != null)
			edtPassword.setText(util.getString("login_password"));
	}

	private void findViews() {
		btn_back = (Button) findViewById(R.id.btn_login_back);
		btn_login = (Button) findViewById(R.id.btn_login_login);
		btn_register = (Button) findViewById(R.id.btn_login_register);
		txtAboutUs = (TextView) findViewById(R.id.txt_login_aboutus);
		edtUserName = (EditText) findViewById(R.id.edt_login_loginname);
		edtPassword = (EditText) findViewById(R.id.edt_login_loginpassword);
	}

	private void listener() {
		btn_back.setOnClickListener(lsn_btn_back);
		btn_login.setOnClickListener(lsn_btn_login);
		btn_register.setOnClickListener(lsn_btn_register);
		txtAboutUs.setOnClickListener(lsn_txtAboutUs);
	}

	/**
	 * Runs on loginThread. respone is cleared first, so a call that throws leaves it null rather
	 * than holding an older result.
	 */
	private void login() {
		try {

			
			respone = null;
			respone = accountClient.verify_credentials(account, password);
	
		} catch (Exception e) {
			Log.e("Hushuo", e.toString());
			// Restores the fields from saved settings, with "" as the default when a key is
			// missing.
			account = util.getString("login_account", "");
			password = util.getString("login_password", "");
		}
	}

	/**
	 * Opens ListenActivityGroup without finishing this activity.
	 */
	OnClickListener lsn_btn_back = new OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(Login.this, ListenActivityGroup.class);
			startActivity(intent);

		}
	};
	OnClickListener lsn_txtAboutUs = new OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(Login.this, AboutUs.class);
			startActivity(intent);
		}
	};
	OnClickListener lsn_btn_login = new OnClickListener() {
		public void onClick(View v) {
			account = edtUserName.getText().toString();
			password = edtPassword.getText().toString();
			Log.i("Hushuo", "lo4");
			// Saved before the request, so the values are kept and prefilled by init() next time
			// even if this login fails.
			util.saveString("login_account", account);
			util.saveString("login_password", password);
			progressDialog = new ProgressDialog(Login.this);
			progressDialog.setMessage("正在登录...");
			progressDialog.show();
			new loginThread().start();
		}
	};

	/**
	 * Posts message 1 whether or not login() succeeded, so the progress dialog is dismissed in
	 * either case.
	 */
	private class loginThread extends Thread {
		@Override
		public void run() {
			login();
			Message m = new Message();
			m.what = 1;
			handler.sendMessage(m);
			super.run();
		}
	}

	OnClickListener lsn_btn_register = new OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(Login.this, Register.class);
			startActivity(intent);
		}
	};
	
	/**
	 * Created with the activity, so handleMessage runs on the UI thread and may touch views and
	 * the dialog.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message m) {
			switch (m.what) {
			case 1:
				progressDialog.dismiss();
				try {
					if (respone != null) {
						// A reply without "type" throws JSONException, which the catch below shows
						// as a network error.
						if (respone.getString("type").equals("SUCCESS")) {
							Toast.makeText(Login.this, "登录成功",
									1000).show();
							mCurrentAccount = account;
							// "obj" must carry an int "id" and a "screen_name". The id saved as
							// account_id is what MyAudio uses to fetch the user's timeline.
							accountInfo = respone.getJSONObject("obj");
							util.saveInt("account_id",accountInfo.getInt("id"));
							util.saveString("account_name",accountInfo.getString("screen_name"));
							// Finishing first removes the login form from the back stack, so Back
							// from MyInfo does not return to it.
							Login.this.finish();
							Intent intent = new Intent(Login.this,MyInfo.class);
							startActivity(intent);
						} else {
							Toast.makeText(Login.this, respone.getString("mess"), 1000)
									.show();
						}
					} else {
						Toast.makeText(Login.this, "网络连接异常", 1000)
								.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(Login.this, "网络连接异常", 1000).show();
				}
				break;
			default:
			}
			

		}
	};

}
