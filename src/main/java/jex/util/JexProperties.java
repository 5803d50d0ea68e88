/*
 * Holds settings in an insertion-ordered map that load fills from a UTF-8 properties file and
 * store writes back. All reads and writes of the map synchronise on the instance. Every key,
 * whether it comes from the file or from a caller, passes through toKey, so with ignoreCase keys
 * are upper-cased both when stored and when looked up. setUpdateMode decides whether load clears
 * the map first.
 */
package jex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Key/value settings kept in a UTF-8 properties file (KEY=value); keys ignore case when asked to.
 */
public class JexProperties
{
	/**
	 * Keeps insertion order; after load that order follows the key order Properties returns, not
	 * the order of lines in the file.
	 */
	private final Map<String, String> _mapValue = new LinkedHashMap<String, String>();

	private final boolean _bIgnoreCase;

	/** true: load() merges into the current values; false: load() replaces them */
	private boolean _bUpdateMode = false;

	/**
	 * @param ignoreCase true = keys are compared without case (kept upper-cased)
	 */
	public JexProperties(boolean ignoreCase)
	{
		_bIgnoreCase = ignoreCase;
	}

	public void setUpdateMode(boolean update)
	{
		_bUpdateMode = update;
	}

	public synchronized void load(File file) throws IOException
	{
		Properties prop = new Properties();
		Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
		try
		{
			prop.load(reader);
		}
		finally
		{
			reader.close();
		}
		// The map is cleared only after the file has been read, so a read or parse failure leaves
		// the previous values in place.
		if (!_bUpdateMode)
		{
			_mapValue.clear();
		}
		for (String strKey : prop.stringPropertyNames())
		{
			// With ignoreCase, keys that differ only in case collapse into one entry, and the
			// file's line order does not decide which value wins.
			setGroupValue(strKey, prop.getProperty(strKey));
		}
	}

	public synchronized void store(File file) throws IOException
	{
		Properties prop = new Properties();
		for (Map.Entry<String, String> entry : _mapValue.entrySet())
		{
			// Properties rejects null keys and values, so entries holding null are left out of the
			// file.
			if (entry.getKey() != null && entry.getValue() != null)
			{
				prop.setProperty(entry.getKey(), entry.getValue());
			}
		}
		Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
		try
		{
			prop.store(writer, null);
		}
		finally
		{
			writer.close();
		}
	}

	public synchronized void clear()
	{
		_mapValue.clear();
	}

	public synchronized void setGroupValue(String key, String value)
	{
		_mapValue.put(toKey(key), value);
	}

	public synchronized String getGroupValue(String key)
	{
		return _mapValue.get(toKey(key));
	}

	/**
	 * @return the keys (a snapshot)
	 */
	public synchronized Iterator<String> getGroupKey()
	{
		return new ArrayList<String>(_mapValue.keySet()).iterator();
	}

	private String toKey(String key)
	{
		// Upper-cases using the default locale; a null key passes through unchanged, which
		// LinkedHashMap accepts.
		return _bIgnoreCase && key != null ? key.toUpperCase() : key;
	}
}
