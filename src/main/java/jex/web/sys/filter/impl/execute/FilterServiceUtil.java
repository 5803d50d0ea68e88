/*
 * Wraps one Perform_WEB, created and initialised from a config map in the constructor, and offers
 * the steps a servlet filter runs around a web service: start and end logs, start and end
 * interceptors, the action call, the view forward and the error page forward. performAction stores
 * its result on the request's WebCommonUtil. processView later reads that result to choose the
 * next page: a JexDataURLForward gives a URL directly, otherwise a result type or the service
 * itself gives a view file. Action failures become an error result instead of an exception.
 * processThrowableView forwards to a configured error page, or rethrows as ServletException when
 * none is configured.
 */
package jex.web.sys.filter.impl.execute;

import java.io.IOException;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import jex.JexContext;
import jex.data.JexData;
import jex.enums.JexServiceType;
import jex.exception.JexRuntimeException;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.sys.ErrorManager;
import jex.sys.JexSystem;
import jex.sys.excepiton.ExceptionManager;
import jex.sys.info.impl.ServiceInfo;
import jex.sys.perform.impl.Perform_WEB;
import jex.util.DomainUtil;
import jex.util.StringUtil;
import jex.web.JexSystemWeb;
import jex.web.WebErrorpageManager;
import jex.web.data.JexDataURLForward;
import jex.web.ext.WebRequest;
import jex.web.ext.WebResponse;
import jex.web.sys.WebServiceInfo;
import jex.web.util.WebCommonUtil;

public class FilterServiceUtil {
    
    // Constants -------------------------------------------------------------

    private static JexLogger  LOG                   = JexLogFactory.getLogger(FilterServiceUtil.class);
    public static final String KEY_INIT_PAGE         = "__INIT_PAGE__";
    /**
     * Request attribute that may hold another ServletRequest; getRootRequest follows it to find
     * the request whose dispatcher is used for view forwards.
     */
    public static final String KEY_REQUEST           = "__ORG_REQUEST__";
    public static final String KEY_RESPONSE          = "__ORG_RESPONSE__";
    public static final String KEY_RESPONSE_IMPL     = "bridge";
    /**
     * This name and KEY_ERROR_MSG and KEY_IS_ERROR are request attribute names that
     * processThrowableView fills before forwarding, so the error page can read the code, message
     * and error flag.
     */
    public static final String KEY_ERROR_CODE        = "CODE";
    public static final String KEY_ERROR_MSG         = "MESSAGE";
    public static final String KEY_ERROR_PAGE        = "ERROR_PAGE";
    public static final String KEY_IS_ERROR          = "ERROR";

    // Members ---------------------------------------------------------------
    private Perform_WEB       _perfrom            = null;
    
    // Logic -----------------------------------------------------------------

    /**
     * 생성자.
     * @param config
     */
    public FilterServiceUtil(Map<String, String> config) {
        try {
            _perfrom = new Perform_WEB(false, false);
            _perfrom.initiation(config);
        } catch (Throwable t) {
            // Any failure while constructing or initiating, checked or unchecked, is rethrown as
            // JexRuntimeException, so a filter that builds this object in init fails there.
            throw new JexRuntimeException(t);
        }
    }
    
    /**
     * Service 시작 로그.
     * @param context
     * @param service
     * @param input
     */
    public void makeServiceStartLog(JexContext context, ServiceInfo service, JexData input) {
        getPerform().makeServiceStartLog(service, input, context);
    }

    /**
     * Service 종료 로그.
     * @param context
     * @param service
     * @param input
     * @param result
     */
    public void makeServiceEndLog(JexContext context, ServiceInfo service, JexData input, Object result) {
        getPerform().makeServiceEndLog(service, input, result, context);
    }

    /**
     * Service Start Interceptor 실행.
     * @param context
     * @param service
     * @param input
     * @param request
     * @param response
     */
    public void executeStartIntercepter(JexContext context, ServiceInfo service, JexData input,
                                        HttpServletRequest request, HttpServletResponse response) {
        // Without an interceptor chain the whole call does nothing, including the
        // setSVCIntercepterStart step on the perform object.
        if (context.getInterceptorChain() != null) {
            getPerform().setSVCIntercepterStart(input);
            // The servlet request and response reach the interceptors as an extra Object array, in
            // that order.
            context.getInterceptorChain().startService(service, input, new Object[] { request, response });
        }
    }

    /**
     * Service End Interceptor 실행.
     * @param context
     * @param service
     * @param input
     * @param result
     * @param request
     * @param response
     */
    public void executeEndIntercepter(JexContext context, ServiceInfo service, JexData input, Object result,
                                          HttpServletRequest request, HttpServletResponse response) {
        if (context.getInterceptorChain() != null) {
            // The result's type picks the endService overload: JexData for normal completion,
            // Throwable for failure; any other value, including null, reaches no interceptor.
            if (result instanceof JexData) context.getInterceptorChain().endService(service, input, (JexData) result, new Object[] { request, response });
            else if (result instanceof Throwable) context.getInterceptorChain().endService(service, input, (Throwable) result, new Object[] { request, response });
        }
    }

    /**
     * ACTION 여부.
     * @param info
     * @return
     */
    protected boolean hasActionPage(ServiceInfo info) {
        // A service counts as having an action only when JexSystemWeb resolves an action file for
        // it.
        if (JexSystemWeb.getActionFile(info) != null) return true;
        return false;
    }

    protected Perform_WEB getPerform() {
        return _perfrom;
    }

    /**
     * Action 수행
     * @param service
     * @param data
     * @param request
     * @param response
     */
    public JexData performAction(ServiceInfo service, JexData data, HttpServletRequest request, HttpServletResponse response) {
        JexContext context = null;
        JexData input = data;
        JexData result = null;
        WebCommonUtil util = null;
        try {
            util = WebCommonUtil.getInstace(request, response);
            // On a WebRequest the input and service are attached to the request, so later steps
            // can reach them; processThrowableView reads this JexData back.
            if (request instanceof WebRequest) {
                ((WebRequest) request).setJexData(input);
                ((WebRequest) request).setServiceInfo2(service);
            }

            context = JexContext.getContext();

            // The debug line is written only when the service actually has an action file.
            if (LOG.isDebug() && hasActionPage(service)) {
                LOG.debug("Action 호출 :: ", service.getId());
            }

            if (response instanceof WebResponse) {
                WebResponse res = (WebResponse) response;
                res.setActionMode();
            }
            result = performActionImpl(service, data);
            // An existing result on util, for example one set while the action ran, is not
            // overwritten; only a missing one is filled.
            if (result != null && util.getResultData() == null) util.setResult(result);

            if (LOG.isDebug()) {
                LOG.debug("Action 호출 완료 :: ", service.getId(),":: State :: ",(response instanceof WebResponse)?((WebResponse)response).getStatus():0);
            }
        } catch (Throwable t) {
            if(LOG.isError()) LOG.error("PTTask execute ::", t);
            // On any failure the error manager builds an error result from the input, and the
            // failure is not propagated to the caller.
            result = JexSystem.getClassManager().getErrorManager().makeErrorResult(input, t);
            // endService
            if (context != null && context.getInterceptorChain() != null) {
                // The end interceptor is told about the failure here, with the Throwable. If the
                // failure came before JexContext.getContext(), context is null and no interceptor
                // is called.
                context.getInterceptorChain().endService(service, input, t, new Object[] { request, response });
            }
            DomainUtil.setErrorData(result, "", "", t);
            // Returning from the catch still runs the finally, which stores this error result on
            // util if util holds no result yet.
            return result;
        } finally {
            // Runs on both paths, so util ends up with a result whenever one was produced and none
            // was set before.
            if (util.getResultData() == null && result != null) {
                util.setResult(result);
            }
        }
        return result;
    }

    /**
     * Action 수행
     * @param service
     * @param data
     * @return
     */
    protected JexData performActionImpl(ServiceInfo service, JexData data) {
        // Subclasses can override this to run the service some other way; the default delegates to
        // the perform object.
        return getPerform().performService(service, data);
    }
    
    /**
     * Forward 에서 사용될 request 객체를 리턴한다.
     * @param request
     * @return
     */
    private ServletRequest getRootRequest(ServletRequest request) {
        // Unwraps servlet wrappers first, then follows the KEY_REQUEST attribute chain until a
        // request has no such attribute or points to itself. Example: a wrapper around A, where
        // A's attribute holds B and B's holds B, returns B.
        if (request instanceof HttpServletRequestWrapper) {
            return getRootRequest(((HttpServletRequestWrapper)request).getRequest());
        } else if (request.getAttribute(KEY_REQUEST) instanceof ServletRequest) {
            ServletRequest req = (ServletRequest)request.getAttribute(KEY_REQUEST);
            if (req == request) return request;
            else return getRootRequest(req);
        } else return request;
    }

    /**
     * VIEW 호출.
     * @param service
     * @param util
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
    public void processView(ServiceInfo service, WebCommonUtil util, HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        String strNextPage = null;
        //결과가 URL_모드 인 경우에는 화면
        if (util.getResultData() instanceof JexDataURLForward) {
            strNextPage = ((JexDataURLForward) util.getResultData()).getUrl();
        } else {
            // A non-default result type names another WSVC service whose view replaces the current
            // one. An unknown type fails with JEXS3000001, carrying the service id and the result
            // type.
            if (!util.isDefaultResult()) {
                ServiceInfo service2 = (ServiceInfo) JexSystem.getServiceInfo(JexServiceType.WSVC, util.getResultType());
                if (service2 == null) {
                    if (LOG.isDebug()) LOG.debug("View 정보가 없습니다. ", service.getId(), ":", util.getResultType());
                    throw ExceptionManager.toJexRuntimeException("JEXS3000001", new String[] { service.getId(), util.getResultType() });
                }
                service = service2;
                // The replacement service is also put on the WebRequest, so the view sees the
                // service that chose it.
                if (request instanceof WebRequest) ((WebRequest) request).setServiceInfo2(service);
            }
            strNextPage = JexSystemWeb.getViewFile(service);
            // The view file is required; a service without one fails with the same JEXS3000001
            // error.
            if (strNextPage == null) {
                if (LOG.isDebug()) LOG.debug("View 정보가 없습니다. ", service.getId(), ":", util.getResultType());
                throw ExceptionManager.toJexRuntimeException("JEXS3000001", new String[] { service.getId(), util.getResultType() });
            }
        }
        if (LOG.isDebug()) LOG.debug("View 호출 :: ", strNextPage);
        util.setPathURL(strNextPage);
        
        // The marker attribute is set only when absent, so a value placed earlier in the request
        // is kept.
        if (request.getAttribute("__KEY_EXECUTE_TAG__") == null)
        	request.setAttribute("__KEY_EXECUTE_TAG__", "__KEY_EXECUTE_TAG__");
        
        try {
            // Any failure during the forward, IOException included, is logged and rethrown wrapped
            // in ServletException.
            processView(service, util, strNextPage, request, response);
        } catch (Throwable t) {
            if (LOG.isError()) LOG.error(t);
            
            throw new ServletException(t);
        }
        if (LOG.isDebug()) LOG.debug("View 호출 완료 :: ", strNextPage,":: State :: ",(response instanceof WebResponse)?((WebResponse)response).getStatus():0);
    }
    
    /**
     * View Page 처리.
     * @param service
     * @param util
     * @param nextPage
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
    protected void processView(ServiceInfo service, WebCommonUtil util, String nextPage,
                               HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The dispatcher comes from the root request, but the current request and response are
        // forwarded, so any wrappers stay in effect for the view.
        getRootRequest(request).getRequestDispatcher(nextPage).forward(request, response);
    }
    
    /**
     * 에러 처리.(View)
     * @param info
     * @param util
     * @param request
     * @param response
     * @param t
     */
    public void processThrowableView(ServiceInfo info, WebCommonUtil util, HttpServletRequest request, HttpServletResponse response, Throwable t) throws ServletException, IOException {
        // The error flag, code and message go on the request before any page lookup; a null code
        // or message passes through StringUtil.null2void.
        request.setAttribute(KEY_IS_ERROR, true);
        request.setAttribute(KEY_ERROR_CODE, StringUtil.null2void(ErrorManager.getJexErrorCode(t)));
        request.setAttribute(KEY_ERROR_MSG, StringUtil.null2void(ErrorManager.getJexErrorMessage(t)));
        // The util argument is replaced by one built with the WebRequest's JexData, or with null
        // for other request types, and the Throwable is recorded on it.
        if (request instanceof WebRequest) {
            util = WebCommonUtil.getInstace(request, response, ((WebRequest) request).getJexData());
        } else {
            util = WebCommonUtil.getInstace(request, response, null);
        }
        if (util != null) util.setThrowable(t);
        String strErrorPage = WebErrorpageManager.getErrorPage(t);
        if (LOG.isDebug()) LOG.debug("ERROR : ",t.toString(),"::PAGE::",strErrorPage);
        if (strErrorPage != null) {
            // A value of the form WSVC:id names a service. The five-character prefix is cut off,
            // so WSVC:err.main gives the id err.main, and that service's view is forwarded.
            if (strErrorPage.startsWith("WSVC:")) {
                ServiceInfo svcInfo = JexSystemWeb.getServiceInfo(strErrorPage.substring(5));
                if (request instanceof WebRequest) {
                    ((WebRequest) request).setServiceInfo2(svcInfo);
                }
                processThrowableView(svcInfo, util, request, response);
            } else {
                processThrowableView(strErrorPage, util, request, response);
            }
        } else {
            // With no error page configured, a ServletException is rethrown as is and any other
            // Throwable is wrapped.
            if (t instanceof ServletException) {
                throw (ServletException)t;
            } else {
                throw new ServletException(t);
            }
        }
    }

    /**
     * 에러 VIEW 호출.
     * @param servcieInfo
     * @param util
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
    protected void processThrowableView(ServiceInfo servcieInfo, WebCommonUtil util, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The service must be a WebServiceInfo, because the cast fails otherwise; its view string
        // is used as the error page path.
        processThrowableView(((WebServiceInfo) servcieInfo).getView(), util, request, response);
    }
    /**
     * 에러 Page 처리.
     * @param errrorPage
     * @param util
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
    protected void processThrowableView(String errrorPage, WebCommonUtil util, HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        RequestDispatcher rd = request.getRequestDispatcher(errrorPage);
        try {
            // Forward is tried first. If it throws, for example because the response is already
            // committed, the same page is included into the response instead.
            rd.forward(request, response);
            
        } catch (Throwable tt) {
            rd.include(request, response);
        }
    }

    /**
     * Holds nothing to release; it is kept as a lifecycle hook.
     */
    public void destroy() {

    }
}
