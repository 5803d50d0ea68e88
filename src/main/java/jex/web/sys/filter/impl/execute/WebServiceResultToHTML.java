/*
 * Servlet filter that renders a service call's result page, or an error page when the request
 * carries a throwable or the result data carries an error trace. init builds a FilterServiceUtil
 * from the filter config and reads an optional errorStatus. doFilter sets default charsets,
 * switches request and response to view mode, renders one view, then continues the chain.
 */
package jex.web.sys.filter.impl.execute;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jex.data.JexData;
import jex.sys.JexSystem;
import jex.sys.info.impl.ServiceInfo;
import jex.util.DomainUtil;
import jex.util.StringUtil;
import jex.web.JexContextWeb;
import jex.web.ext.WebRequest;
import jex.web.ext.WebResponse;
import jex.web.sys.filter.IExceptionObserver;
import jex.web.sys.filter.impl.AbstractFilter;
import jex.web.util.WebCommonUtil;
import jex.web.util.WebUtil;

/**
 * 서비스 결과 화면을 처리한다.
 * 예외가 있는 경우 예외 화면을 처리한다.
 */
public class WebServiceResultToHTML	extends AbstractFilter	implements IExceptionObserver {

	/** 예외 발생시 설정할 응답 상태 (-1이면 설정하지 않음) */
	private int	_nErrorStatus	= -1;
	
	/** 화면 처리 유틸 */
	protected FilterServiceUtil _serviceUtil	= null;
	
	/**
	 * @return ServiceUtil
	 */
	protected FilterServiceUtil getServiceUtil() {
		return _serviceUtil;
	}
	
	/**
	 * @see jex.web.sys.filter.impl.AbstractFilter#init(javax.servlet.FilterConfig)
	 */
	public void init(FilterConfig config) throws ServletException {
		super.init(config);
		
		_serviceUtil	= createServiceUtil();
		
		// -1 is passed as the default and means the response status is left as it is.
		_nErrorStatus = StringUtil.toInt(config.getInitParameter("errorStatus"), -1);
	}
	
	protected int	getErrorState() {
		return _nErrorStatus;
	}
	
	/**
	 * @see jex.web.sys.filter.IFilter#destroy()
	 */
	public void destroy() {
		if (_serviceUtil != null) {
			// The field is cleared before destroy runs, so getServiceUtil no longer returns the
			// destroyed instance.
			FilterServiceUtil tmp = _serviceUtil;
			_serviceUtil = null;
			tmp.destroy();
		}
	}

	/**
	 * @return 생성된 FilterServiceUtil
	 */
	protected FilterServiceUtil	createServiceUtil() {
		// Subclasses can override this to supply a different util, which is built from the
		// filter's init parameters as a map.
		return new FilterServiceUtil(WebUtil.toMap(getConfig()));
	}
	
	/**
	 * 결과 화면 처리
	 * @see jex.web.sys.filter.impl.AbstractFilter#doFilter(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, javax.servlet.FilterChain)
	 */
	public void doFilter(HttpServletRequest req, HttpServletResponse res, FilterChain chain) throws IOException, ServletException {

		JexContextWeb context	= JexContextWeb.getContext();
		
		WebCommonUtil util 		= WebCommonUtil.getInstace(req, res);
		
		// The charset is only filled in when none is set, so an encoding already chosen earlier is
		// kept.
		if (StringUtil.isBlank(req.getCharacterEncoding())) {
			req.setCharacterEncoding(JexSystem.getCharSet());
		}
        
		if (StringUtil.isBlank(res.getCharacterEncoding())) {
			res.setCharacterEncoding(JexSystem.getCharSet());
        }
        
        if (res instanceof WebResponse) {
        	((WebResponse) res).setViewMode(true);
        }
        
        if (req instanceof WebRequest) {
        	((WebRequest) req).setViewMode();
        }
        
        // A throwable stored on the request takes priority over an error trace inside the result
        // data. The normal view is used only when neither exists, including when there is no
        // result data at all.
        if (WebCommonUtil.getThrowable(req) != null) {
        	processThrowableView(context.getServiceInfo(), util, req, res, WebCommonUtil.getThrowable(req));
        	
        } else if (util.getResultData() != null) {
        	JexData result = util.getResultData();
        	if (DomainUtil.getErrorTrace(result) != null) {
        		processThrowableView(context.getServiceInfo(), util, req, res, DomainUtil.getErrorTrace(result));
        		
        	} else {
        		processView(context.getServiceInfo(), util, req, res);
        	}
        } else {
        	processView(context.getServiceInfo(), util, req, res);
        	
        }
        
        // The remaining filters run only after the view has been rendered, and a null chain simply
        // stops here.
        if (chain != null) {
        	chain.doFilter(req, res);
        }
        
	}
	
	protected void processThrowableView(ServiceInfo service, WebCommonUtil util, HttpServletRequest request, HttpServletResponse response, Throwable t) throws ServletException, IOException {
		
		if (LOG.isError()) {
			LOG.error(t);
		}
		
		// With errorStatus=500 the response gets status 500 before the error view is written; with
		// -1 the status is untouched.
		if (getErrorState() != -1) {
			response.setStatus(getErrorState());
		}
		
		getServiceUtil().processThrowableView(service, util, request, response, t);
	}
	
	protected void processView(ServiceInfo service, WebCommonUtil util, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		getServiceUtil().processView(service, util, request, response);
	}

}
