/*
 * Holds constants shared across the app: view visibility codes, recording states, message type and
 * direction codes, preference keys, the logging tag and the server base address.
 */
package com.dalbetix.hushuo.util;

/**
 * 配置类（用于存放常量）
 * 
 * 
 */
public class Config {

	/**
	 * 记录日志的App的Tag
	 */
	public final static String TAG = "Hushuo";

	/**
	 * Same values as View.VISIBLE, View.INVISIBLE and View.GONE, so they can be passed straight to
	 * setVisibility.
	 */
	public final static int VISIBLE = 0;// 可见
	public final static int INVISIBLE = 4;// 透明（但存在页面上）
	public final static int GONE = 8;// 隐藏

	public static final int RECORD_PREPARE = 0; // 录音准备
	public static final int RECORDING = 1; // 录音中
	public static final int RECORD_PAUSE = 2; // 录音暂停

	/**
	 * The type codes and the send/receive codes below both use 0 and 1, so a bare value does not
	 * show which of the two pairs it belongs to.
	 */
	public static final int TEXT_MESSAGE_TYPE = 1; // 文本类型
	public static final int AUDIO_MESSAGE_TYPE = 0; // 声音类型

	public static final int SEND_MESSAGE_TYPE = 0;// 发送消息
	public static final int RECEIVE_MESSAGE_TYPE = 1;// 接收消息

	/**
	 * lastReplyId 最后查看回复的id lastMessageId 最后查看转发 @的 id
	 * followersCount 粉丝数 可以直接更新UI
	 */
	public static final String LAST_REPLY_ID = "lastReplyId";
	public static final String LAST_MESSAGE_ID = "lastMessageId";
	public static final String FOLLOWERS_COUNT = "followersCount";

	/**
	 * 保存是否开启接收推送通知、是否开启LBS功能
	 */
	public static final String IS_NOTIFY = "is_notify";
	/**
	 * Read with Util.getBoolean in NearAudio; when false, the nearby list is never loaded.
	 */
	public static final String IS_LOCATE = "is_locate";

	/**
	 * 保存登陆用户的账号,密码，昵称，id
	 */
	public static final String ACCOUNT_KEY = "login_account";
	public static final String PASSWORD_KEY = "login_password";
	public static final String ACCOUNT_NAME = "account_name";
	/**
	 * Read with Util.getInt; NearAudio compares it with a post's author id to choose between the
	 * own-post screen and the other-post screen.
	 */
	public static final String ACCOUNT_ID = "account_id";

	/**
	 * 保存其他用户的id
	 */
	public static final String OTHERUSER_ID = "otheruser_id";

	/**
	 * 胡说服务器地址
	 */
	public final static String SERVER_ADDRESS = "http://www.voiceapp.example/1/";
}
