/*
 * A ServletConfig carrying only a name and a context. Its parameter table is created empty and
 * never filled here, so getInitParameter returns null for any non-null name. getInitParameterNames
 * yields no names.
 */
package jex.web.sys.plugin.info;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * 插件初起化参数
 */
public class PluginServletConfig implements ServletConfig {
	/**
	 * 构造函数
	 */
	public PluginServletConfig(final String strName, final ServletContext context) {
		_strName = strName;
		_context = context;
	}

	/**
	 * 取动起Servlet名
	 */
	public String getServletName() {
		return _strName;
	}

	/**
	 * 取起动参数
	 */
	public String getInitParameter(String id) {
		return DUMMY_PARAM.get(id);
	}

	/**
	 * 取参数名
	 */
	public Enumeration<String> getInitParameterNames() {
		return DUMMY_PARAM.keys();
	}

	/**
	 * 取Servlet容器
	 */
	public ServletContext getServletContext() {
		return _context;
	}

	private String _strName;
	private ServletContext _context;

	private final Hashtable<String, String> DUMMY_PARAM = new Hashtable<String, String>();
}
