// Stand-in for the tag service's data layer: pushing an event fires the tags set on it in every
// opened container.
package com.google.tagmanager;

import java.util.List;

public class DataLayer
{
	private final List<Container> _containers;

	DataLayer(List<Container> containers)
	{
		_containers = containers;
	}

	public void push(String key, Object value)
	{
		// Keys other than "event" are dropped here; the real data layer keeps them as state.
		if ("event".equals(key))
		{
			for (Container container : _containers)
			{
				container.fireEvent(String.valueOf(value));
			}
		}
	}
}
