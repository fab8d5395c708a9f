/*
 * Process-wide entry point that owns one Weibo instance and one Context and hands out lazily
 * created endpoint clients that share both. Login state is just whether Weibo holds an access
 * token: isLoged tests it and logout clears it. The clients that set or clear the token therefore
 * change what isLoged reports.
 */
package com.dalbetix.hushuo;

import android.content.Context;

import com.dalbetix.net.Weibo;

public class HushuoServiceClient
{
	public String HOST;
	private Weibo weibo;
	private Context context;
	private static HushuoServiceClient s_client = null;
	
	private TagsClient m_tagsClient = null;
	private StatusesClient m_statusesClient = null;
	private AccountClient m_accountClient = null;
	private FavoritesClient m_favoritesClient = null;
	private FriendshipsClient m_friendshipClient = null;
	private MessageClient m_messageClient = null;
	
	
	private HushuoServiceClient(Context context)
	{
		super();
		weibo = Weibo.getInstance();
		this.context = context;
	}
	
	/**
	 * The first caller's context is kept for the whole process; later calls return the same client
	 * and ignore their argument.
	 */
	public static HushuoServiceClient getInstance(Context context)
	{
		if (s_client == null)
			s_client = new HushuoServiceClient(context); 
		return s_client;
	}
	/**
	 * Each getter builds its client on first use and returns that same instance afterwards.
	 */
	public TagsClient getTagsClient()
	{
		if (m_tagsClient == null)
			m_tagsClient = new TagsClient(this, context, weibo);
		return m_tagsClient;
	}
	public FriendshipsClient getFriendshipClient()
	{
		if (m_friendshipClient == null)
			m_friendshipClient = new FriendshipsClient(this, context, weibo);
		return m_friendshipClient;
	}
	public FavoritesClient getFavoritesClient()
	{
		if (m_favoritesClient == null)
			m_favoritesClient = new FavoritesClient(this, context, weibo);
		return m_favoritesClient;
	}
	public StatusesClient getStatusesClient()
	{
		if (m_statusesClient == null) {
			m_statusesClient = new StatusesClient(this, context, weibo);
		}
		return m_statusesClient;
	}
	public AccountClient getAccountClient()
	{
		if (m_accountClient == null)
			m_accountClient = new AccountClient(this, context, weibo);
		return m_accountClient;
	}
	public MessageClient getMessageClient()
	{
		if (m_messageClient == null)
			m_messageClient = new MessageClient(this, context, weibo);
		return m_messageClient;
	}
	
    public boolean isLoged()
    {
    	return weibo.getAccessToken() != null;
    }
	public void logout() {
		weibo.setAccessToken(null);
	}
	/**
	 * Inner rather than static, so every subclass constructor has to supply an enclosing
	 * HushuoServiceClient through outer.super(...).
	 */
	public class ServiceClient {
		protected Weibo weibo;
		protected Context context;
		
		protected ServiceClient(Context context, Weibo weibo) {
			this.weibo = weibo;
			this.context = context;
		}
	}
}
