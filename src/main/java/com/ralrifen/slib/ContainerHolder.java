package com.ralrifen.slib;

import com.google.tagmanager.Container;

/**
 * Keeps the tag container opened by MainActivity for GTM_Handler; lives as long as the process.
 */
public class ContainerHolder
{
	/**
	 * Null until setContainer is called, so readers must handle null.
	 */
	private static Container _container = null;

	public static Container getContainer()
	{
		return _container;
	}

	public static void setContainer(Container container)
	{
		_container = container;
	}
}
