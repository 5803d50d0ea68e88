/*
 * Routes each incoming request through one setup pass and then dispatches it. On that first pass
 * it may redirect every request when a system property says so, sets the charset and runs the
 * configured request validators in order. It then hands the request to a WebExecute chosen by
 * WebExecuteManager, or else to the rest of the chain. Request attributes mark later passes of the
 * same request: the second pass only gets an include marker, and later passes run a WebRequest in
 * view mode. init must run before doFilter, since it builds the validators and the execute
 * manager.
 */
package jex.web.sys.filter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jex.IContextListener;
import jex.JexConst;
import jex.JexContextManager;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.sys.JexSystem;
import jex.sys.JexSystemClassManager;
import jex.sys.JexSystemConfig;
import jex.util.JexUtil;
import jex.util.StringUtil;
import jex.web.ext.WebRequest;
import jex.web.sys.exe.IWebExecute;
import jex.web.sys.exe.IWebRequestValidator;
import jex.web.sys.exe.execute.WebExecuteManager;
import jex.web.sys.exe.ext.WebServiceUtil;
import jex.web.util.WebUtil;

public class SystemFilter implements Filter {

	public static final String KEY_ERROR_CODE = "CODE";

	public static final String KEY_ERROR_MSG = "MESSAGE";

	public static final String KEY_ERROR_PAGE = "MESSAGE";

	public static final String KEY_IS_ERROR = "ERROR";

	public static final String KEY_REQUEST_VALIDATOR = "requestValidator";

	public static final String KEY_CONXTEXT_ROOT = "CONTEXT_ROOT";

	public static final String KEY_CHAR_SET = "CHAR_SET";

	public static final String KEY_REDIRECT_TAG = "JEX.web.redirect";

	public static final String KEY_REDIRECT_URL = "JEX.web.redirect.url";

	public static final String KEY_INCLUDE_TAG = "__KEY_INCLUDE_TAG__";

	public static final String KEY_EXECUTE_TAG = "__KEY_EXECUTE_TAG__";

	private static JexLogger LOG = JexLogFactory.getLogger(SystemFilter.class);

	private FilterConfig _config = null;

	private String _strContextRoot = null;

	private String _strCharSet = null;

	private WebServiceUtil _webUtil = null;

	private IWebRequestValidator[] _validator = null;

	private WebExecuteManager _executeManager = null;

	/**
	 * Registers a context listener so that context shutdown also calls destroy, after which the
	 * listener unregisters itself.
	 */
	public SystemFilter() {
		JexContextManager.addContextListener(new IContextListener() {
			public void contextInitialized() {
			}

			public void contextDestroyed() {
				SystemFilter.this.destroy();
				JexContextManager.removeContextListener(this);
			}
		});
	}

	/**
	 * destroy can run twice, once from the container and once from the listener; nulling the
	 * manager keeps a second call from destroying it again.
	 */
	public void destroy() {
		if (_executeManager != null) {
			try {
				// Failures are swallowed so that the WebServiceUtil below is still destroyed.
				_executeManager.destroy();
			} catch (Throwable e) {
			}
			_executeManager = null;
		}

		if (_webUtil != null)
			_webUtil.destroy();
	}

	protected void setCharacterEncoding(ServletRequest req, ServletResponse res) throws UnsupportedEncodingException {
		// a charset given in the request's content type overrides the configured one
		String strCharSet = _strCharSet;
		String strContextType = req.getContentType();
		if (!StringUtil.isBlank(strContextType)) {
			// For example, "text/html; charset=UTF-8; x=y" finds '=' after "charset" and ';' after
			// it, giving "UTF-8"; with no following ';' the rest of the string is taken.
			int nIndex = strContextType.indexOf("charset");
			if (nIndex != -1) {
				nIndex = strContextType.indexOf('=', nIndex);
				if (nIndex != -1) {
					int nEnd = strContextType.indexOf(';', nIndex);
					if (nEnd == -1) {
						strCharSet = strContextType.substring(nIndex + 1).trim();
					} else {
						strCharSet = strContextType.substring(nIndex + 1, nEnd).trim();
					}
				}
			}
		}

		// If no charset is known, the container's encodings are left as they are.
		if (strCharSet != null) {
			req.setCharacterEncoding(strCharSet);
			res.setCharacterEncoding(strCharSet);
		}
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;

		if (LOG.isDebug()) {
			LOG.debug("doFilter::", req.getRemoteAddr());
			LOG.debug("Call Filter :: ", request.getRequestURI());
			LOG.debug(KEY_REDIRECT_TAG, " ", JexUtil.toBoolean(JexSystem.getProperty(KEY_REDIRECT_TAG), false));
			LOG.debug(KEY_REDIRECT_URL, " ", JexSystem.getProperty(KEY_REDIRECT_URL));
		}
		// The redirect is checked before any marker is set, so every pass of every request gets a
		// 302 to the configured URL.
		if (JexUtil.toBoolean(JexSystem.getProperty(KEY_REDIRECT_TAG), false)) {
			response.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
			response.setHeader("Location", JexSystem.getProperty(KEY_REDIRECT_URL));
			response.setHeader("Connection", "close");
			return;
		}

		// A missing marker means this filter sees the request for the first time.
		if (request.getAttribute(KEY_EXECUTE_TAG) == null) {
			setCharacterEncoding(req, res);

			if (LOG.isDebug())
				LOG.debug(new StringBuilder().append("ExecuteFilter").append(" :: ").append(request.getRequestURI()).toString());

			// The marker is set before the validators and executor run, so any dispatch they start
			// falls into the later branches.
			request.setAttribute(KEY_EXECUTE_TAG, KEY_EXECUTE_TAG);

			if (getWebRequestValidator() != null) {
				try {
					for (IWebRequestValidator val : getWebRequestValidator()) {
						// Each validator may return a replacement request, which is passed to the
						// next one in configured order.
						request = val.validation(request);
					}
				} catch (Throwable t) {
					// Any Throwable from a validator ends processing here, and WebServiceUtil
					// writes the error response.
					getWebServiceUtil().processThrowable(request, response, t);
					return;
				}
			}

			// A null result means no executor matches, so the request continues down the chain.
			IWebExecute execute = getWebExecuteManager().getWebExecute(request);
			if (LOG.isDebug())
				LOG.debug("WebExecute :: ", execute, " ", execute != null ? execute.getClass() : "null");

			if (execute != null) {
				execute.execute(getConfig().getServletContext(), request, response);
			} else {
				chain.doFilter(request, response);
			}
		} else if (req.getAttribute(KEY_INCLUDE_TAG) != null) {
			// included requests run in view mode, restoring action mode afterwards
			boolean bActionMode = false;
			// Action mode is restored in finally, even if the chain throws, but only when it was
			// on before.
			if (request instanceof WebRequest) {
				bActionMode = ((WebRequest) request).isActionMode();
				try {
					((WebRequest) request).setViewMode();
					chain.doFilter(request, response);
				} finally {
					if (bActionMode)
						((WebRequest) request).setActionMode();
				}
			} else {
				chain.doFilter(request, response);
			}
		} else {
			// The second pass marks the request so that any further pass runs in view mode.
			request.setAttribute(KEY_INCLUDE_TAG, KEY_INCLUDE_TAG);
			chain.doFilter(request, response);
		}
	}

	public String getContextRoot() {
		return _strContextRoot;
	}

	public void init(FilterConfig config) throws ServletException {
		try {
			_config = config;

			// The context root comes from the filter init parameter, then from JEX_CONTEXT_HOME,
			// then from the web application's real path.
			if (!StringUtil.isBlank(config.getInitParameter(KEY_CONXTEXT_ROOT))) {
				_strContextRoot = config.getInitParameter(KEY_CONXTEXT_ROOT);
			} else if (!StringUtil.isBlank(JexConst.getProperty("JEX_CONTEXT_HOME"))) {
				_strContextRoot = JexConst.getProperty("JEX_CONTEXT_HOME");
			} else {
				_strContextRoot = _config.getServletContext().getRealPath("");
			}

			String strCharSet = JexSystem.getCharSet();
			// A CHAR_SET init parameter overrides the system default charset.
			if (!StringUtil.isBlank(config.getInitParameter(KEY_CHAR_SET))) {
				strCharSet = config.getInitParameter(KEY_CHAR_SET);
			}
			_strCharSet = strCharSet;

			// init WebExecuteManager
			_executeManager = WebExecuteManager.createWebExecuteManager(getContextRoot(), config.getServletContext());

			//----- Validator
			Map<String, String> map = WebUtil.toMap(config);
			String strTmp = config.getInitParameter(KEY_REQUEST_VALIDATOR);
			// When the filter gives no validator list, both the class names and their settings
			// come from the web/requestValidator system config rather than from the filter
			// parameters.
			if (StringUtil.isBlank(strTmp)) {//<web><requestValidator></requestValidator></web>
				strTmp = jex.sys.JexSystemConfig.get("web", KEY_REQUEST_VALIDATOR);
				map = JexSystemConfig.getAttributes("web/requestValidator");
			}
			if (!StringUtil.isBlank(strTmp)) {
				IWebRequestValidator val = null;
				List<IWebRequestValidator> listTmp = new LinkedList<IWebRequestValidator>();
				// Class names are separated by whitespace, so "a.V1 b.V2" creates two instances,
				// each initialised with the same map and kept in that order.
				StringTokenizer st = new StringTokenizer(strTmp);
				while (st.hasMoreTokens()) {
					val = (IWebRequestValidator) JexSystemClassManager.getClass(st.nextToken()).newInstance();
					val.init(map);
					listTmp.add(val);
				}

				_validator = new IWebRequestValidator[listTmp.size()];
				listTmp.toArray(_validator);
			}
			if (LOG.isInfo()) {
				String strVal = null;

				if (_validator != null) {
					for (IWebRequestValidator val : _validator) {
						if (strVal == null)
							strVal = val.toString();
						else
							strVal += ("," + val);
					}
				}

				LOG.info("InitFilter :: Context [", _strContextRoot, "], charSet[", _strCharSet, "], RequestValidator[", strVal, "] :: ",
						_config);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (LOG.isError())
				LOG.error(e);
			// Any setup failure is rethrown as a ServletException, so the container sees that init
			// failed.
			throw new ServletException(e);
		}
	}

	private FilterConfig getConfig() {
		return _config;
	}

	protected IWebRequestValidator[] getWebRequestValidator() {
		return _validator;
	}

	public WebExecuteManager getWebExecuteManager() {
		return _executeManager;
	}

	/**
	 * Synchronized lazy creation makes concurrent error paths share a single instance.
	 */
	protected synchronized WebServiceUtil getWebServiceUtil() {
		if (_webUtil == null) {
			_webUtil = new WebServiceUtil(WebUtil.toMap(getConfig()));
		}
		return _webUtil;
	}
}
