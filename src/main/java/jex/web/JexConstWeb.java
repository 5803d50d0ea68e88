/*
 * Holds web configuration key names and lazily resolves two settings: the context path and the
 * plugin path pattern. Each getter reads the system config first, then a system property, trims
 * the result and caches it in a static field, so later calls skip the lookup.
 */
package jex.web;

import jex.sys.JexSystem;
import jex.sys.JexSystemConfig;
import jex.util.StringUtil;

public class JexConstWeb
{
	public final static String KEY_WEB = "web";
	
	/**
	 * Config section name "web/plugin", read by getPluginPath.
	 */
	public final static String KEY_PLUGIN = "web" + "/plugin";
	
	public final static String KEY_WEB_CONTEXT_PATH = "contextPath";
	
	public final static String KEY_WEB_CONTEXT_PATH_PROP = "JEX.web.context.path";
	
	public final static String KEY_PLUGIN_PATH = "pattern";
	
	public final static String KEY_PLUGIN_PATH_PROP = "JEX.web.plugin.pattern";
	
	public final static String KEY_PLUGIN_PATH_DEFAULT = "plugins";
		
	public final static String KEY_EXECUTE_TAG = "__KEY_EXECUTE_TAG__";
	
	private static String _strContextPath = null;
	
	private static String _strPluginPath = null;
	
	public static String getContextPath()
	{
		if (_strContextPath == null)
		{
			String strTmp = JexSystemConfig.get(KEY_WEB, KEY_WEB_CONTEXT_PATH );
			if (StringUtil.isBlank(strTmp))
			{
				strTmp = JexSystem.getProperty(KEY_WEB_CONTEXT_PATH_PROP, null);
			}
			
			if (StringUtil.isBlank(strTmp))
			{
				// If both sources are blank, the context path is empty; the cache is then
				// non-null, so the lookup is not repeated.
				_strContextPath = "";
			}
			else
			{
				_strContextPath = strTmp.trim();
			}
		}
		return _strContextPath;
	}

	public static String getPluginPath()
	{
		if (_strPluginPath == null)
		{
			String strTmp = JexSystemConfig.get(KEY_PLUGIN, KEY_PLUGIN_PATH);
			if (StringUtil.isBlank(strTmp))
			{
				strTmp = JexSystem.getProperty(KEY_PLUGIN_PATH_PROP, null);
			}
			
			if (StringUtil.isBlank(strTmp))
			{
				// Falls back to "plugins" when neither the config nor the property gives a
				// non-blank value.
				_strPluginPath = KEY_PLUGIN_PATH_DEFAULT;
			}
			else
			{
				_strPluginPath = strTmp.trim();
			}
		}
		return _strPluginPath;
	}
}
