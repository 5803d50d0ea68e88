/*
 * Renders service results and error pages by dispatching to a servlet path. initiation stores the
 * configuration map, which subclasses read through getConfig. processView forwards to the next
 * page using a dispatcher taken from the innermost original request. The error variants work out a
 * page and forward to it, falling back to an include.
 */
package jex.web.ext;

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
import jex.web.sys.WebServiceInfo;
import jex.web.util.WebCommonUtil;

public class DefaultWebViewResolver
        implements IWebViewResolver {
    private Map<String, String> _config = null;

    @Override
    public void initiation(Map<String, String> config) {
        _config = config;
    }

    protected Map<String, String> getConfig() {
        return _config;
    }

    @Override
    public void processView(ServiceInfo service, JexData input, JexData result, String nextPage, WebRequest request, WebResponse response) throws Throwable {
        // The dispatcher comes from the root request, so the path is resolved against the
        // container's own request. The wrapped request and response are still what get forwarded,
        // so the wrappers' behaviour stays in effect for the view.
        getRootRequest(request)
                .getRequestDispatcher(nextPage).forward(request, response);
    }

    // Unwraps request wrappers and "__ORG_REQUEST__" links down to the original request
    private ServletRequest getRootRequest(ServletRequest request) {
        if ((request instanceof HttpServletRequestWrapper)) {
            return getRootRequest(((HttpServletRequestWrapper) request).getRequest());
        }
        if ((request.getAttribute("__ORG_REQUEST__") instanceof ServletRequest)) {
            ServletRequest req = (ServletRequest) request.getAttribute("__ORG_REQUEST__");
            // A request that names itself under this attribute ends the unwrapping here; without
            // this check the recursion would never terminate.
            if (req == request) {
                return request;
            }
            return getRootRequest(req);
        }
        return request;
    }

    @Override
    public void processError(String errrorPage, WebCommonUtil util, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        RequestDispatcher rd = request.getRequestDispatcher(errrorPage);
        try {
            // Servlet forward throws IllegalStateException once the response is committed; include
            // can still append the error page to output already sent.
            rd.forward(request, response);
        } catch (Throwable tt) {
            rd.include(request, response);
        }
    }

    @Override
    public void processError(ServiceInfo errorService, WebCommonUtil util, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Only WebServiceInfo instances are accepted; any other ServiceInfo fails here with
        // ClassCastException.
        String strErrorPage = ((WebServiceInfo) errorService).getView();
        processError(strErrorPage, util, request, response);
    }

    @Override
    public void destroy() {
    }
}
