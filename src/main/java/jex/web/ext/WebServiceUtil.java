package jex.web.ext;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jex.JexContext;
import jex.data.JexData;
import jex.enums.JexServiceType;
import jex.exception.JexRuntimeException;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.sys.ErrorManager;
import jex.sys.JexSystem;
import jex.sys.JexSystemClassManager;
import jex.sys.excepiton.ExceptionManager;
import jex.sys.info.impl.ServiceInfo;
import jex.sys.perform.PerformUtil;
import jex.sys.perform.impl.Perform_WEB;
import jex.util.CamelCaseMap;
import jex.util.DomainUtil;
import jex.util.StringUtil;
import jex.web.JexContextWeb;
import jex.web.JexSystemWeb;
import jex.web.WebErrorpageManager;
import jex.web.data.JexDataURLForward;
import jex.web.exception.JexWebBIZException;
import jex.web.exception.JexWebException;
import jex.web.util.WebCommonUtil;

public class WebServiceUtil {
	
	// ---------------------------------------------------- System Const Variable
	
	private static JexLogger LOG = JexLogFactory.getLogger(WebServiceUtil.class);

	/**
	 * 최초 호출 페이지(Full Path)는 ViewResolver에서 설정한다.
	 */
	public static final String KEY_INIT_PAGE = "__INIT_PAGE__";

	/**
	 * WebRequest를 Wrapping 한 객체를 Request에 설정하는 경우 그 원래의 Request 
	 */
	public static final String KEY_REQUEST = "__ORG_REQUEST__";
	/**
	 * WebResponse를 Wrapping 한 객체를 Request에 설정하는 경우 그 원래의 Response  
	 */
	public static final String KEY_RESPONSE = "__ORG_RESPONSE__";
	
	/**
	 * ViewResolver 설정 KEY 
	 */
	public static final String KEY_RESOLVER = "resolverCalss";
	
	public static final String KEY_ERROR_CODE = "CODE";
	
	public static final String KEY_ERROR_MSG = "MESSAGE";
	
	public static final String KEY_ERROR_PAGE = "MESSAGE";

	public static final String KEY_IS_ERROR = "ERROR";
	
	// -----------------------------------------------------------------------------
	
	private Perform_WEB _perfrom = null;
	
	private boolean _bCreateStartMonLog = true;
	
	private boolean _bCreateEndMonLog = true;

	private IWebViewResolver _viewResolver = null;
	


	/**
	 * Both start and end monitoring logs are enabled by default.
	 */
	public WebServiceUtil(Map<String, String> config) {
		this(config, true, true);
	}
	
	public WebServiceUtil(Map<String, String> config, boolean createStartMonLog, boolean createEndMonLog) {
		super();
		try {
			_bCreateStartMonLog = createStartMonLog;
			_bCreateEndMonLog = createEndMonLog;
			_perfrom = new Perform_WEB(false, false);
			_perfrom.initiation(config);
			
			// A configured resolver class must implement IWebViewResolver and have a no-argument
			// constructor. Otherwise DefaultWebViewResolver is used.
			if(!StringUtil.isBlank(config.get(KEY_RESOLVER))) {
				_viewResolver = (IWebViewResolver)JexSystemClassManager.getClass(config.get(KEY_RESOLVER)).newInstance();
			} else {
				_viewResolver = new DefaultWebViewResolver();
			}
			
			// The resolver receives a CamelCaseMap copy of the config, not the caller's map.
			Map<String, String> map = new CamelCaseMap();
			map.putAll(config);
			
			_viewResolver.initiation(map);
			
			
		} catch (Throwable t) {
			// Any failure during setup, including resolver loading, surfaces as an unchecked
			// JexRuntimeException.
			throw new JexRuntimeException(t);
		}
	}
	
	protected IWebViewResolver getViewResolver() {
		return _viewResolver;
	}
	
	public boolean isCreateStartMonitoringLog() {
		return _bCreateStartMonLog;
	}
	
	public boolean isCreateEndMonitoringLog() {
		return _bCreateEndMonLog;
	}
	
	/**
	 * Prefers the ServiceInfo of the running context, but only when its ID equals the requested
	 * one; otherwise, or with no context, the WSVC registry is queried. The result may still be
	 * null if neither has the ID.
	 */
	protected ServiceInfo getServiceInfo(String id) {
		ServiceInfo result = null;
		
		// 실행 중인 Context의 ServiceInfo를 먼저 사용하고, 없으면 JexSystem에서 조회한다.
		if(JexContext.hasContext()) {
			result = JexContext.getContext().getServiceInfo();
			
			if(result != null) {
				// 넘어온 ServiceID가 현재 실행 중인 ServiceInfo의 ID와 다른 경우 문제 
				if(!result.getId().equals(id))
					result = null;
			}
		} 
		
		if(result == null) {
			result = (ServiceInfo)JexSystem.getServiceInfo(JexServiceType.WSVC, id);
		}
		
		return result;
	}

	/**
	 * 처리할 서비스 정보를 검증한 후 입력 JexData를 생성하여 반환한다.
	 */
	public JexData createInputDomain(ServiceInfo service, HttpServletRequest request, HttpServletResponse response) throws Throwable {
		// Validation runs first, so an invalid service throws before any input data is created.
		checkServiceInfo(service, request, response);
		
		return service.createInputData();
	}
	
	/**
	 * ACTION 서비스를 수행한다.
	 *  
	 * @param id 서비스 ID
	 * @param reqData 서비스 실행에 필요한 입력값
	 * @param request 서비스에 필요한 요청 정보
	 * @param response 서비스에 필요한 응답 정보
	 * 
	 * @throws Throwable Service 수행 중에 발생한 예외
	 */
	@Deprecated
	public void perfomAction(String id, Map<?, ?> reqData, WebRequest request, WebResponse response) throws Throwable {
		performAction(id, reqData, request, response);
	}
	
	/**
	 * ACTION 서비스를 수행한다.
	 *  
	 * @param id 서비스 ID
	 * @param reqData 서비스 실행에 필요한 입력값
	 * @param request 서비스에 필요한 요청 정보
	 * @param response 서비스에 필요한 응답 정보
	 * 
	 * @throws Throwable Service 수행 중에 발생한 예외
	 */
	public void performAction(String id, Map<?, ?> reqData, WebRequest request, WebResponse response) throws Throwable {
		ServiceInfo service = getServiceInfo(id);
		
		JexData input = request.getJexData();
		
		if(input == null) {
			input = createInputDomain(service, request, response);
		}
		
		// Request values are merged into the input in place. When the input came from
		// request.getJexData(), that same object is modified.
		if(input != null && reqData != null) {
			DomainUtil.setMap2JexData(input, reqData);
			if(LOG.isDebug()) LOG.debug("ACT 입력값 설정 :: ", id, "::", input);
		} else {
			if(LOG.isDebug()) LOG.debug("ACT 입력값 설정 없음 :: ", id, "::", input, "::", reqData);
		}
		
		performAction(service, input, request, response);
	}
	
	/**
	 * Action을 입력값으로 실행을 시도한다.
	 * ACTION으로 정해진 서비스의 이름으로 View를 찾는다.
	 * 
	 * @param input Action 실행에 필요한 입력값
	 * @param request 서비스에 필요한 요청 정보
	 * @param response 서비스에 필요한 응답 정보
	 * 
	 * @throws Throwable Service 수행 중에 발생한 예외
	 */
	public void performAction(JexData input, WebRequest request, WebResponse response) throws Throwable {
		performAction(getServiceInfo(input._getId()), input, request, response);
	}
	
	@Deprecated
	public void perfomAction(JexData input, WebRequest request, WebResponse response) throws Throwable {
		performAction(input, request, response);
	}

	@Deprecated
	public void perfomAction(ServiceInfo service, JexData data, WebRequest request, WebResponse response) throws Throwable {
		performAction(service, data, request, response);
	}
	
	/**
	 * 서버 ACTION 서비스를 실행후 VIEW를 실행한다.
	 * 
	 * @param runService 실행할 서비스 정보
	 * @param data Action 실행에 필요한 입력값
	 * @param request 서비스에 필요한 요청 정보
	 * @param response 서비스에 필요한 응답 정보
	 * 
	 * @throws Throwable Service 수행 중에 발생한 예외
	 */
	public void performAction(ServiceInfo runService, JexData data, WebRequest request, WebResponse response) throws Throwable {
		JexData input = data;

		JexData result = null;
		
		// Context에 걸린 액션서비스 수행위해서
		JexContext context = null;
		WebCommonUtil util = null;
		
		ServiceInfo service = runService;
		
		try {
			request.setJexData(input);
			WebCommonUtil.getInstace(request, response, input);
			
			context = JexContext.getContext();
			
			String strNextPage = null;

			util = WebCommonUtil.getInstace(request, response);
			
			// Start and end interceptor calls happen only when a chain is present. On failure,
			// endService receives the throwable instead of result data.
			if(context.getInterceptorChain() != null) {
				getPerform().setSVCIntercepterStart(input);
				context.getInterceptorChain().startService(service, input, new Object[]{request, response});
			}
			
			if(isCreateStartMonitoringLog()) {
				getPerform().makeServiceStartLog(service, input, context);
			}
			
			// Without an action file no service runs, result stays null, and only the view of this
			// service is rendered.
			if(hasActionPage(service)) {
				if(LOG.isDebug()) LOG.debug("Action 호출 :: ", service.getId());
				
				response.setViewMode();
				
				request.setServiceInfo2(service);
				
				processAction(service, data, request, response);
				
				if(LOG.isDebug()) LOG.debug("Action 호출 완료 :: ", service.getId() + ":: State :: " + response.getStatus());
				
				// 외부에서 받기 위해 사용
				result = util.getResultData();
			} 
			
			// 강제로 URL 설정 한경우에 JexDataForward를 조회한다.
			if(result instanceof JexDataURLForward) {
				strNextPage = ((JexDataURLForward)result).getUrl();
			} else {
				// A non-default result type names another WSVC service whose view is shown
				// instead. From here on, service refers to that one, so the end interceptor and
				// end log see the replacement service.
				if(!util.isDefaultResult()) {
					// 다른 서비스의 View를 조회해야 되기 때문에 서비스 정보를 다시 한번 조회해야 한다.
					ServiceInfo service2 = (ServiceInfo)JexSystem.getServiceInfo(JexServiceType.WSVC, util.getResultType());
					
					if(service2 == null) {
						if(LOG.isDebug()) LOG.debug("View 정보가 없습니다. ", service.getId(), ":", util.getResultType());
						throw ExceptionManager.toJexException("JEXS3000001", new String[]{ service.getId(), util.getResultType() });
					}
					service = service2;
					
					request.setServiceInfo2(service);
				}
				
				strNextPage = JexSystemWeb.getViewFile(service);
				
				// 위의 과정에서 설정된 정보가 없으면 View페이지가 정의되지 않았다는 뜻이기 때문에 예외처리 한다.
				if (strNextPage == null) {
					if(LOG.isDebug()) LOG.debug("View 정보가 없습니다. ", service.getId(), ":", util.getResultType());
					throw ExceptionManager.toJexException("JEXS3000001", new String[]{ service.getId(), util.getResultType() });
				}
			}
			
			util.setPathURL(strNextPage);
			if(LOG.isDebug()) LOG.debug("View 호출 :: ", strNextPage);
			util.setPathURL(strNextPage);
			
			processView(service, input, result, strNextPage, request, response);

			if(LOG.isDebug()) LOG.debug("View 호출 완료 :: ", strNextPage, ":: State :: ", response.getStatus());
			
			if(context.getInterceptorChain() != null) {
				context.getInterceptorChain().endService(service, input, util.getResultData(), new Object[]{request, response});
			}
		} catch(Throwable t) {
			if(LOG.isError()) LOG.error("PTTask execute ::", t);
			// The error result is kept in a local so the finally block can store it and pass it to
			// the end log before the original throwable is rethrown.
			result = JexSystem.getClassManager().getErrorManager().makeErrorResult(input, t);
			
			if(context != null && context.getInterceptorChain() != null) {
				context.getInterceptorChain().endService(service, input, t, new Object[]{request, response});
			}
			throw t;
		} finally {
			// 결과가 아직 설정되지 않은 경우 현재 결과를 설정한다.
			if(util != null && util.getResultData() == null && result != null) {
				util.setResult(result);
			}
			
			if(isCreateEndMonitoringLog()) {
				getPerform().makeServiceEndLog(service, input, result, context);
			}
		}
	}
	
	/**
	 * 서버 JSON 서비스를 수행한다.
	 *  
	 * @param input JSON 실행에 필요한 입력값
	 * @param request 서비스에 필요한 요청 정보
	 * @param response 서비스에 필요한 응답 정보
	 * 
	 * @throws Throwable Service 수행 중에 발생한 예외
	 */
	public void performJsonAction(JexData input, WebRequest request, WebResponse response) throws Throwable {
		// Unlike performAction(JexData, ...), this looks the service up in the registry directly
		// and ignores the running context's ServiceInfo.
		performJsonAction((ServiceInfo)JexSystem.getServiceInfo(JexServiceType.WSVC, input._getId()), input, request, response);
	}
	
	/**
	 * JSON 서비스를 수행한다.
	 *  
	 * @param id 서비스 ID
	 * @param reqData 서비스 실행에 필요한 입력값
	 * @param request 서비스에 필요한 요청 정보
	 * @param response 서비스에 필요한 응답 정보
	 * 
	 * @throws Throwable Service 수행 중에 발생한 예외
	 */
	public void performJsonAction(String id, Map<?, ?> reqData, WebRequest request, WebResponse response) throws Throwable {
		ServiceInfo service = getServiceInfo(id);
		
		JexData input = request.getJexData();
		
		if(input == null) {
			input = createInputDomain(service, request, response);
		}
		
		if(input != null && reqData != null) {
			DomainUtil.setMap2JexData(input, reqData);
			if(LOG.isDebug()) LOG.debug("JCT 입력값 설정 :: ", id, "::", input);
		} else {
			if(LOG.isDebug()) LOG.debug("JCT 입력값 설정 없음 :: ", id, "::", input, "::", reqData);
		}
		
		performJsonAction(service, input, request, response);
	}
	
	/**
	 * 서버 JSON 서비스를 실행후 JSON 결과를 저장한다.
	 * 
	 * @param service 실행할 서비스 정보
	 * @param input JSON 실행에 필요한 입력값
	 * @param request 서비스에 필요한 요청 정보
	 * @param response 서비스에 필요한 응답 정보
	 * 
	 * @throws Throwable Service 수행 중에 발생한 예외
	 */
	public void performJsonAction(ServiceInfo service, JexData input, WebRequest request, WebResponse response) throws Throwable {
		WebCommonUtil util = WebCommonUtil.getInstace(request, response, input);
		
		request.setJexData(input);

		JexData result = null;
		
		// No catch here, so exceptions reach the caller unchanged. The end log still runs, with a
		// null result if performService threw.
		try {
			if(isCreateStartMonitoringLog()) {
				getPerform().makeServiceStartLog(service, input, JexContextWeb.getContext());
			}
			
			result = getPerform().performService(service, input);
			
			// Keeps any result already stored during the service instead of overwriting it.
			if(result != null && util.getResultData() == null) {
				if(LOG.isDebug()) LOG.debug("[WebServiceUtil] Set :: ", result);
				util.setResult(result);
			}
		} finally {
			if(isCreateEndMonitoringLog()) {
				getPerform().makeServiceEndLog(service, input, result, JexContextWeb.getContext());
			}
		}
	}
	
	protected boolean hasActionPage(ServiceInfo info) {
		String actionFile = JexSystemWeb.getActionFile(info);

		if(actionFile != null) {
			return true;
		}
		return false;
	}

	/**
	 * ServiceInfo 정보를 기반으로 설정된 서비스 액션을 수행한다.
	 * 위의 perfomAction에서 검증이 끝나기 때문에 이 함수에서는 검증을 하지 않는다.
	 * 
	 * @param input Action 실행에 필요한 입력값
	 * @param request 서비스에 필요한 요청 정보
	 * @param response 서비스에 필요한 응답 정보
	 * 
	 * @throws Throwable Service 수행 중에 발생한 예외
	 * 
	 * @see WebResponse
	 */
	protected JexData processAction(ServiceInfo service, JexData data, WebRequest request, WebResponse response) throws Throwable {
		WebCommonUtil util = WebCommonUtil.getInstace(request, response, data);

		request.setJexData(data);

		JexData result = getPerform().performService(service, data);
		
		if(result != null && util.getResultData() == null) {
			util.setResult(result);
		}
		
		// The result is stored before its embedded error is thrown, so the caller's error handling
		// can still reach it.
		if(DomainUtil.getErrorTrace(result) != null) {
			throw DomainUtil.getErrorTrace(result);
		}
		
		return result;
	}
	
	/**
	 * WebRequest를 사용하는 URI로 View를 처리한다.
	 * 
	 * @param service WebViewPage의 서비스 정보
	 * @param input WebViewPage의 입력 데이터
	 *
	 * @param nextPage 이동할 페이지
	 * @param request 서비스에 필요한 요청 정보
	 * @param response 서비스에 필요한 응답 정보
	 */
	protected void processView(ServiceInfo service, JexData input, JexData result, String nextPage, WebRequest request, WebResponse response) throws Throwable {
		response.setViewMode();
		request.setViewMode();
		
		// Set only when absent, so a value placed earlier in the same request is kept.
		if(request.getAttribute("__KEY_EXECUTE_TAG__") == null) {
			request.setAttribute("__KEY_EXECUTE_TAG__", "__KEY_EXECUTE_TAG__");
		}

		getViewResolver().processView(service, input, result, nextPage, request, response);
	}
	
	public void checkServiceInfo(ServiceInfo service, HttpServletRequest request, HttpServletResponse response) throws JexWebException, JexWebBIZException {
		PerformUtil.checkWebServiceInfo(service, request, response);
	}
	
	protected Perform_WEB getPerform() {
		return _perfrom;
	}
	
	public void makeServiceStartLog(ServiceInfo service, JexData input) {
		// Logs nothing unless getContext(false) returns a context.
		JexContextWeb context = JexContextWeb.getContext(false);
		if(context != null) {
			getPerform().makeServiceStartLog(service, input, context);
		}
	}
	
	public void makeServiceEndLog(ServiceInfo service, JexData input, Object result) {
		// Same rule as the start log: no context means no end log.
		JexContextWeb context = JexContextWeb.getContext(false);
		if(context != null) {
			getPerform().makeServiceEndLog(service, input, result, context);
		}
	}

	public void processThrowable(HttpServletRequest request, HttpServletResponse response, Throwable t) throws ServletException, IOException {
		request.setAttribute(KEY_IS_ERROR, true);
		request.setAttribute(KEY_ERROR_CODE, StringUtil.null2void(ErrorManager.getJexErrorCode(t)));
		request.setAttribute(KEY_ERROR_MSG, StringUtil.null2void(ErrorManager.getJexErrorMessage(t)));
		
		WebCommonUtil util = null;
                                
		if(request instanceof WebRequest) {
			util = WebCommonUtil.getInstace(request, response, ((WebRequest)request).getJexData());
		} else {
			util = WebCommonUtil.getInstace(request, response, null);
		}
		
		if(util != null) {
			util.setThrowable(t);
		}
		
		String strErrorPage = WebErrorpageManager.getErrorPage(t);
		
		if(strErrorPage != null) {
			// A "WSVC:" prefix names an error service rather than a page. The substring(5) strips
			// the five-character prefix, e.g. "WSVC:ERR01" becomes "ERR01".
			if(strErrorPage.startsWith("WSVC:")) {
				getViewResolver().processError(JexSystemWeb.getServiceInfo(strErrorPage.substring(5)), util, request, response);
			} else {
				getViewResolver().processError(strErrorPage, util, request, response);
			}
			return;
		}
		
		// With no error page configured, the throwable propagates, and anything that is not
		// already a ServletException is wrapped in one.
		if(t instanceof ServletException) {
			throw (ServletException)t;
		}
		throw new ServletException(t);
	}
	
	/**
	 * Clears the resolver after destroying it, so a second call does nothing.
	 */
	public void destroy() {
		if(_viewResolver != null) {
			_viewResolver.destroy();
			_viewResolver = null;
		}
	}
}
