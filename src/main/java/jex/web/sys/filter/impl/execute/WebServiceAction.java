/*
 * Filter step that prepares a web service's input, runs its action if it has one, and then always
 * continues the filter chain. It fills the input through the parent WebServiceValueSet when not
 * yet set, writes the start log and starts the interceptors. Action errors are recorded on the
 * request's WebCommonUtil rather than thrown, so later filters can show an error view. A finally
 * block runs the end interceptors and end log once the chain returns. The FilterServiceUtil is
 * created in init and must exist before doFilter runs.
 */
package jex.web.sys.filter.impl.execute;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jex.data.JexData;
import jex.sys.info.impl.ServiceInfo;
import jex.util.DomainUtil;
import jex.web.JexContextWeb;
import jex.web.JexSystemWeb;
import jex.web.util.WebCommonUtil;
import jex.web.util.WebUtil;

public class WebServiceAction extends WebServiceValueSet {
    
    // Members ---------------------------------------------------------------
    private FilterServiceUtil _serviceUtil = null;
    
    // Logic -----------------------------------------------------------------

    /**
     * 생성자.
     */
    public WebServiceAction() {
        super();
    }
    
    /**
     * FilterServiceUtil 을 리턴한다.
     * @return
     */
    protected FilterServiceUtil getServiceUtil() {
        return _serviceUtil;
    }
    
    /**
     * FilterConfig를 받아들인다.
     * @param filterConfig
     */
    public void init(FilterConfig filterConfig) throws ServletException {
        super.init(filterConfig);
        _serviceUtil = createServiceUtil();
    }
    
    /**
     * FilterServiceUtil 객체를 생성한다.
     * @return
     */
    protected FilterServiceUtil createServiceUtil() {
        // The filter config is turned into a map for Perform_WEB initiation; subclasses can
        // override this to supply another FilterServiceUtil.
        return new FilterServiceUtil(WebUtil.toMap(getConfig()));
    }

    public void doFilter(HttpServletRequest req, HttpServletResponse res, FilterChain chain) throws IOException, ServletException {
        JexData input = null;
        JexData result = null;
        WebCommonUtil util = null;
        JexContextWeb context = null;
        ServiceInfo service = null;
        
        try {
            util = WebCommonUtil.getInstace(req, res);
            
            if (util.getThrowable() == null) {    // Default Error 가 없는 경우에만 Action 을 수행한다.
                try {
                    input = util.getInputDomain();
                    context = JexContextWeb.getContext();//Get Root Context
                    service = context.getServiceInfo();//ServiceInfo get
                    // Input that has already been filled is not set again.
                    if (!isSetValues(input)) {
                        super.setJexData(service, input, req, res);//input 객체 셋팅
                    }
                    
                    // makeServiceStartLog
                    getServiceUtil().makeServiceStartLog(context, service, input);
                    
                    // executeStartIntercepter
                    getServiceUtil().executeStartIntercepter(context, service, input, req, res);
                    
                    // Without an action file no action runs and result stays null.
                    if (JexSystemWeb.getActionFile(service) != null) {
                        result = getServiceUtil().performAction(service, input, req, res);
                    }
                    
                } catch (Throwable t) {
                    // A failure before any result exists makes the reverse data of the input the
                    // result and stores it on util, so the error data is attached to it.
                    if (result == null && input != null) {
                        result = input.createReverseData();
                        util.setResult(result);
                    }
                    // The Throwable is kept on util and not thrown, so the chain below still runs
                    // and can react to it.
                    util.setThrowable(t);
                    DomainUtil.setErrorData(result, "", "", t);
                }
            }
            // The chain continues whether the action succeeded, failed or was skipped.
            if (chain != null) chain.doFilter(req, res);
        } finally {
            // The end steps run only when a service was resolved. When the result carries an error
            // trace, that trace object replaces the result, so executeEndIntercepter can take its
            // Throwable branch.
            if (service != null){
                Object objResult = result;
                if (DomainUtil.getErrorTrace(result) != null) {
                    objResult = DomainUtil.getErrorTraceObject(result);
                }
                getServiceUtil().executeEndIntercepter(context, service, input, objResult, req, res);
                getServiceUtil().makeServiceEndLog(context, service, input, objResult);
                // The context's transaction depth is decreased last, after the end interceptors
                // and the end log.
                context.decrementTrscDepNo();
            }
        }
    }
}
