package jex.sys;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jex.util.JexUtil;
import jex.util.config.Config;
import jex.util.config.impl.XMLConfig;

/**
 * Static facade over the system config (root &lt;jex&gt;): paths are relative to the root, a leading "jex/" is accepted.
 */
public class JexSystemConfig
{
	private static final String ROOT = "jex";

	private static volatile JexSystemConfig _instance = new JexSystemConfig(new XMLConfig("<jex/>"));

	private final XMLConfig _config;

	private JexSystemConfig(XMLConfig config)
	{
		_config = config;
	}

	/** Loads the system config file (done by WASContextListener before any filter starts). */
	public static void load(File file) throws IOException
	{
		InputStream in = new FileInputStream(file);
		try
		{
			_instance = new JexSystemConfig(new XMLConfig(in));
		}
		finally
		{
			JexUtil.close(in);
		}
	}

	public static JexSystemConfig getInstance()
	{
		return _instance;
	}

	/** The whole document (root &lt;jex&gt;). */
	public Config getConfig()
	{
		return _config;
	}

	public static String get(String path, String key)
	{
		return getInstance()._config.get(toPath(path), key);
	}

	/** Null when the element is absent. */
	public static Map<String, String> getAttributes(String path)
	{
		return getInstance()._config.getAttributes(toPath(path));
	}

	/** The &lt;parameters&gt; children as key to text; never null, mutable. */
	public static Map<String, String> getParameters(String path)
	{
		Map<String, String> result = getInstance()._config.getParameters(toPath(path));
		return result != null ? result : new LinkedHashMap<String, String>();
	}

	public static void loadParameters(Map<String, String> target, String path)
	{
		target.putAll(getParameters(path));
	}

	public static List<String> keys(String path)
	{
		return getInstance()._config.keys(toPath(path));
	}

	public static int getCount(String path)
	{
		return getInstance()._config.getCount(toPath(path));
	}

	/** The i-th element at path as an XMLConfig rooted at it; null out of range. */
	public static Config getSubConfig(String path, int index)
	{
		return getInstance()._config.getSubConfig(toPath(path), index);
	}

	private static String toPath(String path)
	{
		if (path == null || path.length() == 0)
		{
			return ROOT;
		}
		if (path.equals(ROOT) || path.startsWith(ROOT + "/"))
		{
			return path;
		}
		return ROOT + "/" + path;
	}
}
