/*
 * Wraps the favorites endpoints. Each method sends its parameters by GET through the shared Weibo
 * instance and casts the parsed reply: a JSON array for the list, and a JSON object for the
 * single-status actions. None of these methods catch exceptions or touch the access token, so
 * failures reach the caller unchanged.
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

public class FavoritesClient extends HushuoServiceClient.ServiceClient
{
	public FavoritesClient(HushuoServiceClient hushuoServiceClient, Context context, Weibo weibo)
	{
		hushuoServiceClient.super(context, weibo);
	}
    /**
     * page and max are optional, and a null value leaves its parameter out. max is sent under the
     * name count, so favorites(2, 20) sends page 2 and count 20.
     */
    public JSONArray favorites(Integer page, Integer max) throws WeiboException, JSONException //Hushuo - 获取收藏的status
	{
		String url = String.format("%sfavorites.json", Weibo.SERVER);
		
		WeiboParameters bundle = new WeiboParameters();
		if (page != null)
			bundle.add("page", page.toString());
		
		if (max != null)
			bundle.add("count", max.toString());
		
		String jsstring = weibo.request(context, url, bundle, "GET");
		JSONTokener  jsonParser = new JSONTokener(jsstring);
		
		// A reply that parses to a JSON object rather than an array fails this cast with
		// ClassCastException, which is not among the declared exceptions.
		JSONArray timeline = (JSONArray)jsonParser.nextValue();
		
		Log.i("Hushuo", "myFavorites:"+jsstring);
		return timeline;
	}
	/**
	 * create, love and destroy share one shape. The status id goes in the id parameter, a null id
	 * throws NullPointerException before any request, and the parsed object is returned after
	 * logging.
	 */
	public JSONObject create(Integer id) throws WeiboException, JSONException
	{
		String url = String.format("%sfavorites/create.json", Weibo.SERVER);
		
		WeiboParameters bundle = new WeiboParameters();
		bundle.add("id", id.toString());
		
		String jsstring = weibo.request(context, url, bundle, "GET");
		JSONTokener  jsonParser = new JSONTokener(jsstring);
		
		JSONObject timeline = (JSONObject)jsonParser.nextValue();
		Log.i("Hushuo", "favoriteCreat:"+jsstring);
		
		return timeline;
	}

    /*******
     * Love method - praise love to a status
     ******/
    public JSONObject love(Integer id) throws WeiboException, JSONException {
        String url = String.format("%sfavorites/love.json", Weibo.SERVER);

        WeiboParameters bundle = new WeiboParameters();
        bundle.add("id", id.toString());

        String jsstring = weibo.request(context, url, bundle, "GET");
        JSONTokener  jsonParser = new JSONTokener(jsstring);

        JSONObject timeline = (JSONObject)jsonParser.nextValue();
        Log.i("Hushuo", "love:"+jsstring);

        return timeline;
    }

	public JSONObject destroy(Integer id) throws WeiboException, JSONException
	{
		String url = String.format("%sfavorites/destroy.json", Weibo.SERVER);
		
		WeiboParameters bundle = new WeiboParameters();
		bundle.add("id", id.toString());
		
		String jsstring = weibo.request(context, url, bundle, "GET");
		JSONTokener  jsonParser = new JSONTokener(jsstring);
		
		JSONObject timeline = (JSONObject)jsonParser.nextValue();
		Log.i("Hushuo", "destroyFavorite:"+jsstring);
		return timeline;
	}
}
