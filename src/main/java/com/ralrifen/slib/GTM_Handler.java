/*
 * Reads values from the tag-manager container that ContainerHolder holds at construction time. The
 * config string is cached once, and the notification title and message are handed to the
 * StateManager. Item data is looked up in the container on each request.
 */
package com.ralrifen.slib;

import com.google.tagmanager.Container;

public class GTM_Handler 
{
	private static final String CONFIG_KEY = "config"; 

	private StateManager _StateManager = null;
	
	private Container _container = null;
	
	private String _configJsonString = "";
	
	public GTM_Handler(StateManager stateManager)
	{
		_StateManager = stateManager;	
		// InitData dereferences this container, so one must already be stored.
		_container = ContainerHolder.getContainer();

		InitData();
	}
	
	private void InitData() 
	{
		_configJsonString = _container.getString(CONFIG_KEY);
		InitNotificationData();
		InitSyncURLs();
	}
	
	private void InitNotificationData()
	{
		String _msg = _container.getString("notification_msg");
		String _ttl = _container.getString("notification_ttl");
		_StateManager.setNotificationData(_ttl, _msg);
	}
	
	private void InitSyncURLs()
	{

	}
	
	public String GetConfig()
	{
		return _configJsonString;
	}
	
	public String GetAdditionalSyncItemData(String pack)
	{
		return _container.getString(pack);
	}
	
}
