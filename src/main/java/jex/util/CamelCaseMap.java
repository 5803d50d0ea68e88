/*
 * Every String key is normalised through toCamelCase on put, putAll, get, containsKey and remove.
 * Spellings that differ only in separators therefore reach one entry, kept in insertion order, and
 * non-String lookup keys pass through as they are.
 */
package jex.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map whose keys are camel-cased: "load-on-startup", "load_on_startup" and "loadOnStartup" are one key.
 * '-', '_' and '.' are dropped and the next letter is capitalised; the rest stays as is.
 */
public class CamelCaseMap extends LinkedHashMap<String, String>
{
	private static final long serialVersionUID = 1L;

	@Override
	public String put(String key, String value)
	{
		return super.put(toCamelCase(key), value);
	}

	@Override
	public void putAll(Map<? extends String, ? extends String> map)
	{
		for (Map.Entry<? extends String, ? extends String> entry : map.entrySet())
		{
			// Routed through put so copied keys are normalised too; when two keys collide, the
			// last value wins.
			put(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public String get(Object key)
	{
		return super.get(key instanceof String ? toCamelCase((String) key) : key);
	}

	@Override
	public boolean containsKey(Object key)
	{
		return super.containsKey(key instanceof String ? toCamelCase((String) key) : key);
	}

	@Override
	public String remove(Object key)
	{
		return super.remove(key instanceof String ? toCamelCase((String) key) : key);
	}

	private static String toCamelCase(String key)
	{
		if (key == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder(key.length());
		boolean bUpper = false;
		// Example: "load-on-startup" gives "loadOnStartup"; a run of separators counts once
		// ("a--b" becomes "aB"), a trailing one is dropped, and a leading one capitalises the
		// first letter ("_x" becomes "X").
		for (int i = 0; i < key.length(); i++)
		{
			char c = key.charAt(i);
			if (c == '-' || c == '_' || c == '.')
			{
				bUpper = true;
			}
			else
			{
				sb.append(bUpper ? Character.toUpperCase(c) : c);
				bUpper = false;
			}
		}
		return sb.toString();
	}
}
