/*
 * Chooses error pages for exceptions from the "web/error-page" configuration section, which maps
 * exception class names to pages plus an optional "default" entry. A single instance loads this
 * section when the class initializes, and reload rebuilds it. setErrorInfo stores the throwable
 * and status 500 under the configured attribute names, or the standard servlet error names.
 * getErrorPage walks the cause chain by exact class name.
 */
package jex.web;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.sys.JexSystemConfig;
import jex.util.StringUtil;

public class WebErrorpageManager
{
	private static JexLogger LOG = JexLogFactory.getLogger(WebErrorpageManager.class);
	
	private final String KEY_ROOT = "web/error-page";
	
	private final String KEY_ERROR_KEY = "key";
	
	private final String KEY_ERROR_CODE = "code";
	
	private final String KEY_DEFAULT = "default";
	
	private static WebErrorpageManager _instance = new WebErrorpageManager();
	
	private String _strErrorKey = null;
	
	private String _strErrorCode = null;
	
	private String _strDefaultError = null;
	
	/**
	 * Each load replaces the whole map, so readers see either the old entries or the new ones,
	 * never a mix.
	 */
	private Map<String, String> _mapInfos = new ConcurrentHashMap<String, String>();
	
	private WebErrorpageManager()
	{
		load();
	}
	
	public static void setErrorInfo(ServletRequest request, ServletResponse response, Throwable t)
	{
		if (request != null && t != null && _instance._strErrorKey != null)
		{
			request.setAttribute(_instance._strErrorKey, t);
		}
		
		if (request != null && t != null && _instance._strErrorCode != null)
		{
			request.setAttribute(_instance._strErrorCode, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
	
	public static void removeErrorInfo(ServletRequest request, ServletResponse response)
	{
		if (request != null && _instance._strErrorKey != null)
		{
			request.removeAttribute(_instance._strErrorKey);
		}
	}
	
	public static boolean hasErrorPage()
	{
		if (_instance._mapInfos.size() > 0 || _instance._strDefaultError != null)
		{
			return true;
		}
		
		return false;
	}
	
	public static String getErrorPage(Throwable t)
	{
		return _instance.getErrorPageImpl(t);
	}
	
	public static void reload()
	{
		_instance.load();
	}
	
	private String getErrorPageImpl(Throwable t)
	{		
		if (LOG.isDebug())
		{
			LOG.debug(new Object[]{"WebErrorpageManager.getErrorPage :: ", t});
		}
		
		// With no mappings, the default is returned, which may be null.
		if (_mapInfos.size() < 1)
		{
			return _strDefaultError;
		}
		
		String strResult = null;
		if (t != null)
		{
			Throwable t2 = t;
		
			// Matches exact class names only, not superclasses. For a ServletException caused by
			// an IOException, with only java.io.IOException mapped, the first step misses and the
			// second returns that page.
			while (t2 != null)
			{
				strResult = _mapInfos.get(t2.getClass().getName());

				if (LOG.isDebug())
				{
					LOG.debug(new Object[]{"WebErrorpageManager.getErrorPage :: class :: ", t2.getClass().getName(), ":", strResult});
				}
				
				if (strResult != null)
				{
					break;
				}
				
				t2 = t2.getCause();
			}
		}
		
		if (strResult == null)
		{
			strResult = _strDefaultError;
		}
		
		return strResult;
	}
	
	private void load()
	{
		_strErrorKey = JexSystemConfig.get(KEY_ROOT, KEY_ERROR_KEY);
		_strErrorCode = JexSystemConfig.get(KEY_ROOT, KEY_ERROR_CODE);
		if (StringUtil.isBlank(_strErrorKey))
		{
			_strErrorKey = "javax.servlet.error.exception";
		}

		if (StringUtil.isBlank(_strErrorCode))
		{
			_strErrorCode = "javax.servlet.error.status_code";
		}
		
		List<String> list = JexSystemConfig.keys(KEY_ROOT);
		if (list == null)
		{
			// Without keys, the previous map and default stay in place, although the attribute
			// names above were already refreshed.
			return;
		}
		
		String strDefault = null;
		Map<String, String> mapTmp = new ConcurrentHashMap<String, String>();
		
		Iterator<String> ite = list.iterator();
		while (ite.hasNext())
		{
			String strKey = ite.next();
			// Blank keys and values are skipped; other keys and values are trimmed, but the
			// default value is not.
			if (StringUtil.isBlank(strKey))
			{
				continue;
			}
			
			String strValue = JexSystemConfig.get(KEY_ROOT, strKey);
			if (StringUtil.isBlank(strValue))
			{
				continue;
			}
			
			if (KEY_DEFAULT.equals(strKey))
			{
				strDefault = strValue;
			}
			else
			{
				mapTmp.put(strKey.trim(), strValue.trim());
			}
		}
		
		// Assigned only after the full map is built, so a partial map is never visible.
		_strDefaultError = strDefault;
		_mapInfos = mapTmp;
		
		if (LOG.isDebug())
		{
			LOG.debug(new Object[]{"WebErrorpageManager.POOL :: ", _mapInfos});
		}
		
	}
}
