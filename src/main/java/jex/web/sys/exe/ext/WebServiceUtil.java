package jex.web.sys.exe.ext;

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
import jex.sys.perform.PerformUtil;
import jex.sys.perform.impl.Perform_WEB;
import jex.util.DomainUtil;
import jex.util.StringUtil;
import jex.web.JexContextWeb;
import jex.web.JexSystemWeb;
import jex.web.WebErrorpageManager;
import jex.web.data.JexDataURLForward;
import jex.web.exception.JexWebBIZException;
import jex.web.exception.JexWebException;
import jex.web.ext.WebRequest;
import jex.web.ext.WebResponse;
import jex.web.util.WebCommonUtil;

/**
 * @description Web Service 처리 유틸리티
 */
public class WebServiceUtil {
	/**
	 * Logger 
	 * */
	private static JexLogger LOG = JexLogFactory.getLogger(WebServiceUtil.class);
	/**
	 * 자동 페이지 이동 간의 요청값을 넘기기 위해서 사용되는 초기 페이지
	 * 값을 저장하기 위해서 사용
	 */
	public static final String KEY_INIT_PAGE = "__INIT_PAGE__";

	/**
	 * WebRequest, WebResponse 를 사용하기 위한 Original Request 보관 Key
	 */
	public static final String KEY_REQUEST = "__ORG_REQUEST__";
	/**
	 * WebRequest, WebResponse 를 사용하기 위한 Original Response 보관 Key
	 */
	public static final String KEY_RESPONSE = "__ORG_RESPONSE__";
	/**
	 * WebRequest, WebResponse 를 사용하기 위한 Original Response 구현체 보관 Key
	 */
	public static final String KEY_RESPONSE_IMPL = "bridge";

	/**
	 * message 혹은 exception 이 발생한 경우 에러 코드값을 저장한다.
	 */
	public static final String KEY_ERROR_CODE = "CODE";
	/**
	 * 에러 메세지를 전달하기 위한 Key
	 */
	public static final String KEY_ERROR_MSG = "MESSAGE";
	/** jsp 에서 사용할 key 값을 지정
	 */
	public static final String KEY_ERROR_PAGE = "MESSAGE";
	/**
	 * message 혹은 exception 이 발생한 경우 공통 key 값을 가질 경우
	 * 이값이 존재하면, 오류 메세지 이다. jsp 에서 오류 메세지를 출력할
	 * 경우 사용된다. 
	 */
	public static final String KEY_IS_ERROR = "ERROR";
	/**
	 * WEB Service 로직 수행을 위한 Perform 객체 
	 */
	private Perform_WEB _perfrom = null;
	/**
	 * 서비스 수행 시간을 Check 하기 위해서 서비스 시작된 시간을 Logging 해는 설정 여부 체크
	 * */
	private boolean _bCreateStartMonLog;
	/**
	 * 서비스 수행 시간을 Check 하기 위해서 서비스 종료된 시간을 Logging 해는 설정 여부 체크
	 * */
	private boolean _bCreateEndMonLog;

	private String _strTempletId = null;

	private Map<String, String> _mapTemplet = null;

	/**
	 * 기본 작업 수행 
	 * */
	public WebServiceUtil(final Map<String, String> config) {
		// Both monitoring logs are turned on by default, and no templet is used.
		this(config, true, true);
	}
	/**
	 * 페이지에서 Layout 정보를 분리하여 관리할 경우 Templet 정보를 읽도록 설정한다.
	 * */
	public WebServiceUtil(final Map<String, String> config, final Map<String, String> templet, String templetId) {
		this(config, templet, templetId, true, true);
	}
	
	public WebServiceUtil(final Map<String, String> config, boolean createStartMonLog, boolean createEndMonLog) {
		this(config, null, null, createStartMonLog, createEndMonLog);
	}
	
	/**
	 * 생성자
	 */
	public WebServiceUtil(final Map<String, String> config, final Map<String, String> templet, String templetId, boolean createStartMonLog, boolean createEndMonLog) {
		try {
			// A blank templet id is stored as null so that getTempletId() != null alone decides
			// whether templets are used.
			_strTempletId = StringUtil.isBlank(templetId) ? null : templetId;
			_mapTemplet = templet;
			_bCreateStartMonLog = createStartMonLog;
			_bCreateEndMonLog = createEndMonLog;
			_perfrom = new Perform_WEB(false, false);
			_perfrom.initiation(config);
		} catch (final Throwable t) {
			// Any failure while setting up Perform_WEB is rethrown unchecked, so the constructors
			// declare no exceptions.
			throw new JexRuntimeException(t);
		} 
	}
	
	public String getTempletId() {
		return _strTempletId;
	}
	
	public boolean isCreateStartMonitoringLog() {
		return _bCreateStartMonLog;
	}
	public boolean isCreateEndMonitoringLog() {
		return _bCreateEndMonLog;
	}
	/**
	 * 서비스를 구하기 위한 메소드로, 해당 요청이 Context 에 설정된 서비스일 경우 Context 로 부터 구하고 아닐경
	 * 시스템으로 부터 구하도록 한다.
	 * @param id 서비스Id 
	 * @return 서비스정보
	 */
	protected ServiceInfo getServiceInfo(final String id) {
		ServiceInfo result = null;

		if (JexContext.hasContext()) {
			result = JexContext.getContext().getServiceInfo();

			// The context's service is reused only when its id matches; any other id is looked up
			// in the system as a WSVC service.
			if ((result == null) || !result.getId().equals(id)) {
				result = null;
			}
		}

		if (result == null) {
			result = (ServiceInfo) JexSystem.getServiceInfo(JexServiceType.WSVC, id);
		}

		return result;
	}
	
	protected String getTempletFile(String id) {
		return _mapTemplet.get(id);
	}
	
	/**
	 * 서비스 정보에 대한 기본 입력 필드 값을 구한다.
	 * @param service 입력 정보를 처리하기 위한 서비스 정보 
	 * @param request HttpServletRequest 객체 
	 * @param response HttpServletResponse 객체 
	 * @return 입력 영역 객체 
	 * @throws Throwable Exception 
	 */
	public JexData createInputDomain(final ServiceInfo service, final HttpServletRequest request, final HttpServletResponse response) throws Throwable {
		checkServiceInfo(service, request, response);
		return service.createInputData();
	}

	/**
	 * 입력 파라미터를 설정하여 서비스를 수행할 경우 사용
	 * 서비스 수행 
	 * @param 	id 			서비스Id
	 * @param 	reqData 	입력값
	 * @param 	request		WebRequest
	 * @param 	response	WebResponse
	 * @throws 	Throwable	예외
	 */
	@Deprecated
	public void perfomAction(final String id, final Map<?, ?> reqData, final WebRequest request, final WebResponse response) throws Throwable {
		performAction(id, reqData, request, response);
	}
	/**
	 * 서비스 수행(ACT)
	 * @param 	id 			서비스Id
	 * @param 	reqData 	입력값
	 * @param 	request		WebRequest
	 * @param 	response	WebResponse
	 * @throws 	Throwable	예외
	 */
	public void performAction(final String id, final Map<?, ?> reqData, final WebRequest request, final WebResponse response) throws Throwable {
		final ServiceInfo service = getServiceInfo(id);
		// Input already attached to the request wins over creating a new input domain, which is
		// where checkServiceInfo runs.
		JexData input = request.getJexData();
		
		if (input == null) {
			input = createInputDomain(service, request, response);
		}
		
		// reqData is merged only when both input and reqData exist; otherwise the service runs
		// with the input unchanged.
		if ((input != null) && (reqData != null)) {
			DomainUtil.setMap2JexData(input, reqData);

			if (LOG.isDebug()) {
				LOG.debug(new Object[] { "ACT 입력값 설정 :: ", id, "::", input });
			}
		}
		else {
			if (LOG.isDebug()) {
				LOG.debug(new Object[] { "ACT 입력값 설정 없음 :: ", id, "::", input, "::", reqData });
			}
		}

		performAction(service, input, request, response);
	}
	
	/**
	 * 서비스 수행
	 * @param 	input	입력데이터
	 * @param 	request		WebRequest
	 * @param 	response	WebResponse
	 * @throws 	Throwable	예외
	 */
	public void performAction(final JexData input, final WebRequest request, final WebResponse response) throws Throwable {
		performAction(getServiceInfo(input._getId()), input, request, response);
	}
	
	/**
	 * 서비스 수행
	 * @param 	input	입력데이터
	 * @param 	request		WebRequest
	 * @param 	response	WebResponse
	 * @throws 	Throwable	예외
	 */
	@Deprecated
	public void perfomAction(final JexData input, final WebRequest request, final WebResponse response) throws Throwable {
		performAction(input, request, response);
	}
	
	/**
	 * 서비스 수행 
	 * @param 	service	 	서비스정보
	 * @param 	data 		입력값
	 * @param 	request		WebRequest
	 * @param 	response	WebResponse
	 * @throws 	Throwable	예외
	 */
	@Deprecated
	public void perfomAction(final ServiceInfo service, final JexData data, final WebRequest request, final WebResponse response) throws Throwable {
		performAction(service, data, request, response);
	}

	/**
	 * 서비스 수행 
	 * @param 	service	 	서비스정보
	 * @param 	data 		입력값
	 * @param 	request		WebRequest
	 * @param 	response	WebResponse
	 * @throws 	Throwable	예외
	 */
	public void performAction(ServiceInfo service, final JexData data, final WebRequest request, final WebResponse response) throws Throwable {
		JexContext context = null;
		JexData input = data;
		JexData result = null;
		WebCommonUtil util = null;

		try {
			request.setJexData(input);

			// --- Response 처리 객체 생성 -------------------
			WebCommonUtil.getInstace(request, response, input);
			// The context is read only after WebCommonUtil.getInstace has been called with the
			// input; both interceptor calls and the monitoring logs below use this context.
			context = JexContext.getContext();

			String strNextPage = null;
			util = WebCommonUtil.getInstace(request, response);

			// --- Intercepter Start 수행 -------------------

			if (context.getInterceptorChain() != null) {
				getPerform().setSVCIntercepterStart(input);
				context.getInterceptorChain().startService(service, input, new Object[] { request, response });
			}
			
			// The start log comes after the interceptor start, so the time spent in interceptors
			// is not part of the logged service time.
			if (isCreateStartMonitoringLog()) {				
				getPerform().makeServiceStartLog(service, input, context);
			}

			// --- Action 호출 ---------------------------
			if (hasActionPage(service)) {
				if (LOG.isDebug()) {
					LOG.debug(new Object[] { "Action 호출 :: ", service.getId() });
				}

				// View mode is set on the response before the action runs; processView later
				// switches it again with true.
				response.setViewMode();
				request.setServiceInfo2(service);
				// Default Action 객체 호출 수행
				processAction(service, data, request, response);

				if (LOG.isDebug()) {
					LOG.debug(new Object[] { "Action 호출 완료 :: ", service.getId() + ":: State :: " + response.getStatus() });
				}

				result = util.getResultData();
			}

			// A URL forward result skips view and templet resolution completely and goes straight
			// to that URL.
			if (result instanceof JexDataURLForward) {
				strNextPage = ((JexDataURLForward) result).getUrl();
			}
			else {
				// --- 화면 호출 -----------------------------
				// 화면 변경
				// *** context.getServiceInfo(); 사용 금지 ===============================
				if (util.isDefaultResult() == false) {
					// A non-default result type names another WSVC service whose view is shown
					// instead; from here on, service refers to that one, including in endService
					// and the end log.
					final ServiceInfo service2 = (ServiceInfo) JexSystem.getServiceInfo(JexServiceType.WSVC, util.getResultType());

					if (service2 != null) {
						service = service2;
						request.setServiceInfo2(service);
					}
					else {
						// --------------------------------------------------------------------------------
						if (LOG.isDebug()) {
							LOG.debug(new Object[] { "View 정보가 없습니다. ", service.getId(), ":", util.getResultType() });
						}

						throw ExceptionManager.toJexException("JEXS3000001", new String[] { service.getId(), util.getResultType() });
					}
				}

				// The templet is used only when a templet id was configured and this service
				// carries an attribute under it. Otherwise the view file of the service is used.
				if ((getTempletId() != null) && (service.getAttribute(getTempletId()) != null)) {
					strNextPage = getTempletFile(service.getAttribute(getTempletId()));
				}
				else {
					strNextPage = JexSystemWeb.getViewFile(service);
				}

				// Neither the templet map nor the service gave a page, which raises the same
				// JEXS3000001 error as a missing result service.
				if (strNextPage == null) {
					// --------------------------------------------------------------------------------
					if (LOG.isDebug()) {
						LOG.debug(new Object[] { "View 정보가 없습니다. ", service.getId(), ":", util.getResultType() });
					}
					throw ExceptionManager.toJexException("JEXS3000001", new String[] { service.getId(), util.getResultType() });
				}
			}

			if (LOG.isDebug()) {
				LOG.debug(new Object[] { "View 호출 :: ", strNextPage });
			}

			util.setPathURL(strNextPage);
			
			processView(strNextPage, request, response);

			if (LOG.isDebug()) {
				LOG.debug(new Object[] { "View 호출 완료 :: ", strNextPage, ":: State :: ", response.getStatus() });
			}

			// --- Intercepter End 수행 -------------------
			if (context.getInterceptorChain() != null) {
				context.getInterceptorChain().endService(service, input, util.getResultData(), new Object[] { request, response });
			}
		}
		catch (final Throwable t) {
			if (LOG.isError()) {
				LOG.error("PTTask execute ::", t);
			}

			// The error result is built here so the finally block can store it and pass it to the
			// end monitoring log even though the throwable is rethrown.
			result = JexSystem.getClassManager().getErrorManager().makeErrorResult(input, t);
			// --- Intercepter Throwable 수행 -------------------
			if (context != null && context.getInterceptorChain() != null) {
				context.getInterceptorChain().endService(service, input, t, new Object[] { request, response });
			}

			// Rethrown unchanged after the interceptors saw it; error-page routing is left to the
			// caller, for example processThrowable.
			throw t;
		}
		finally {
			// Only fills an empty result slot, so a result already set by the action or by the
			// error handling is never overwritten.
			if ((util != null) && (util.getResultData() == null) && (result != null)) {
				util.setResult(result);
			}
			if (isCreateEndMonitoringLog()) {
				getPerform().makeServiceEndLog(service, input, result, context);
			}
		}
	}
	
	/**
	 * JSON 호출을 처리하는 기능 
	 * */
	public void performJsonAction(final JexData input, final WebRequest request, final WebResponse response) throws Throwable {
		// Looks the service up in the system directly and never uses the service held by the
		// context, unlike performAction(JexData, ...).
		performJsonAction((ServiceInfo) JexSystem.getServiceInfo(JexServiceType.WSVC, input._getId()), input, request, response);
	}
	
	/**
	 * 입력 파라미터를 설정하여 서비스를 수행할 경우 사용
	 * 서비스 수행 
	 * @param 	id 			서비스Id
	 * @param 	reqData 	입력값
	 * @param 	request		WebRequest
	 * @param 	response	WebResponse
	 * @throws 	Throwable	예외
	 */
	public void performJsonAction(final String id, final Map<?, ?> reqData, final WebRequest request, final WebResponse response) throws Throwable {
		final ServiceInfo service = getServiceInfo(id);
		JexData input = request.getJexData();

		if (input == null) {
			input = createInputDomain(service, request, response);
		}

		if ((input != null) && (reqData != null)) {
			DomainUtil.setMap2JexData(input, reqData);

			if (LOG.isDebug()) {
				LOG.debug(new Object[] { "JCT 입력값 설정 :: ", id, "::", input });
			}
		}
		else {
			if (LOG.isDebug()) {
				LOG.debug(new Object[] { "JCT 입력값 설정 없음 :: ", id, "::", input, "::", reqData });
			}
		}

		performJsonAction(service, input, request, response);
	}

	/**
	 * 서비스 수행 (JCT)
	 * @param 	service	 	서비스정보
	 * @param 	data 		입력값
	 * @param 	request		WebRequest
	 * @param 	response	WebResponse
	 * @throws 	Throwable	예외
	 */
	public void performJsonAction(final ServiceInfo service, final JexData data, final WebRequest request, final WebResponse response) throws Throwable {
		final WebCommonUtil commonUtil = WebCommonUtil.getInstace(request, response, data);
		request.setJexData(data);

		JexData result = null;

		try {
			if (isCreateStartMonitoringLog()) {				
				getPerform().makeServiceStartLog(service, data, JexContextWeb.getContext());
			}
			
			// Unlike performAction, there are no interceptors, no view and no error result here;
			// exceptions pass straight to the caller, and the end log then gets a null result.
			result = getPerform().performService(service, data);
			
			if ((result != null) && (commonUtil.getResultData() == null)) {
				if (LOG.isDebug()) {
					LOG.debug(new Object[] { "[WebServiceUtil] Set :: ", result });
				}

				commonUtil.setResult(result);
			}
		}
		finally {
			if (isCreateEndMonitoringLog()) {
				getPerform().makeServiceEndLog(service, data, result, JexContextWeb.getContext());
			}
		}
	}

	/**
	 * Has action to check whether having the action file or not.
	 *
	 * @param info 서비스정보
	 * @return true, if the service has an action file
	 */
	protected boolean hasActionPage(final ServiceInfo info) {
		if (JexSystemWeb.getActionFile(info) != null) {
			return true;
		}

		return false;
	}
	
	/**
	 * ActionSet 을 수행하고, 결과를 반환
	 * @param 	service 	서비스정보
	 * @param 	data 		입력값
	 * @param 	request		WebRequest
	 * @param 	response	WebResponse
	 * @return 	JexData		수행결과
	 */
	protected JexData processAction(final ServiceInfo service, final JexData data, final WebRequest request, final WebResponse response) throws Throwable {
		// --- Response 처리 객체 생성 -------------------
		final WebCommonUtil commonUtil = WebCommonUtil.getInstace(request, response, data);
		request.setJexData(data);

		final JexData result = getPerform().performService(service, data);
		
		// The result is stored before the error trace check, so a failed result stays available to
		// the caller and to the view.
		if ((result != null) && (commonUtil.getResultData() == null)) {
			commonUtil.setResult(result);
		}

		// An error trace carried in the result is thrown as an exception, sending the failure
		// through the catch in performAction.
		if (DomainUtil.getErrorTrace(result) != null) {
			throw DomainUtil.getErrorTrace(result);
		}

		return result;
	}
	
	/**
	 * Process view.
	 * 
	 * @param page
	 */
	protected void processView(String page, WebRequest request, WebResponse response) throws Throwable {
		response.setViewMode(true);
		request.setViewMode();
		// 실행 태그 표시값이 없으면 설정한다.
		if (request.getAttribute("__KEY_EXECUTE_TAG__") == null) {
			request.setAttribute("__KEY_EXECUTE_TAG__", "__KEY_EXECUTE_TAG__");
		}
		
		
		// Dispatches from the innermost request rather than the wrapper, but forwards the wrapper
		// itself, so the view still sees the WebRequest attributes and view mode set above.
		getRootRequest(request).getRequestDispatcher(page).forward(request, response);		
	}

	/**
	 * 서비스Info 검증
	 * @param service		서비스정보
	 * @param request 		HttpServletRequest
	 * @param response 		HttpServletResponse
	 * @throws JexWebException 예외
	 */
	public void checkServiceInfo(final ServiceInfo service, final HttpServletRequest request, final HttpServletResponse response) throws JexWebException, JexWebBIZException {
		PerformUtil.checkWebServiceInfo(service, request, response);
	}

	/**
	 * Perform 을 구한다. 
	 * @return Perform 
	 * */
	protected Perform_WEB getPerform() {
		return _perfrom;
	}

	/**
	 * root Request 를 구함.
	 * @param request ServletRequest 
	 * @return ServletRequest 
	 */
	private ServletRequest getRootRequest(ServletRequest request) {
		
		// Unwraps servlet wrappers first, then follows the request stored under KEY_REQUEST. A
		// request that stores itself under that key ends the walk, as does a request without the
		// attribute.
		if (request instanceof HttpServletRequestWrapper) {
			return getRootRequest(((HttpServletRequestWrapper)request).getRequest());
		}
		
		if (request.getAttribute(KEY_REQUEST) instanceof ServletRequest) {
			ServletRequest req = (ServletRequest) request.getAttribute(KEY_REQUEST);

			if (req == request) {
				return request;
			}

			return getRootRequest(req);
		}

		return request;
	}
	
	/**
	 * 서비스 시작 로그를 생성한다.
	 * @param service
	 * @param input
	 * */
	public void makeServiceStartLog(ServiceInfo service, JexData input) {
		// Logging is skipped when there is no current web context, since getContext is called with
		// false.
		JexContextWeb context = JexContextWeb.getContext(false);
		if (context != null) {
			getPerform().makeServiceStartLog(service, input, context);
		}
	}

	/**
	 * 서비스 종료 로그를 생성한다.
	 * @param service
	 * @param input
	 * @param result
	 * */
	public void makeServiceEndLog(ServiceInfo service, JexData input, Object result) {
		JexContextWeb context = JexContextWeb.getContext(false);
		if (context != null) {
			getPerform().makeServiceEndLog(service, input, result, context);
		}
	}
	
	/**
	 * 오류 메세지를 처리하기 위해서 오류 정보를 결정하여 오류 처리 페이지로 이동하는 부분을 처리한다.
	 * 
	 * @param t the t
	 * @param response the response
	 * @param request the request
	 * @throws ServletException the servlet exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void processThrowable(final HttpServletRequest request, final HttpServletResponse response, final Throwable t) throws ServletException, IOException {
		// --- 오류 메세지 값 설정 ------------------------------
		request.setAttribute(WebServiceUtil.KEY_IS_ERROR, true);
		request.setAttribute(WebServiceUtil.KEY_ERROR_CODE, StringUtil.null2void(ErrorManager.getJexErrorCode(t)));
		request.setAttribute(WebServiceUtil.KEY_ERROR_MSG, StringUtil.null2void(ErrorManager.getJexErrorMessage(t)));

		WebCommonUtil util = null;

		if (request instanceof WebRequest) {
			// The JexData of a WebRequest is handed on so the error can be tied to the current
			// input; plain requests pass null.
			util = WebCommonUtil.getInstace(request, response, ((WebRequest) request).getJexData());
		}
		else {
			util = WebCommonUtil.getInstace(request, response, null);
		}

		if (util != null) {
			util.setThrowable(t);
		}

		// --- Error 페이지 처리 ---------------------------
		final String strErrorPage = WebErrorpageManager.getErrorPage(t);

		if (strErrorPage != null) {
			// A "WSVC:" prefix names a service whose view is the error page; substring(5) removes
			// the five-character prefix, so "WSVC:ERR01" looks up "ERR01".
			if (strErrorPage.startsWith("WSVC:")) {
				processError(JexSystemWeb.getServiceInfo(strErrorPage.substring(5)).getView(), util, request, response);
			} else {
				processError(strErrorPage, util, request, response);
			}

			return;
		}

		// Without a configured error page the throwable goes back to the container, unwrapped when
		// it already is a ServletException.
		if (t instanceof ServletException) {
			throw (ServletException) t;
		}

		throw new ServletException(t);
	}
	
	/**
	 * 오류 페이지로 이동.
	 * 
	 * @param errrorPage the error page
	 * @param util the util
	 * @param request the request
	 * @param response the response
	 * @throws ServletException the servlet exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private void processError(final String errrorPage, WebCommonUtil util, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// --- Error 페이지 처리 ----------------------------------
		final RequestDispatcher rd = request.getRequestDispatcher(errrorPage);

		try {
			rd.forward(request, response);
		}
		catch (final Throwable tt) {
			// Forward throws IllegalStateException when the response is already committed; include
			// still writes the error page into that response.
			rd.include(request, response);
		}
	}
	
	public void destroy() {
	}
}
