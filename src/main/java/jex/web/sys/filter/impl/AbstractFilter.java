/*
 * Base servlet filter that picks a formatter class once in init, from the "formatter" init
 * parameter or DefaultWebDataFormatter when it is absent. createFormatter then builds at most one
 * formatter per request and stores it as a request attribute keyed by the IWebDataFormatter class
 * name. The Servlet doFilter casts to HTTP types and hands off to the abstract HTTP overload. init
 * must run first; with a null config the class stays null and createFormatter returns null.
 */
package jex.web.sys.filter.impl;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jex.exception.JexRuntimeException;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.sys.JexSystemClassManager;
import jex.web.data.formatter.IWebDataFormatter;
import jex.web.sys.formatter.DefaultWebDataFormatter;

public abstract class AbstractFilter implements Filter {

	public static final String KEY_JSON_FORMAT = "formatter";

	protected JexLogger LOG = JexLogFactory.getLogger(AbstractFilter.class);

	private FilterConfig _config = null;

	private Class<?> _formatClass = null;

	public static final String KEY_ENCRYPT = "encrypt";

	public void init(FilterConfig config) throws ServletException {
		_config = config;
		if (_config != null) {
			if (_config.getInitParameter(KEY_JSON_FORMAT) != null) {
				try {
					_formatClass = JexSystemClassManager.getClass(_config.getInitParameter(KEY_JSON_FORMAT));
					// Building one instance here makes a bad class name or constructor fail at
					// startup rather than on the first request.
					_formatClass.newInstance();//check format
					if (LOG.isInfo())
						LOG.info(new StringBuilder().append("JSON Formatter").append(" :: ").append(_formatClass.getName()).toString());
				} catch (Throwable b) {
					if (LOG.isError())
						LOG.error(b);
					// Rethrowing unchecked aborts filter initialisation.
					throw new JexRuntimeException(b);
				}
			} else {
				_formatClass = DefaultWebDataFormatter.class;
			}
		}
	}

	public IWebDataFormatter createFormatter(HttpServletRequest request, HttpServletResponse response) {
		if (_formatClass == null)
			return null;

		// Later filters on the same request reuse the stored formatter, so initiation runs once
		// per request.
		if (request.getAttribute(IWebDataFormatter.class.getName()) != null) {
			return (IWebDataFormatter) request.getAttribute(IWebDataFormatter.class.getName());
		} else {
			try {
				IWebDataFormatter formatter = (IWebDataFormatter) _formatClass.newInstance();
				formatter.initiation(request, response);
				request.setAttribute(IWebDataFormatter.class.getName(), formatter);
				return formatter;
			} catch (Throwable e) {
				if (LOG.isError())
					LOG.error(e);
				// Failures give null, so callers must check the result.
				return null;
			}
		}
	}

	public FilterConfig getConfig() {
		return _config;
	}

	public ServletContext getServletContext() {
		// Needs init to have stored a non-null config.
		return getConfig().getServletContext();
	}

	public void destroy() {
	}

	public final void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		// Non-HTTP requests or responses make this cast throw ClassCastException.
		doFilter((HttpServletRequest) request, (HttpServletResponse) response, chain);
	}

	public abstract void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException;
}
