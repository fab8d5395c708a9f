/*
 * Fetches tag lists and per-tag timelines from the server with the same build-request, send,
 * parse-as-array pattern as the other ServiceClient subclasses.
 */
package com.dalbetix.hushuo;

import android.content.Context;
import android.util.Log;

import com.dalbetix.net.Weibo;
import com.dalbetix.net.WeiboException;
import com.dalbetix.net.WeiboParameters;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

public class TagsClient extends HushuoServiceClient.ServiceClient {

	// 推荐标签信息
	public JSONArray tags(Integer page, Integer max) throws WeiboException,
			JSONException {
		String url = String.format("%stags.json", Weibo.SERVER);
		WeiboParameters parameters = new WeiboParameters();
		if (page != null) {
			parameters.add("page", page.toString());
		}
		if (max != null) {
			parameters.add("count", max.toString());
		}
		// The response is parsed before it is logged, so a body that is not a JSON array throws
		// before any log line is written.
		String jsstring = weibo.request(context, url, parameters, "GET");
		JSONTokener tokener = new JSONTokener(jsstring);
		JSONArray timeline = (JSONArray) tokener.nextValue();
		Log.i("Hushuo", "tags:" + jsstring);
		return timeline;
	}

	public JSONArray suggestions() throws WeiboException, JSONException {
		// Suggestions are simply the first page of tags, 20 per page.
		return tags(1,20);
	}

	// 标签音乐信息
	public JSONArray tags_timeline(String tag, Integer page, Integer max)
			throws WeiboException, JSONException {
		String url = String.format("%stags/tags_timeline.json", Weibo.SERVER);
		WeiboParameters parameters = new WeiboParameters();
		if (page != null) {
			parameters.add("page", page.toString());
		}
		if (max != null) {
			parameters.add("count", max.toString());
		}
		// tag is always sent, after any paging values.
		parameters.add("tag", tag);
		String jsstring = weibo.request(context, url, parameters, "GET");
		Log.i("Hushuo", "tagaudioList:" + jsstring);
		JSONTokener tokener = new JSONTokener(jsstring);
		JSONArray timeline = (JSONArray) tokener.nextValue();
		return timeline;
	}

	public TagsClient(HushuoServiceClient hushuoServiceClient,
			Context context, Weibo weibo) {
		hushuoServiceClient.super(context, weibo);
	}

}
