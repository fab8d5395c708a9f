/*
 * Wraps the private message and notification endpoints. Each method adds only its non-null
 * optional parameters to a WeiboParameters bundle, sends it through the shared Weibo instance,
 * logs the raw reply and parses it as a JSON object or array. No method here touches the access
 * token. send is the only one that catches parse errors; the others let WeiboException and
 * JSONException reach the caller.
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

public class MessageClient extends HushuoServiceClient.ServiceClient
{
	public MessageClient(HushuoServiceClient hushuoServiceClient, Context context, Weibo weibo) {
		hushuoServiceClient.super(context, weibo);
	}
	/**
	 * text and voice_file are each optional, but to_user_id is required: a null recipient throws
	 * NullPointerException before the request is sent.
	 */
	public JSONObject send(String text, String voice_file, Integer to_user_id) throws WeiboException //Hushuo - 发私信
	{
		JSONObject  jsonRespone = null;
		String url;
		url = String.format("%smessages/send.json", Weibo.SERVER);
        WeiboParameters bundle = new WeiboParameters();
        try
        {
        	if (voice_file != null)
        		bundle.add("audio", voice_file);
        	if (text != null)
        		bundle.add("text", text);
    		bundle.add("to",	to_user_id.toString());
            String jsstring = weibo.request(context, url, bundle, "POST");
            Log.i("Hushuo", "sendMessage:"+jsstring);

            JSONTokener jsonParser = new JSONTokener(jsstring);
            jsonRespone = (JSONObject) jsonParser.nextValue();
        }
        catch (WeiboException ex)
        {
        	throw ex;
        }
        catch (JSONException e) {
			e.printStackTrace();
        }
	    
        return jsonRespone;
	}
	/**
	 * Lists messages by POST. page, count and since_id are each sent only when non-null, so
	 * messages(null, null, null) sends an empty bundle.
	 */
	public JSONArray messages(Integer page, Integer count, Integer since_id) throws WeiboException, JSONException //Hushuo - 获得消息列表
	{
		String url = String.format("%smessages.json", Weibo.SERVER);

		WeiboParameters bundle = new WeiboParameters();
		if (page != null) {
			bundle.add("page",	page.toString());
		}
		if (count != null) {
			bundle.add("count",	count.toString());
		}
		if (since_id != null) {
			bundle.add("since_id",	since_id.toString());
		}
		String jsstring = weibo.request(context, url, bundle, "POST");
		
		Log.i("Hushuo", "messages:"+jsstring);
		JSONTokener  jsonParser = new JSONTokener(jsstring);
		
		JSONArray messages = (JSONArray)jsonParser.nextValue();
		
		return messages;
	}
	/**
	 * Same paging as messages, plus the required from_user_id sent as from. A null sender throws
	 * NullPointerException after the optional parameters are added but before the request.
	 */
	public JSONArray chat_messages(Integer from_user_id, Integer page, Integer count, Integer since_id) throws WeiboException, JSONException //Hushuo - 获得与某个用户的对话消息列表
	{
		String url = String.format("%smessages/chat_messages.json", Weibo.SERVER);

		WeiboParameters bundle = new WeiboParameters();
		if (page != null) {
			bundle.add("page",	page.toString());
		}
		if (count != null) {
			bundle.add("count",	count.toString());
		}
		if (since_id != null) {
			bundle.add("since_id",	since_id.toString());
		}
		bundle.add("from",	from_user_id.toString());
		String jsstring = weibo.request(context, url, bundle, "POST");
		Log.i("Hushuo", "chat_messages:"+jsstring);
		JSONTokener  jsonParser = new JSONTokener(jsstring);
		
		JSONArray messages = (JSONArray)jsonParser.nextValue();
		
		return messages;
	}
	public JSONObject check_newmessage(Integer since_id) throws WeiboException, JSONException //Hushuo - 检查是否有新消息
	{
		String url = String.format("%smessages/check_newmessage.json", Weibo.SERVER);

		WeiboParameters bundle = new WeiboParameters();
		if (since_id != null) {
			bundle.add("since_id",	since_id.toString());
		}
		// Unlike the list calls this uses GET, and the reply is parsed as an object rather than an
		// array.
		String jsstring = weibo.request(context, url, bundle, "GET");
		Log.i("Hushuo", "check_newmessage:"+jsstring);
		JSONTokener  jsonParser = new JSONTokener(jsstring);
		
		JSONObject newMessagesCount = (JSONObject)jsonParser.nextValue();
		
		return newMessagesCount;
	}
	/**
	 * The since_id argument is sent under the parameter name current_id, and the reply is expected
	 * as an array.
	 */
	public JSONArray check_newreply(Integer since_id) throws WeiboException, JSONException //Hushuo - 查是否有新的“我的喊”
	{
		String url = String.format("%smessages/check_newreplies.json", Weibo.SERVER);

		WeiboParameters bundle = new WeiboParameters();
		if (since_id != null) {
			bundle.add("current_id",	since_id.toString());
		}
		String jsstring = weibo.request(context, url, bundle, "GET");
		Log.i("Hushuo", "check_newrply:"+jsstring);
		JSONTokener  jsonParser = new JSONTokener(jsstring);
		
        JSONArray newReplyArray = (JSONArray)jsonParser.nextValue();
		
		return newReplyArray;
	}
	/**
	 * Takes no arguments and sends an empty bundle by GET; the reply is parsed as one object.
	 */
	public JSONObject check_newfollowers() throws WeiboException, JSONException //Hushuo - 查是否有新的好友
	{
		String url = String.format("%smessages/check_newfriends.json", Weibo.SERVER);
		WeiboParameters bundle = new WeiboParameters();
		
		String jsstring = weibo.request(context, url, bundle, "GET");
		Log.i("Hushuo", "check_newfriends:"+jsstring);
		JSONTokener  jsonParser = new JSONTokener(jsstring);
		
        JSONObject newFriendsObject = (JSONObject)jsonParser.nextValue();
		
		return newFriendsObject;
	}

}
