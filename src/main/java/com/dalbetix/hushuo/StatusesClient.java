/*
 * Wraps the server's statuses, user search and play-count endpoints as blocking calls that return
 * parsed JSON. Every method builds its URL from Weibo.SERVER and fills WeiboParameters with the
 * required values, adding optional ones only when they are non-null. It then sends the request
 * through the inherited weibo and context and casts JSONTokener.nextValue() to the expected
 * JSONObject or JSONArray. A response of the other JSON type makes the cast throw
 * ClassCastException, which no method catches.
 */
package com.dalbetix.hushuo;

import android.content.Context;
import android.util.Log;

import com.dalbetix.net.Weibo;
import com.dalbetix.net.WeiboException;
import com.dalbetix.net.WeiboParameters;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class StatusesClient extends HushuoServiceClient.ServiceClient {

	// 更新音乐号
	public JSONObject update(String status, String tags, Double lng,
			Double lat, String audio_file, int duration) throws WeiboException,
			JSONException {
		String url = String.format("%sstatuses/update.json", Weibo.SERVER);
		WeiboParameters parameters = new WeiboParameters();
		String jsstring = null;
		try {
			parameters.add("status", status);// status表示音乐描述
			parameters.add("audio", audio_file);// audio表示音乐文件
			parameters.add("duration", String.valueOf(duration));// 长度
			// Coordinates are sent as long and lat only when both are present; a single one is
			// dropped.
			if (lng != null && lat != null) {
				parameters.add("long", Double.toString(lng));
				parameters.add("lat", Double.toString(lat));
			}
			// Null or empty tags are left out of the request.
			if(tags !=null && !("").equals(tags)){
				parameters.add("tags", tags);
			}
			// This is sent as POST, and the body is parsed as a single JSON object describing the
			// new status.
			jsstring = weibo.request(context, url, parameters, "POST");
			JSONTokener tokener = new JSONTokener(jsstring);
			JSONObject statusInfo = (JSONObject) tokener.nextValue();
			return statusInfo;
		} catch (WeiboException ex) {
			throw ex;
		} catch (JSONException ex) {
			throw ex;
		}
	}

	// 回复
	public JSONObject reply(String status, Integer in_reply_to_status_id,
			String audio_file) throws WeiboException, JSONException {
		String url = String.format("%sstatuses/reply.json", Weibo.SERVER);
		WeiboParameters parameters = new WeiboParameters();
		String jsstring = null;
		try {
			parameters.add("status", status);// status表示评论文件
			parameters.add("audio", audio_file);// audio表示评论音乐文件
			// in_reply_to_status_id is required: a null value throws NullPointerException from
			// toString before any request is sent.
			parameters.add("in_reply_to_status_id", in_reply_to_status_id
					.toString());// in_reply_to表示要评论的音乐Id
			jsstring = weibo.request(context, url, parameters, "POST");
			Log.i("Hushuo", "reply:" + jsstring);
			JSONTokener tokener = new JSONTokener(jsstring);
			JSONObject statusInfo = (JSONObject) tokener.nextValue();
			Log.i("Hushuo", "reply:" + jsstring);
			return statusInfo;
		} catch (WeiboException ex) {
			throw ex;
		} catch (JSONException ex) {
			throw ex;
		}
	}

	// 公共时间线
	public JSONArray public_timeline(Integer page, Integer max)
			throws WeiboException, JSONException {
		String url = String.format("%sstatuses/public_timeline.json",
				Weibo.SERVER);
		WeiboParameters parameters = new WeiboParameters();
		// Page and count are each optional. For example, page 2 with max 20 sends page=2 and
		// count=20, while both null sends no paging values at all.
		if (page != null) {
			parameters.add("page", page.toString());
		}
		if (max != null) {
			parameters.add("count", max.toString());
		}
		String jsstring = weibo.request(context, url, parameters, "GET");
		Log.i("Hushuo", "public_timeline:" + jsstring);
		JSONTokener tokener = new JSONTokener(jsstring);
		JSONArray timeline = (JSONArray) tokener.nextValue();
		return timeline;
	}

	// 热门时间线
	public JSONArray hot_timeline() throws WeiboException, JSONException {
		String url = String.format("%sstatuses/hot_timeline.json", Weibo.SERVER);
		WeiboParameters parameters = new WeiboParameters();
		// No parameters are sent, so the request carries no paging.
		String jsstring = weibo.request(context, url, parameters, "GET");
		Log.i("Hushuo", "hot_timeline" + jsstring);
		JSONTokener tokener = new JSONTokener(jsstring);
		JSONArray timeline = (JSONArray) tokener.nextValue();
		return timeline;
	}

	// 好友时间线
	public JSONArray friends_timeline(Integer page, Integer max)
			throws WeiboException, JSONException {
		String url = String.format("%sstatuses/friend_timeline.json",
				Weibo.SERVER);
		WeiboParameters parameters = new WeiboParameters();
		if (page != null) {
			parameters.add("page", page.toString());
		}
		if (max != null) {
			parameters.add("count", max.toString());
		}
		String jsstring = weibo.request(context, url, parameters, "GET");
		Log.i("Hushuo", "friend_timeline:" + jsstring);
		JSONTokener tokener = new JSONTokener(jsstring);
		JSONArray timeline = (JSONArray) tokener.nextValue();
		return timeline;
	}

	// 个人时间线
	public JSONArray user_timeline(Integer user_id, Integer page, Integer max)
			throws WeiboException, JSONException {
		String url = String
				.format("%sstatuses/user_timeline.json", Weibo.SERVER);
		WeiboParameters parameters = new WeiboParameters();
		// user_id is mandatory here, unlike friends and followers, where a null id just omits it.
		parameters.add("user_id", user_id.toString());
		if (page != null) {
			parameters.add("page", page.toString());
		}
		if (max != null) {
			parameters.add("count", max.toString());
		}
		String jsstring = weibo.request(context, url, parameters, "GET");
		Log.i("Hushuo", "user_timeline:" + jsstring);
		JSONTokener tokener = new JSONTokener(jsstring);
		JSONArray timeline = (JSONArray) tokener.nextValue();
		return timeline;
	}

	// 附近时间线
	public JSONArray lbs_timeline(Double lng, Double lat, Integer distance,
			Integer page, Integer max) throws Exception {
		String url = String.format("%sstatuses/lbs_timeline.json", Weibo.SERVER);
		WeiboParameters parameters = new WeiboParameters();
		// lng and lat must be non-null or toString throws; distance, page and count are optional.
		parameters.add("lng", lng.toString());
		parameters.add("lat", lat.toString());
		if (distance != null) {
			parameters.add("distance", distance.toString());
		}
		if (page != null) {
			parameters.add("page", page.toString());
		}
		if (max != null) {
			parameters.add("count", max.toString());
		}
		String jsstring = weibo.request(context, url, parameters, "GET");
		Log.i("Hushuo", "near:" + jsstring);
		JSONTokener tokener = new JSONTokener(jsstring);
		JSONArray timeline = (JSONArray) tokener.nextValue();
		return timeline;
	}

	// 好友列表
	public JSONArray friends(Integer user_id, Integer page, Integer max)
			throws Exception {
		String url = String.format("%sstatuses/friends.json", Weibo.SERVER);
		WeiboParameters parameters = new WeiboParameters();
		// Without user_id the request names no user, so the list returned depends only on the
		// server side.
		if (user_id != null) {
			parameters.add("user_id", user_id.toString());
		}
		if (page != null) {
			parameters.add("page", page.toString());
		}
		if (max != null) {
			parameters.add("count", max.toString());
		}
		String jsstring = weibo.request(context, url, parameters, "GET");
		Log.i("Hushuo", "Friends:" + jsstring);
		JSONTokener tokener = new JSONTokener(jsstring);
		JSONArray timeline = (JSONArray) tokener.nextValue();
		return timeline;
	}

	// 粉丝列表
	public JSONArray followers(Integer user_id, Integer page, Integer max)
			throws Exception {
		String url = String.format("%sstatuses/followers.json", Weibo.SERVER);
		WeiboParameters parameters = new WeiboParameters();
		if (user_id != null) {
			parameters.add("user_id", user_id.toString());
		}
		if (page != null) {
			parameters.add("page", page.toString());
		}
		if (max != null) {
			parameters.add("count", max.toString());
		}
		String jsstring = weibo.request(context, url, parameters, "GET");
		Log.i("Hushuo", "followers:" + jsstring);
		JSONTokener tokener = new JSONTokener(jsstring);
		JSONArray timeline = (JSONArray) tokener.nextValue();
		return timeline;
	}

	// 搜索音乐
	public JSONArray search(String q, Integer page, Integer max)
			throws Exception {
		String url = String.format("%sstatuses/search.json", Weibo.SERVER);
		WeiboParameters parameters = new WeiboParameters();
		if (page != null) {
			parameters.add("page", page.toString());
		}
		if (max != null) {
			parameters.add("count", max.toString());
		}
		// q is always added, after any paging values.
		parameters.add("q", q);
		String jsstring = weibo.request(context, url, parameters, "GET");
		Log.i("Hushuo", "search:" + jsstring);
		JSONTokener tokener = new JSONTokener(jsstring);
		JSONArray timeline = (JSONArray) tokener.nextValue();
		return timeline;
	}

	// 搜索用户
	public JSONArray searchFriend(String q, Integer page, Integer max)
			throws Exception {
		// This follows the same pattern as search but calls users/search.json, and the array is
		// named for the user entries it holds.
		String url = String.format("%susers/search.json", Weibo.SERVER);
		WeiboParameters parameters = new WeiboParameters();
		if (page != null) {
			parameters.add("page", page.toString());
		}
		if (max != null) {
			parameters.add("count", max.toString());
		}
		parameters.add("q", q);
		String jsstring = weibo.request(context, url, parameters, "GET");
		Log.i("Hushuo", "search_friend:" + jsstring);
		JSONTokener tokener = new JSONTokener(jsstring);
		JSONArray userArray = (JSONArray) tokener.nextValue();
		return userArray;
	}

	public JSONArray comments(Integer id, Integer page, Integer max)
			throws WeiboException, JSONException {
		String url = String.format("%sstatuses/comments.json", Weibo.SERVER);

		WeiboParameters parameters = new WeiboParameters();
		if (page != null) {
			parameters.add("page", page.toString());
		}
		if (max != null) {
			parameters.add("count", max.toString());
		}
		// The status id is required. The body is parsed before it is logged, so a response that
		// fails to parse is never logged.
		parameters.add("id", id.toString());
		String jsstring = weibo.request(context, url, parameters, "GET");
		JSONTokener tokener = new JSONTokener(jsstring);
		JSONArray timeline = (JSONArray) tokener.nextValue();
		Log.i("Hushuo", "comments:" + jsstring);
		return timeline;
	}

	// 查看音乐详细信息
	public JSONObject show(Integer id) throws WeiboException, JSONException {
		String url = String.format("%sstatuses/show.json", Weibo.SERVER);
		WeiboParameters parameters = new WeiboParameters();
		parameters.add("id", id.toString());
		String jsstring = weibo.request(context, url, parameters, "GET");
		Log.i("Hushuo", "statusShow:" + jsstring);
		JSONTokener tokener = new JSONTokener(jsstring);
		JSONObject jsonObject = (JSONObject) tokener.nextValue();
		return jsonObject;
	}

	// 删除音乐
	public JSONObject destroy(Integer id) throws WeiboException, JSONException {
		String url = String.format("%sstatuses/destroy.json", Weibo.SERVER);
		WeiboParameters parameters = new WeiboParameters();
		parameters.add("id", id.toString());
		// Deletion is sent as GET with only the id, and the parsed object is returned to the
		// caller.
		String jsstring = weibo.request(context, url, parameters, "GET");
		JSONTokener tokener = new JSONTokener(jsstring);
		JSONObject timeline = (JSONObject) tokener.nextValue();
		Log.i("Hushuo", "destroyAudio:" + jsstring);
		return timeline;
	}

	// 累加播放数
	public void addPlayCount(Integer id) throws WeiboException, JSONException {
		String url = String.format("%sstatuses/playcount.json", Weibo.SERVER);
		WeiboParameters parameters = new WeiboParameters();
		// The status id goes under the key subjectid, and the response is discarded, so callers
		// see only exceptions from weibo.request.
		parameters.add("subjectid", id.toString());
		weibo.request(context, url, parameters, "GET");
	}

	public StatusesClient(HushuoServiceClient hushuoServiceClient,
			Context context, Weibo weibo) {
		// ServiceClient is an inner class of HushuoServiceClient, so the qualified super call
		// supplies the enclosing instance along with context and weibo.
		hushuoServiceClient.super(context, weibo);
	}
}
