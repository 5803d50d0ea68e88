/*
 * Renders service results and error pages by handing the request to a servlet dispatcher.
 * initiation keeps the configuration map for subclasses to read through getConfig. processView
 * dispatches from the innermost request, and both processError forms end in the same
 * forward-or-include step; destroy does nothing.
 */
package jex.web.sys.exe.ext;

import java.io.IOException;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import jex.data.JexData;
import jex.sys.info.impl.ServiceInfo;
import jex.web.ext.WebRequest;
import jex.web.ext.WebResponse;
import jex.web.sys.WebServiceInfo;
import jex.web.util.WebCommonUtil;

public class DefaultWebViewResolver implements IWebViewResolver {
	private Map<String, String> _config = null;

	public void initiation(Map<String, String> config) {
		_config = config;
	}

	protected Map<String, String> getConfig() {
		return _config;
	}

	/**
	 * The dispatcher comes from the root request, but the given wrapped request and response are
	 * passed to it, so the page sees the wrappers.
	 */
	public void processView(ServiceInfo service, JexData input, JexData result, String nextPage, WebRequest request, WebResponse response) throws Throwable {
		// 화면호출
		getRootRequest(request).getRequestDispatcher(nextPage).forward(request, response);
	}

	/**
	 * Strips wrapper layers first, then follows the request stored under
	 * WebServiceUtil.KEY_REQUEST; the walk ends at a request with no such attribute or one whose
	 * attribute points back at itself.
	 */
	private ServletRequest getRootRequest(ServletRequest request) {
		if (request instanceof HttpServletRequestWrapper) {
			return getRootRequest(((HttpServletRequestWrapper) request).getRequest());
		}

		if (request.getAttribute(WebServiceUtil.KEY_REQUEST) instanceof ServletRequest) {
			ServletRequest req = (ServletRequest) request.getAttribute(WebServiceUtil.KEY_REQUEST);

			if (req == request) {
				return request;
			}

			return getRootRequest(req);
		}

		return request;
	}

	public void processError(final String errrorPage, WebCommonUtil util, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// --- Error 페이지 처리 ----------------------------------
		RequestDispatcher rd = request.getRequestDispatcher(errrorPage);

		// If forwarding throws, for instance because output was already committed, the page is
		// included into the current response instead.
		try {
			rd.forward(request, response);
		}
		catch (final Throwable tt) {
			rd.include(request, response);
		}
	}
	
	public void processError(final ServiceInfo errorService, WebCommonUtil util, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Only a WebServiceInfo carries the view path, so any other ServiceInfo fails this cast.
		String strErrorPage = ((WebServiceInfo)errorService).getView();
		processError(strErrorPage, util, request, response);
	}
	
	public void destroy() {

	}
}
