/*
 * Parses one web.xml-style stream into ServletInfo objects. Each servlet element becomes a
 * ServletConfig, its class is loaded through the chosen class loader, and it is stored by name.
 * Each servlet-mapping element then attaches a URL pattern to the named servlet and is appended to
 * _listMappings in document order. Servlets with load-on-startup above zero are created and
 * initialized at the end, lowest value first. Lookups walk _listMappings and take the first match,
 * so declaration order decides between overlapping patterns.
 */
package jex.web.sys.exe.execute.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jex.util.StringUtil;
import jex.util.config.impl.XMLConfig;

public class ServletLoader
{
	private static final String KEY_WEB_APP = "jex/web-app";
	private static final String KEY_SERVLET = "servlet";
	private static final String KEY_SERVLET_MAPPING = "servlet-mapping";
	private static final String KEY_WEB_APP_SERVLET = "jex/web-app/servlet";
	private static final String KEY_WEB_APP_SERVLET_MAPPING = "jex/web-app/servlet-mapping";
	private static final String KEY_SERVLET_NAME = "servlet-name";
	private static final String KEY_SERVLET_CLASS = "servlet-class";
	private static final String KEY_LOAD_ON_STARTUP = "load-on-startup";
	private static final String KEY_URL_PATTERN = "url-pattern";
	private static final String KEY_INIT_PARAM = "init-param";
	private static final String KEY_PARAM_NAME = "param-name";
	private static final String KEY_PARAM_VALUE = "param-value";
	private static final String KEY_SERVLET_INIT_PARAM = KEY_SERVLET + "/" + KEY_INIT_PARAM;

	private ClassLoader _classLoader = null;
	private ServletContext _context = null;

	/**
	 * Keyed by servlet-name; a repeated name replaces the earlier entry.
	 */
	private Map<String, ServletInfo> _mapServlets = new Hashtable<String, ServletInfo>();
	private List<ServletInfo> _listMappings = new LinkedList<ServletInfo>();

	public ServletLoader(InputStream in, ClassLoader loader, ServletContext context) throws ServletException
	{
		super();
		_classLoader = loader!=null?loader:getClass().getClassLoader();
		_context = context;
		try
		{
			// Any failure while parsing, loading a class or starting a servlet surfaces as a
			// ServletException wrapping the cause.
			loadServlet(in);
		}
		catch (Throwable t)
		{
			throw new ServletException(t);
		}
	}
	protected List<ServletInfo> getMappingInfos()
	{
		return _listMappings;
	}
	public boolean hasUrlPattern(String pattern)
	{
		for(ServletInfo info : _listMappings)
		{
			if(info.isMatch(pattern))
			{
				return true;
			}
		}
		return false;
	}
	/**
	 * Precondition: pattern must match one of the mappings; the servlet is created on first use if
	 * it was not started at load time.
	 */
	protected void executeServlet(String pattern, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		ServletInfo info = getServletInfo(pattern);
		HttpServlet servlet = info.getInstance();
		servlet.service(request, response);
	}
	protected ServletInfo getServletInfo(String pattern)
	{
		for (ServletInfo info : _listMappings)
		{
			if(info.isMatch(pattern))
			{
				return info;
			}
		}
		return null;
	}

	protected ClassLoader getClassLoader()
	{
		return _classLoader;
	}
	protected ServletContext getContext()
	{
		return _context;
	}
	private void loadServlet(InputStream in) throws IOException, ClassNotFoundException, ServletException, InstantiationException, IllegalAccessException
	{
		XMLConfig config = new XMLConfig(in, true);
		config.removeNameSpace();


		int nCount = config.getCount(KEY_WEB_APP_SERVLET);
		// Without any servlet element nothing is registered and mappings are not read at all.
		if (nCount < 1)
		{
			return;
		}

		XMLConfig subConfig = null;
		ServletInfo pluginInfo = null;
		ServletConfig pconfig = null;
		List<ServletInfo> list = new LinkedList<ServletInfo>();
		for (int i = 0; i < nCount; i++)
		{
			subConfig = config.getSubConfig(KEY_WEB_APP_SERVLET, i);
			pconfig = toServletConfig(subConfig);
			if (pconfig == null)
			{
				continue;
			}
			pluginInfo = new ServletInfo(pconfig, getClassLoader().loadClass(pconfig.getServletClass()));
			_mapServlets.put(pconfig.getServletName(), pluginInfo);

			// Only positive load-on-startup values queue the servlet for eager start.
			if (pconfig.getLoadOnStartup() > 0)
			{
				list.add(pluginInfo);
			}
		}

		nCount = config.getCount(KEY_WEB_APP_SERVLET_MAPPING);
		// Stops when there are neither mappings to register nor servlets to start.
		if (nCount < 1 && list.size() < 1)
		{
			return;
		}

		for (int i = 0; i < nCount; i++)
		{
			subConfig = config.getSubConfig(KEY_WEB_APP_SERVLET_MAPPING, i);
			String strName = subConfig.get(KEY_SERVLET_MAPPING, KEY_SERVLET_NAME);
			String strPattern = subConfig.get(KEY_SERVLET_MAPPING, KEY_URL_PATTERN);

			pluginInfo = _mapServlets.get(strName);
			if(pluginInfo==null)
			{
				// A mapping that names an undeclared servlet aborts the whole load.
				throw new ServletException();
			}
			// The first mapping of a servlet reuses its ServletInfo; later ones get a copy sharing
			// its instance, e.g. one servlet mapped to "/a" and "*.do" yields two entries and one
			// servlet object.
			if (_listMappings.contains(pluginInfo))
			{
				pluginInfo = new ServletInfo(pluginInfo);
			}
			pluginInfo.setUrlPattern(strPattern);
			_listMappings.add(pluginInfo);
		}
		if (list.size() > 0)
		{
			// Collections.sort is stable, so values 5, 1, 5 start the servlet with 1 first, then
			// the two 5s in document order.
			Collections.sort(list, new Comparator<ServletInfo>()
			{
				public int compare(ServletInfo p1, ServletInfo p2)
				{
					return Integer.compare(p1.getServletConfig().getLoadOnStartup(), p2.getServletConfig().getLoadOnStartup());
				}
			});
			for (ServletInfo info : list)
			{
				if (info.getServletConfig().getLoadOnStartup() > 0)
				{
					info.getInstance();
				}
			}
		}
	}
	private ServletConfig toServletConfig(XMLConfig config)
	{
		String strName = config.get(KEY_SERVLET, KEY_SERVLET_NAME);
		String strClass = config.get(KEY_SERVLET, KEY_SERVLET_CLASS);
		int nLoadOnStartup = StringUtil.toInt(config.get(KEY_SERVLET, KEY_LOAD_ON_STARTUP), 0);

		Hashtable<String, String> initParam = new Hashtable<String, String>();
		int nCount = config.getCount(KEY_SERVLET_INIT_PARAM);
		XMLConfig subConfig = null;
		for (int i = 0; i < nCount; i++)
		{
			subConfig = config.getSubConfig(KEY_SERVLET_INIT_PARAM, i);
			if (subConfig == null)
			{
				continue;
			}
			String strPName = subConfig.get(KEY_INIT_PARAM, KEY_PARAM_NAME);
			String strPValue = subConfig.get(KEY_INIT_PARAM, KEY_PARAM_VALUE);
			// Hashtable accepts neither null keys nor null values
			if (strPName == null || strPValue == null)
			{
				continue;
			}
			initParam.put(strPName, strPValue);
		}
		// Negative load-on-startup is clamped to 0, so such a servlet is never started eagerly.
		return new ServletConfig(Math.max(nLoadOnStartup, 0), strName, strClass, initParam, getContext());
	}
}
