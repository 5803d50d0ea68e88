/*
 * Binds a servlet class to one URL pattern, tests request URIs against that pattern, and creates
 * the servlet lazily. setUrlPattern reduces the pattern to a mapping type and a stored string,
 * which isMatch then compares against. For each extra mapping of a servlet, the loader makes a
 * copy through the protected constructor, and a copy's getInstance delegates to the first object,
 * so all mappings share one servlet.
 */
package jex.web.sys.execute.servlet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import jex.exception.JexRuntimeException;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.util.StringUtil;

public class ServletInfo {

	private static final int 	VALUE_MAPPING_TYPE_MATCH = 1;
	private static final int 	VALUE_MAPPING_TYPE_ALL = 2;
	private static final int 	VALUE_MAPPING_TYPE_MATCH_ALL = 3;

	private static JexLogger LOG = JexLogFactory.getLogger(ServletInfo.class);

	private ServletConfig  	_config = null;
	private Class<?>  		_servletClass = null;
	private HttpServlet		_instance = null;
	private WebExecuteForServlet _execute = null;
	private ServletInfo		_shared = null; // the servlet's first mapping, whose instance this one serves

	private String 			_strURLPattern = null;
	private int 			_nMappingType = 0;

	public ServletInfo(ServletConfig config, Class<?> servletClass) {
		_config = config;
		_servletClass = servletClass;
		_execute = new WebExecuteForServlet(this);
	}

	protected ServletInfo(ServletInfo info) {
		this(info._config, info._servletClass);
		_shared = info;
	}

	protected WebExecuteForServlet getExecute() {
		return _execute;
	}

	protected void setUrlPattern(String pattern) {
		if (StringUtil.isBlank(pattern)) { throw new JexRuntimeException("Empty <url-pattern> tag ", new String[] { getServletConfig().getServletName() }); }

		pattern = StringUtil.replace(pattern, "\n", "");
		pattern = StringUtil.replace(pattern, "\r", "");

		if (!validateURLPattern(pattern)) {
			throw new JexRuntimeException(
					new StringBuilder("Invalid <url-pattern> ")
						.append(pattern)
						.append(" in servlet mapping ")
						.append(getServletConfig().getServletName())
						.toString()
						, new String[] {});
		}

		if (pattern.startsWith("/")) {
			if (pattern.endsWith("*")) {
				_nMappingType = VALUE_MAPPING_TYPE_MATCH_ALL;
				_strURLPattern = pattern.substring(0, pattern.length()-1);
			} else {
				_nMappingType = VALUE_MAPPING_TYPE_MATCH;
				_strURLPattern  = pattern;
			}
		} else {
			_nMappingType = VALUE_MAPPING_TYPE_ALL;
			_strURLPattern  = pattern.substring(1);
		}
	}


	private boolean validateURLPattern(String pattern) {
		if (pattern.startsWith("*.")) {
			if (pattern.indexOf('/') < 0)return true;
			else return false;
		} else if (pattern.startsWith("/")) {
			if (pattern.indexOf("*.") < 0) {
				checkUnusualURLPattern(pattern);
				return true;
			}
		}

		return false;
	}

	/**
	 * Only logs and never rejects, e.g. for "/foo*", where the star does not follow a slash.
	 */
	private void checkUnusualURLPattern(String pattern) {
		if (LOG.isError()) {
			if (pattern.endsWith("*") && ((pattern.length() < 2) ||
				(pattern.charAt(pattern.length()-2) != '/')))
			{
				LOG.error(new Object[] { "Suspicious url pattern: \"", pattern, "\"  in context [" + getServletConfig().getServletName(),
						  "] - see section SRV.11.2 of the Servlet specification" });
			}
		}
	}


	/**
	 * Return <code>true</code> if the specified URI matches the pattern.
	 **/
	public boolean isMatch(String url) {
		if (_nMappingType == VALUE_MAPPING_TYPE_MATCH_ALL ||
			_nMappingType == VALUE_MAPPING_TYPE_MATCH)
		{
			return _nMappingType == VALUE_MAPPING_TYPE_MATCH ? url.equals(_strURLPattern) : url.startsWith(_strURLPattern);
		} else if (_nMappingType == VALUE_MAPPING_TYPE_ALL){
			if ("/".equals(_strURLPattern)) return true;
			if (url.endsWith(_strURLPattern)) return true;
		}

		return false;
	}

	public ServletConfig getServletConfig() {
		return _config;
	}

	/**
	 * Synchronized so that concurrent first calls create and init the servlet once. If
	 * construction or init throws, _instance stays null and the next call tries again.
	 */
	public synchronized HttpServlet getInstance() throws ServletException{
		if (_shared != null) return _shared.getInstance();

		if(_instance == null) {
			try {
				HttpServlet servlet = (HttpServlet)_servletClass.newInstance();
				servlet.init(getServletConfig());
				_instance = servlet;
			} catch (Throwable t) {
				ServletException se = new ServletException(t);
				throw se;
			}
		}

		return _instance;
	}

}
