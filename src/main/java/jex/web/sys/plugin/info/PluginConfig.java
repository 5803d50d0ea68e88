/*
 * A ServletConfig whose values are all fixed at construction: the name, class name, startup order,
 * context and a caller-supplied init-parameter table. Besides the interface getters, it exposes
 * the servlet class name and the load-on-startup number.
 */
package jex.web.sys.plugin.info;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * 插件初起化参数
 */
public class PluginConfig implements ServletConfig {
	/**
	 * 构造函数
	 */
	public PluginConfig(final int loadOnStartup, final String strName,
			final String strClass, final Hashtable<String, String> config,
			final ServletContext context) {
		_nLoadOnStartup = loadOnStartup;
		_strName = strName;
		_strClass = strClass;
		_context = context;
		// The caller's table is stored as the same object, so later changes to it show through
		// getInitParameter; a null table makes both parameter getters throw.
		_initParam = config;
	}

	/**
	 * 取servlet类名
	 */
	public String getServletClass() {
		return _strClass;
	}

	/**
	 * 启动序列号
	 */
	public int getLoadOnStartup() {
		return _nLoadOnStartup;
	}

	/**
	 * 初起ている参数取得
	 */
	public String getInitParameter(String id) {
		return _initParam.get(id);
	}

	/**
	 * 初起参数名列表取得
	 */
	public Enumeration getInitParameterNames() {
		return _initParam.keys();
	}

	/**
	 * Servlet Context取得
	 */
	public ServletContext getServletContext() {
		return _context;
	}

	/**
	 * 取名称
	 */
	public String getServletName() {
		return _strName;
	}

	private int _nLoadOnStartup = 0;
	private String _strName = null;
	private String _strClass = null;
	private ServletContext _context = null;
	private Hashtable<String, String> _initParam = new Hashtable<String, String>();
}
