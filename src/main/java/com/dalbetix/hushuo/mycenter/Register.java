/*
 * Runs account sign-up: a click on the register button validates the form fields, shows a spinner
 * and starts a background thread that calls accountClient.create. The thread stores the server
 * reply in jsonObject and posts message 0 to handler. On the UI thread, the handler dismisses the
 * spinner and branches on the reply's "type" field. On success it saves the account id, screen
 * name, login name and password through Util and opens MyInfo. The handler needs util and
 * progressDialog, so onCreate builds both before setListeners makes a click possible.
 */
package com.dalbetix.hushuo.mycenter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.dalbetix.hushuo.AccountClient;
import com.dalbetix.hushuo.Hushuo;
import com.dalbetix.hushuo.HushuoServiceClient;
import com.dalbetix.hushuo.R;
import com.dalbetix.hushuo.util.Util;
import com.dalbetix.net.WeiboException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Register extends Activity {
	private Button btnBack;
	private EditText edtUserName;
	private EditText edtEmail;
	private EditText edtPassword;
	private EditText edtConfirmPassword;
	private Button btnRegister;

	private AccountClient accountClient;
	private ProgressDialog progressDialog;
	private JSONObject jsonObject;
	private Util util;

	/**
	 * Created during construction on the main thread, so handleMessage runs on the UI thread and
	 * can touch views and dialogs; it reads the jsonObject that regist left behind.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Dismissed before anything else, so the spinner closes on every outcome, including a
			// missing "type" key.
			progressDialog.dismiss();
			if(msg.what==0){
				try {
					if(jsonObject!=null){
						// A missing "type" throws JSONException, which is only printed, so no
						// toast appears; a type other than the three below also shows nothing.
						String type=jsonObject.getString("type");						
						if(type.equals("SUCCESS")){
							Toast.makeText(Register.this,"注册成功",1000).show();
							// Both values come from the nested "obj" object of the success reply.
							util.saveInt("account_id", jsonObject.getJSONObject("obj").getInt("id"));
							util.saveString("account_name", jsonObject.getJSONObject("obj").getString("screen_name"));
							//将用户名和密码放入SharedPreferences
							util.saveString("login_account", edtUserName.getText().toString());
							util.saveString("login_password", edtPassword.getText().toString());
							//用户注册成功，跳转到个人中心
							Intent intent=new Intent(Register.this,MyInfo.class);
							startActivity(intent);
							// Finishing removes the form from the back stack, so Back from MyInfo
							// does not return here.
							finish();
						} else if(type.equals("ERROR")){
							Toast.makeText(Register.this,jsonObject.getString("mess"),1000).show();
						} else if(type.equals("DB")){
							Toast.makeText(Register.this,"注册失败",1000).show();
						}
					} else{
						Toast.makeText(Register.this,"网络连接异常",1000).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register);
		Hushuo.getInstance().addActivity(this);
		findViews();
		HushuoServiceClient client = HushuoServiceClient.getInstance(this);
		accountClient = client.getAccountClient();
		util=new Util(this);
		//初始化ProgressDialog控件
	    progressDialog=new ProgressDialog(this);
	    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    progressDialog.setMessage("正在注册...");
		setListeners();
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

	private void findViews(){
		btnBack=(Button)findViewById(R.id.btn_reg_back);
		edtUserName=(EditText)findViewById(R.id.edt_reg_inputname);
		edtEmail=(EditText)findViewById(R.id.edt_reg_inputmail);
		edtPassword=(EditText)findViewById(R.id.edt_reg_inputpassword);
		edtConfirmPassword=(EditText)findViewById(R.id.edt_reg_confirmpassword);
		btnRegister=(Button)findViewById(R.id.btn_reg_register);
	}
	
	private void setListeners(){
		btnBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(Register.this, Login.class);
				startActivity(intent);
			}
		});
		
		btnRegister.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//进行注册操作，控制密码和确认密码是否一样，判断邮箱格式不正确等。
				if(edtUserName.getText().toString().length()>=4&&edtUserName.getText().toString().length()<=20){
					if(checkEmailAdd(edtEmail.getText().toString())){
						if(edtPassword.getText().toString().length()>=6&&edtPassword.getText().toString().length()<=20){
							if(edtConfirmPassword.getText().toString().equals(edtPassword.getText().toString())){
								// The spinner is shown before the thread starts, so the handler's
								// dismiss always has a shown dialog to close.
								progressDialog.show();
								new RegistThread().start();
							}else{
								Toast.makeText(Register.this, "密码不一致", 1000).show();
							}
						}else{
							Toast.makeText(Register.this, "密码请输入6—20个字符", 1000).show();
						}
					}else{
						Toast.makeText(Register.this, "邮箱地址格式不正确", 1000).show();
					}
				}else{
					Toast.makeText(Register.this, "用户名请输入4-20个字符", 1000).show();
				}
			}
		});
	}
	
	private class RegistThread extends Thread{
		@Override
		public void run() {
			super.run();
			regist();
			Message msg=new Message();
			msg.what=0;
			// Sent whether create succeeded or threw; a null jsonObject is how the handler learns
			// of the failure.
			handler.sendMessage(msg);
		}
	}
	
	
	
	private void regist(){
		// Reset first so a failed call cannot leave an earlier reply in place to be read as this
		// one.
		jsonObject=null;
		try {
			jsonObject=accountClient.create(edtUserName.getText().toString(), edtEmail.getText().toString(), edtPassword.getText().toString(), 0.0, 0.0);
		} catch (WeiboException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private boolean checkEmailAdd(String emailAdd){
		String check = "^\\s*\\w+(?:\\.{0,1}[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$";  
	    Pattern regex = Pattern.compile(check);  
	    Matcher matcher = regex.matcher(emailAdd);
	    boolean isMatched = matcher. matches(); 
	    return isMatched;
	}

}
