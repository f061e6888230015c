// Stand-in for the analytics library's hit builder: event and timing hits as parameter maps.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder
{
	private final Map<String, String> _map = new HashMap<String, String>();

	public static MapBuilder createEvent(String category, String action, String label, Long value)
	{
		return new MapBuilder().set("&t", "event").set("&ec", category).set("&ea", action)
				.set("&el", label).set("&ev", value);
	}

	public static MapBuilder createTiming(String category, Long intervalInMilliseconds, String name, String label)
	{
		return new MapBuilder().set("&t", "timing").set("&utc", category).set("&utt", intervalInMilliseconds)
				.set("&utv", name).set("&utl", label);
	}

	/**
	 * This stub's set is private and takes any object, unlike the analytics library's public
	 * set(String, String); a null value adds no key.
	 */
	private MapBuilder set(String key, Object value)
	{
		if (value != null)
		{
			_map.put(key, String.valueOf(value));
		}
		return this;
	}

	public Map<String, String> build()
	{
		return new HashMap<String, String>(_map);
	}
}
