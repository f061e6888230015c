// Stand-in for a tag service container: the values and function-call tags read from the app's
// default container file, with the handlers the app registers for them.
package com.google.tagmanager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Container
{
	public enum RefreshType { SAVED, NETWORK }

	public enum RefreshFailure { NO_SAVED_CONTAINER, IO_ERROR, NO_NETWORK, NETWORK_ERROR, UNKNOWN_ERROR }

	public interface Callback
	{
		void containerRefreshBegin(Container container, RefreshType refreshType);

		void containerRefreshSuccess(Container container, RefreshType refreshType);

		void containerRefreshFailure(Container container, RefreshType refreshType, RefreshFailure failure);
	}

	public interface FunctionCallTagHandler
	{
		void execute(String tagName, Map<String, Object> parameters);
	}

	public interface FunctionCallMacroHandler
	{
		Object getValue(String functionName, Map<String, Object> parameters);
	}

	private static final Pattern MACRO = Pattern.compile("\\{\\{(\\w+)\\}\\}");

	private final Callback _callback;
	private JSONObject _values = new JSONObject();
	private JSONArray _tags = new JSONArray();
	private final Map<String, FunctionCallTagHandler> _tagHandlers = new HashMap<String, FunctionCallTagHandler>();
	private final Map<String, FunctionCallMacroHandler> _macroHandlers = new HashMap<String, FunctionCallMacroHandler>();

	Container(String json, Callback callback)
	{
		_callback = callback;
		if (json != null)
		{
			try
			{
				JSONObject data = new JSONObject(json);
				_values = data.getJSONObject("values");
				_tags = data.optJSONArray("tags") != null ? data.getJSONArray("tags") : _tags;
			}
			catch (JSONException e)
			{
				// An unreadable file leaves the container empty.
			}
		}
	}

	/** Returns "" for an unknown key; a nested object or array comes back as its JSON text. */
	public String getString(String key)
	{
		return _values.optString(key);
	}

	public void registerFunctionCallTagHandler(String functionName, FunctionCallTagHandler handler)
	{
		_tagHandlers.put(functionName, handler);
	}

	public void registerFunctionCallMacroHandler(String functionName, FunctionCallMacroHandler handler)
	{
		_macroHandlers.put(functionName, handler);
	}

	/** There is no tag server to ask for a newer container: the refresh fails with NO_NETWORK. */
	public void refresh()
	{
		_callback.containerRefreshBegin(this, RefreshType.NETWORK);
		_callback.containerRefreshFailure(this, RefreshType.NETWORK, RefreshFailure.NO_NETWORK);
	}

	void fireEvent(String event)
	{
		for (int i = 0; i < _tags.length(); i++)
		{
			JSONObject tag = _tags.optJSONObject(i);
			FunctionCallTagHandler handler = tag == null ? null : _tagHandlers.get(tag.optString("function"));
			if (handler != null && event.equals(tag.optString("event")))
			{
				handler.execute(tag.optString("function"), ResolveParameters(tag.optJSONObject("parameters")));
			}
		}
	}

	private Map<String, Object> ResolveParameters(JSONObject parameters)
	{
		Map<String, Object> result = new HashMap<String, Object>();
		Iterator<String> keys = parameters == null ? new JSONObject().keys() : parameters.keys();
		while (keys.hasNext())
		{
			String key = keys.next();
			Object value = parameters.opt(key);
			result.put(key, value instanceof String ? ResolveMacros((String) value) : value);
		}
		return result;
	}

	// Each {{name}} is answered by the macro handler registered as name ("" when there is none).
	private String ResolveMacros(String value)
	{
		Matcher m = MACRO.matcher(value);
		StringBuffer sb = new StringBuffer();
		while (m.find())
		{
			FunctionCallMacroHandler handler = _macroHandlers.get(m.group(1));
			// Macro handlers always get an empty parameter map here, while the real container
			// passes each macro's configured parameters.
			Object macro = handler == null ? null : handler.getValue(m.group(1), new HashMap<String, Object>());
			m.appendReplacement(sb, Matcher.quoteReplacement(macro == null ? "" : String.valueOf(macro)));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
