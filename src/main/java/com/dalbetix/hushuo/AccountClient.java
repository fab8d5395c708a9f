/*
 * Wraps the account and user endpoints under Weibo.SERVER. Each method fills a WeiboParameters
 * bundle, sends it through the shared Weibo instance and parses the reply string into a JSON
 * object. The Weibo access token is the shared login state. create and both verify methods install
 * a token built from the given credentials. Most methods reset the token to null when the request
 * or parsing throws, which makes HushuoServiceClient.isLoged report false afterwards;
 * createIntroduce leaves the token untouched on failure.
 */
package com.dalbetix.hushuo;

import android.content.Context;
import android.util.Log;

import com.dalbetix.net.AccessToken;
import com.dalbetix.net.Weibo;
import com.dalbetix.net.WeiboException;
import com.dalbetix.net.WeiboParameters;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AccountClient extends HushuoServiceClient.ServiceClient
{
	//Hushuo - 登录用户的信息
	JSONObject loginUser;
	
	public AccountClient(HushuoServiceClient hushuoServiceClient, Context context, Weibo weibo)
	{
		// A qualified super call is needed because ServiceClient is an inner, non-static class of
		// HushuoServiceClient, so each subclass instance must be bound to an enclosing client.
		hushuoServiceClient.super(context, weibo);
	}
	public JSONObject getLoginUser()
	{
		return loginUser;
	}

	/**
	 * Registers an account. lng and lat are sent only when both are non-null, so a single missing
	 * coordinate drops the location entirely.
	 */
	public JSONObject create(String nickName, String email, String password, Double lng, Double lat) throws WeiboException, JSONException //Hushuo - 用户注册
    {
        JSONObject jsonObj;
        // The token built from email and password is installed only after the reply parses, so a
        // failed registration never leaves these credentials active.
        AccessToken accessToken = new AccessToken(email, password);

        String url = String.format("%saccount/create_account.json", Weibo.SERVER);

        WeiboParameters bundle = new WeiboParameters();
        try
        {
            bundle.add("nickname", nickName);
            bundle.add("email", email);
            bundle.add("password", password);

            if (lng != null && lat != null) {
            	bundle.add("long", Double.toString(lng));
            	bundle.add("lat", Double.toString(lat));
            }

            String jsstring = weibo.request(context, url, bundle, "POST");
            Log.i("Hushuo", "creat_accout:"+jsstring);

            JSONTokener jsonParser = new JSONTokener(jsstring);
            jsonObj = (JSONObject) jsonParser.nextValue();

            weibo.setAccessToken(accessToken);
        }
        catch (WeiboException ex)
        {
        	// Any request or parse failure logs out by clearing the token, then rethrows so the
        	// caller sees the original exception.
        	weibo.setAccessToken(null);
        	throw ex;
        }
        catch (JSONException ex) {
        	weibo.setAccessToken(null);
        	throw ex;
        }

        return jsonObj;
    }
	/**
	 * Installs a token from the given credentials before the request and keeps it only if the
	 * reply's type field is SUCCESS. A reply of {"type":"FAIL"} is still returned to the caller
	 * but clears the token. A reply without type makes getString throw JSONException, which also
	 * clears the token and is rethrown.
	 */
	public JSONObject verify_credentials(String username, String password) throws WeiboException, JSONException //Hushuo - 获取用户登陆帐号信息
	//Hushuo - New Verify Credentials part
    {
        JSONObject jsonObj = null;
        try
        {
            // Encodes the name with the platform default charset and reads the bytes back as
            // ISO-8859-1, one char per byte. With UTF-8 as the default, a character stored as
            // three bytes becomes three chars, while a plain ASCII name is unchanged.
            username = new String(username.getBytes(), "iso8859-1");
            String url = String.format("%saccount/verify_credentials_new.json", Weibo.SERVER);
            AccessToken accessToken = new AccessToken(username, password);
            weibo.setAccessToken(accessToken);
            WeiboParameters bundle = new WeiboParameters();
            String jsstring = weibo.request(context, url, bundle, "GET");
            JSONTokener jsonParser = new JSONTokener(jsstring);
            jsonObj = (JSONObject) jsonParser.nextValue();
            
            Log.i("Hushuo", "verify:" + jsstring);
            //Hushuo - Drop the token unless the server reports SUCCESS
            if (jsonObj != null && !jsonObj.getString("type").equals("SUCCESS"))
				weibo.setAccessToken(null);
        }
        catch (WeiboException ex)
        {
        	weibo.setAccessToken(null);
        	throw ex;
        }
        catch (JSONException ex) {
        	weibo.setAccessToken(null);
        	throw ex;
        } catch (UnsupportedEncodingException e) {
			e.printStackTrace();
        }
        return jsonObj;
    }
	
	/**
	 * Same login flow as verify_credentials against the older endpoint, but without the type
	 * check: any reply that parses as a JSON object keeps the new token.
	 */
	public JSONObject verify_credentials_old(String username, String password) throws WeiboException, JSONException //Hushuo - 获取用户登陆帐号信息
	{
        JSONObject jsonObj = null;
        try
        {
            username = new String(username.getBytes(), "iso8859-1");
            String url = String.format("%saccount/verify_credentials.json", Weibo.SERVER);
            AccessToken accessToken = new AccessToken(username, password);
            weibo.setAccessToken(accessToken);
            WeiboParameters bundle = new WeiboParameters();
            String jsstring = weibo.request(context, url, bundle, "GET");
            JSONTokener jsonParser = new JSONTokener(jsstring);
            jsonObj = (JSONObject) jsonParser.nextValue();
            
            Log.i("Hushuo", "verify:" + jsstring);
        }
        catch (WeiboException ex)
        {
        	weibo.setAccessToken(null);
        	throw ex;
        }
        catch (JSONException ex) {
        	weibo.setAccessToken(null);
        	throw ex;
        } catch (UnsupportedEncodingException e) {
			e.printStackTrace();
        }
        return jsonObj;
    }
	
	/**
	 * Sends image_file as the image parameter by POST; a failure here clears the token just like a
	 * failed login.
	 */
	public JSONObject update_profile_image(String image_file) throws WeiboException, JSONException //Hushuo - 上载头像照片
    {
        JSONObject jsonObj;
        String url = String.format("%saccount/update_profile_image.json", Weibo.SERVER);
        WeiboParameters bundle = new WeiboParameters();
        try
        {
            bundle.add("image", image_file);
            String jsstring = weibo.request(context, url, bundle, "POST");
            JSONTokener jsonParser = new JSONTokener(jsstring);
            jsonObj = (JSONObject) jsonParser.nextValue();
            
            Log.i("Hushuo", "update_image:" + image_file + ";" + jsstring);
        }
        catch (WeiboException ex)
        {
        	weibo.setAccessToken(null);
        	throw ex;
        }
        catch (JSONException ex) {
        	weibo.setAccessToken(null);
        	throw ex;
        }

        return jsonObj;
    }

	/*******
	 * Update profile voice interface
	 ******/
	public JSONObject update_profile_voice(String voice_file) throws WeiboException, JSONException //Hushuo - 上载录音文件
    {
        // Same flow as update_profile_image with the file under the audio parameter; unlike the
        // image upload, the reply is not logged.
        JSONObject jsonObj;
        String url = String.format("%saccount/update_profile_voice.json", Weibo.SERVER);
        WeiboParameters bundle = new WeiboParameters();
        try
        {
            bundle.add("audio", voice_file);
            String jsstring = weibo.request(context, url, bundle, "POST");
            JSONTokener jsonParser = new JSONTokener(jsstring);
            jsonObj = (JSONObject) jsonParser.nextValue();            
        }
        catch (WeiboException ex)
        {
        	weibo.setAccessToken(null);
        	throw ex;
        }
        catch (JSONException ex) {
        	weibo.setAccessToken(null);
        	throw ex;
        }

        return jsonObj;
    }

	/**
	 * Looks up one user by id through GET. A null user_id fails with NullPointerException at
	 * toString, which neither catch block handles, so the token is kept in that case.
	 */
	public JSONObject userShow(Integer user_id) throws WeiboException, JSONException //Hushuo - 根据user_id显示某个user
    {
        JSONObject jsonObj;
        String url = String.format("%susers/show.json", Weibo.SERVER);
        WeiboParameters bundle = new WeiboParameters();
        try
        {
        	bundle.add("user_id", user_id.toString());
        	String jsstring = weibo.request(context, url, bundle, "GET");
        	
            Log.i("Hushuo", "userShow:"+jsstring);
            JSONTokener jsonParser = new JSONTokener(jsstring);
            jsonObj = (JSONObject) jsonParser.nextValue();
        }
        catch (WeiboException ex)
        {
        	weibo.setAccessToken(null);
        	throw ex;
        }
        catch (JSONException ex) {
        	weibo.setAccessToken(null);
        	throw ex;
        }

        return jsonObj;
    }
	/******* Create Introduction Status ******/
	public JSONObject createIntroduce(Integer id) throws WeiboException, JSONException
	{
		// Has no catch blocks, so request and parse failures propagate without clearing the token;
		// the id is sent as post_id by GET.
		String url = String.format("%saccount/set_status_to_profile_voice.json", Weibo.SERVER);
		
		WeiboParameters bundle = new WeiboParameters();
		bundle.add("post_id", id.toString());
		
		String jsstring = weibo.request(context, url, bundle, "GET");
		JSONTokener  jsonParser = new JSONTokener(jsstring);
		
		JSONObject timeline = (JSONObject)jsonParser.nextValue();
		
		Log.i("Hushuo", "createIntroduce:" + jsstring);
		return timeline;
	}
}
