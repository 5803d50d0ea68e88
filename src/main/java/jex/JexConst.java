package jex;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * JEX properties: values set by the web app listener (JEX_HOME, JEX_CONTEXT_HOME), else Java system properties.
 */
public class JexConst
{
	private static final Map<String, String> _props = new ConcurrentHashMap<String, String>();

	public static String getProperty(String key)
	{
		return getProperty(key, null);
	}

	public static String getProperty(String key, String def)
	{
		if (key == null)
		{
			return def;
		}

		String result = _props.get(key);
		if (result == null)
		{
			result = System.getProperty(key);
		}

		return result != null ? result : def;
	}

	static void setProperty(String key, String value)
	{
		if (value == null)
		{
			_props.remove(key);
		}
		else
		{
			_props.put(key, value);
		}
	}
}
