/*
 * Wraps the friendship endpoints, all sent by POST with user ids as strings through the shared
 * Weibo instance. Each catch block only rethrows, so unlike AccountClient a failure here never
 * clears the access token. create and destroy return the parsed reply object, while exists reduces
 * the reply to one boolean.
 */
package com.dalbetix.hushuo;

import android.content.Context;
import android.util.Log;

import com.dalbetix.net.Weibo;
import com.dalbetix.net.WeiboException;
import com.dalbetix.net.WeiboParameters;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FriendshipsClient extends HushuoServiceClient.ServiceClient
{
	public FriendshipsClient(HushuoServiceClient hushuoServiceClient, Context context, Weibo weibo)
	{
		hushuoServiceClient.super(context, weibo);
	}
    public JSONObject create(Integer user_id) throws WeiboException, JSONException //Hushuo - 添加好友
	{
        JSONObject jsonObj;
        String url = String.format("%sfriendships/create.json", Weibo.SERVER);
        WeiboParameters bundle = new WeiboParameters();
        try
        {
    		// A null user_id throws NullPointerException here, which the catch blocks do not
    		// cover.
    		bundle.add("user_id", user_id.toString());
            String jsstring = weibo.request(context, url, bundle, "POST");
            JSONTokener jsonParser = new JSONTokener(jsstring);
            jsonObj = (JSONObject) jsonParser.nextValue();
            
            Log.i("Hushuo", "creatFriend:"+jsstring);
        }
        catch (WeiboException ex)
        {
        	throw ex;
        }
        catch (JSONException ex) {
        	throw ex;
        }

        return jsonObj;

	}
    /**
     * Same flow as create against the destroy endpoint; the reply is returned without logging.
     */
    public JSONObject destroy(Integer user_id) throws WeiboException, JSONException //Hushuo - 取消好友
	{
        JSONObject jsonObj;
        String url = String.format("%sfriendships/destroy.json", Weibo.SERVER);
        WeiboParameters bundle = new WeiboParameters();
        try
        {
    		bundle.add("user_id", user_id.toString());
            String jsstring = weibo.request(context, url, bundle, "POST");
            JSONTokener jsonParser = new JSONTokener(jsstring);
            jsonObj = (JSONObject) jsonParser.nextValue();
        }
        catch (WeiboException ex)
        {
        	throw ex;
        }
        catch (JSONException ex) {
        	throw ex;
        }

        return jsonObj;

	}
    /**
     * Asks whether a friendship exists between user_a and user_b; both ids are required.
     */
    public Boolean exists(Integer user_a, Integer user_b) throws WeiboException, JSONException
	{
        JSONObject jsonObj;
        String url = String.format("%sfriendships/exists.json", Weibo.SERVER);
        WeiboParameters bundle = new WeiboParameters();
        try
        {
    		bundle.add("user_a", user_a.toString());
    		bundle.add("user_b", user_b.toString());
            String jsstring = weibo.request(context, url, bundle, "POST");
            
            Log.i("Hushuo", "isFriend:"+jsstring);
            JSONTokener jsonParser = new JSONTokener(jsstring);
            jsonObj = (JSONObject) jsonParser.nextValue();
        }
        catch (WeiboException ex)
        {
        	throw ex;
        }
        catch (JSONException ex) {
        	throw ex;
        }

        // getBoolean accepts a JSON boolean or the strings "true" or "false" in any case. A
        // missing key or any other value throws JSONException, which goes straight to the caller
        // since this line sits outside the try.
        return jsonObj.getBoolean("exists");

	}
}
