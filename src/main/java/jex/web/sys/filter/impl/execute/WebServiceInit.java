/*
 * Wraps each incoming request and response in WebRequest and WebResponse objects, finds the
 * service from the last URI segment, builds the service's input JexData and a JexContextWeb, and
 * then passes the wrapped pair down the filter chain. init reads the filter parameters once: the
 * session flag, optional replacement wrapper classes whose constructors are kept, and the cache
 * flag. doFilter skips this work when the request's WebCommonUtil already holds a throwable, and
 * doFilterImpl skips it when the request is already a WebRequest somewhere in its wrapper chain.
 * Setup errors are stored on the request instead of being thrown, and the chain still runs.
 * Afterwards the response wrapper is closed, and so is the context when it is set to auto-close.
 */
package jex.web.sys.filter.impl.execute;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.logging.Level;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import jex.data.JexData;
import jex.exception.JexRuntimeException;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.sys.JexSystem;
import jex.sys.JexSystemClassManager;
import jex.sys.info.impl.ServiceInfo;
import jex.util.JexUtil;
import jex.util.StringUtil;
import jex.web.JexContextWeb;
import jex.web.JexSystemWeb;
import jex.web.data.JexDataWeb;
import jex.web.ext.WebRequest;
import jex.web.ext.WebResponse;
import jex.web.sys.MultipartUtil;
import jex.web.sys.filter.impl.AbstractFilter;
import jex.web.util.WebCommonUtil;
import jex.web.util.WebUtil;

/**
 * 클라이언트 요청 정보를 JexData에 생성한다.<br>
 * 로컬변수에 JexContextWeb을 초기화한다.
 * 
 * 요청시 JexContextWeb을 생성한다.
 */
public class WebServiceInit extends AbstractFilter {

	/** JEXDATA 세션 사용유무 **/
	public static final String KEY_SESSION = "session";
	
	/** Cache 사용유무 **/
	public static final String KEY_NO_CACHE= "cache";
	
	/** logger */
	protected static JexLogger LOG = JexLogFactory.getLogger(WebServiceInit.class);
	
	/** WebRequest Constructor */
	private Constructor<WebRequest> _consWebRequest = null;
	
	/** WebResponse Constructor */
	private Constructor<WebResponse> _consWebResponse = null;
	
	/** 세션사용유무 */
	private boolean _bUserSession = true;
	
	/** 파일 처리 유틸 */
	private MultipartUtil _mUtil = null;
	
	/** cache 사용유무 (false인 경우 no cache 헤더 설정) */
	private boolean _bCache = false;
	
	/**
	 * @see jex.web.sys.filter.impl.AbstractFilter#init(javax.servlet.FilterConfig)
	 */
	public void init(FilterConfig config) throws ServletException {
		super.init(config);
		try {
			// When the "session" parameter gives no usable value, the current field value (true)
			// is kept as the default.
			_bUserSession = JexUtil.toBoolean(getConfig().getInitParameter(KEY_SESSION), _bUserSession);
			
			// An init parameter keyed by the fully qualified WebRequest class name names a
			// replacement class. It must have a (HttpServletRequest, ServletContext, boolean)
			// constructor, because createJexWebRequest calls newInstance with exactly those
			// arguments.
			if (config.getInitParameter(WebRequest.class.getName()) != null) {
				Class<?> userClass = JexSystemClassManager.getClass(config.getInitParameter(WebRequest.class.getName()));
				_consWebRequest = JexSystemClassManager.getConstructor(userClass, new Class[] {HttpServletRequest.class, ServletContext.class, Boolean.TYPE});
			} else {
				_consWebRequest = JexSystemClassManager.getConstructor(WebRequest.class, new Class[] {HttpServletRequest.class, ServletContext.class, Boolean.TYPE});
			}
			
			// Same rule for the response: a replacement class named under the WebResponse class
			// name needs a constructor that takes only an HttpServletResponse.
			if (config.getInitParameter(WebResponse.class.getName()) != null) {
				Class<?> userClass = JexSystemClassManager.getClass(config.getInitParameter(WebResponse.class.getName()));
				_consWebResponse = JexSystemClassManager.getConstructor(userClass, new Class[] {HttpServletResponse.class});
			} else {
				_consWebResponse = JexSystemClassManager.getConstructor(WebResponse.class, new Class[] {HttpServletResponse.class});
			}
			
			// The parameter key is "cache", and true means no-cache headers are never written for
			// any service. The default false lets removeCache add them.
			_bCache	= StringUtil.toBoolean(getConfig().getInitParameter(KEY_NO_CACHE), _bCache);
			
		} catch (Throwable t) {
			// Any failure, such as an unknown class or a missing constructor, is logged and
			// rethrown as ServletException, so the filter does not start half-configured.
			if (LOG.isError()) {
				LOG.error(t);
			}
			throw new ServletException(t);
		}
	}
	
	/**
	 * @param request
	 * @param response
	 * @return 서비스 정보
	 */
	protected ServiceInfo	getServiceInfo(HttpServletRequest request, HttpServletResponse response) {
		return JexSystemWeb.getServiceInfo(getServiceId(request));
	}
	
	/**
	 * @param request
	 * @return 요청에 대한 서비스 아이디
	 */
	protected String getServiceId(HttpServletRequest request) {
		
		String strId = request.getRequestURI();
		
		int n ;
		// Keeps only the text after the last slash, then cuts at the first dot. For example,
		// "/app/svc/Login.do" becomes "Login.do" and then "Login". "a.b.do" becomes "a", and a URI
		// ending in "/" gives an empty id.
		if ((n = strId.lastIndexOf('/')) != -1) {
			strId = strId.substring(n + 1);	
		} 
		if (((n = strId.indexOf('.')) != -1)) {
			strId = strId.substring(0, n);	
		}
		
		return strId;
		
	}
	
	/**
	 * WebRequest를 생성한다.
	 * @param request
	 * @return 생성된 WebRequest
	 */
	protected WebRequest createJexWebRequest(HttpServletRequest request) throws IOException {
		WebRequest result = null;
		if (_consWebRequest != null) {
			try {
				// Reflection errors from the configured constructor are wrapped in
				// JexRuntimeException, so callers see an unchecked exception.
				result = _consWebRequest.newInstance(request, getServletContext(), isUserSession());
			} catch (Throwable t) {
				throw new JexRuntimeException(t);
			}
		} else {
			result = new WebRequest(request, getServletContext(), isUserSession());
		}
		// The encoding is set before doFilterImpl reads anything through the wrapper in
		// createInputData or in multipart processing.
		result.setCharacterEncoding(JexSystem.getCharSet());
		result.setViewMode();
		return result;
	}
	
	/**
	 * WebResponse에 대한 wrapper를 생성한다.
	 * @param response
	 * @return 생성된 WebResponse모델
	 */
	protected WebResponse createJexWebResponse(HttpServletResponse response) {
		WebResponse result = null;
		if (_consWebResponse != null) {
			try {
				result = _consWebResponse.newInstance(response);
			} catch (Throwable t) {
				throw new JexRuntimeException(t);
			}
		} else {
			result = new WebResponse(response);
		}
		result.setCharacterEncoding(JexSystem.getCharSet());
		result.setViewMode();
		return result;
	}
	
	/**
	 * 세션체크 유무
	 * @return 세션사용 유무
	 */	
	public boolean isUserSession() {
		return _bUserSession;
	}
	
	/**
	 * cache 사용 옵션
	 * @return true일때 no cache 헤더를 설정하지 않음
	 */
	protected boolean isCache() {
		return _bCache;
	}
	
	/**
	 * cache remove
	 * @param service
	 * @param request
	 * @param response
	 */
	protected void removeCache(ServiceInfo service, HttpServletRequest request, HttpServletResponse response) {
		// service cache 설정.
		if (service.getAttribute(KEY_NO_CACHE) != null && StringUtil.toBoolean(service.getAttribute(KEY_NO_CACHE), true))  {
			// A service whose "cache" attribute is present and true keeps its caching headers,
			// whatever the filter-wide setting is.
			return;
		}
		// Otherwise the filter-wide flag decides. Headers are removed only when neither the
		// service nor the filter asks for caching.
		if (isCache()) {
			return;
		}
		
		removeCache(request, response);
	}	
	
	/**
	 * cache remove
	 * @param request
	 * @param response
	 */
	protected void removeCache(HttpServletRequest request, HttpServletResponse response) {
		String strHttpVersion = request.getProtocol();
        if (LOG.isDebug()) {
			LOG.debug("WebServiceInit cache remove :: ", strHttpVersion, ":", request.getRequestURI());
        }
        if ("HTTP/1.0".equals(strHttpVersion)) {
        	response.setDateHeader("Expires", -1);
        	response.setHeader("Pragma", "no-cache");
        } else {
        	response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        	response.setHeader("Pragma", "no-cache");
        	response.setDateHeader("Expires", 0);
        }       
	}
	
	/**
	 * JexContextWeb을 생성한다.
	 * @param service
	 * @param data
	 * @param request
	 * @param response
	 * @return 생성된 JexContextWeb
	 */
	protected JexContextWeb	initJexContext(ServiceInfo service, JexData data, HttpServletRequest request, HttpServletResponse response) {
		JexContextWeb context = null;
		// A context left over from an earlier request is closed only when it belongs to a
		// different service id. A leftover context with the same id is not closed here.
		if (JexContextWeb.hasContext()) {
			context = JexContextWeb.getContext();
	        ServiceInfo oldService = context.getServiceInfo();
	        
	        if (oldService != null && !oldService.getId().equals(service.getId())) {
	        	context.close();
	        }
		}
		
        context = JexContextWeb.getContext(service, data, request, response);
        // The business UUID starts out equal to the context's own UUID.
        context.setBIZUUId(context.getUUId());
        
        // request attribute를 context에 복사
        Enumeration	enu	= request.getAttributeNames();
        // Copies every request attribute into the context, skipping null keys and null values, so
        // the context starts with what earlier filters stored on the request.
        if (enu != null) {
        	if (enu.hasMoreElements()) {
        		Object objKey	= null;
        		Object objValue	= null;
        		while (enu.hasMoreElements()) {
        			objKey = enu.nextElement();
        			if (objKey == null) {
        				continue;
        			}
        			objValue = request.getAttribute(objKey.toString());
        			if (objValue == null) {
        				continue;
        			}
        			context.setAttribute(objKey, objValue);
        		}
        	}
        }
        
        return context;
	}
	
	/**
	 * debug :: request 출력
	 * @param req
	 */
	protected void printDebug(HttpServletRequest req, HttpServletResponse res) {
		// The whole dump runs only at debug level. getParameter logs only the first value of a
		// parameter that has several values.
		if (LOG.isDebug()) {
			
			Enumeration<String> enu = req.getHeaderNames();
			LOG.debug("Request Header ========================================");
			LOG.debug("Request CharacterEncoding ", req.getCharacterEncoding());
			LOG.debug("Request URL ", req.getRequestURI());
			LOG.debug("Request Method ", req.getMethod());
			
			if (enu != null) {
				Object obj = null;
				while (enu.hasMoreElements()) {
					obj = enu.nextElement();
					if (obj == null) {
						continue;
					}
					LOG.debug("Request Header : ", obj, "=", req.getHeader(obj.toString()));
				}
			}
			LOG.debug("Request Header End =====================================");
			LOG.debug("Request Parameter ========================================");
			
			enu = req.getParameterNames();
			String strKey = null;
			while (enu != null && enu.hasMoreElements()) {
				strKey = enu.nextElement();
				LOG.debug(strKey + " :: " + req.getParameter(strKey));
			}
			LOG.debug("Request Parameter End ====================================");
		}
	}
	
	/**
	 * @return Multipart 처리하는 유틸
	 */
	protected synchronized MultipartUtil getMultipartUtil() {
		// Synchronized lazy creation, so two first requests arriving together still build and
		// initialise a single MultipartUtil from the filter's init parameters.
		if (_mUtil == null) {
			_mUtil = new MultipartUtil();
			_mUtil.init(WebUtil.toMap(getConfig()));
		}
		return _mUtil;
	}
	
	/**
	 * @param request
	 * @return requst가 WebRequest객체인지 여부
	 */
	protected boolean isWebRequest(HttpServletRequest request) {
		// Follows the wrapper chain recursively, so a WebRequest hidden under other
		// HttpServletRequestWrapper layers (for example during a forward) is still found.
		if (request instanceof WebRequest) {
    		return true;
    	}
		
    	if (request instanceof HttpServletRequestWrapper) {
    		HttpServletRequestWrapper req = (HttpServletRequestWrapper) request;
    		if (req.getRequest() instanceof HttpServletRequest) {
    			return isWebRequest((HttpServletRequest) req.getRequest());
    		}
    	}
    	
		return false;
	}
	
	/**
	 * JexData를 생성한다.
	 * @param service
	 * @param request
	 * @return 생성된 JexData
	 */
	protected JexData createInputData(ServiceInfo service, HttpServletRequest request) throws IOException {
		// The data object is attached to the wrapper so that later code reading through the
		// WebRequest gets the same instance. Only a direct WebRequest is checked here, not one
		// nested in other wrappers.
		JexData result = service.createInputData();
		// WebRequest인 경우.
    	if (request instanceof WebRequest) {
    		((WebRequest) request).setJexData(result);
    	}
        return result;
	}
	
	/**
     * @see jex.web.sys.filter.impl.AbstractFilter#doFilter(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, javax.servlet.FilterChain)
     */
    public void doFilter(HttpServletRequest req, HttpServletResponse res, FilterChain chain) throws IOException, ServletException {
    	WebCommonUtil util = null;
    	try {
    		// If this request's helper already carries a throwable, nothing is wrapped and the
    		// chain runs with the original objects. The helper is always closed, and errors on
    		// close are ignored.
    		util = WebCommonUtil.getInstace(req, res);
    		if (util.getThrowable() == null) {
	    		doFilterImpl(req, res, chain);
				
    		} else {
    			if (chain != null) {
    				chain.doFilter(req, res);
    			}
    		}
    	} finally {
    		if (util != null) {
	    		try {
	    			util.close();
	    		} catch (Throwable tx) {}
    		}
    	}
    }
    
    protected void checkMultipart(ServiceInfo serviceInfo, JexData input, HttpServletRequest request, HttpServletResponse response) throws IOException {
    	if (getMultipartUtil().isMultipart(request)) {
    		// The casts require doFilterImpl to have replaced both objects with wrappers first.
    		// Passing the raw servlet objects would raise ClassCastException.
    		getMultipartUtil().process((WebRequest) request, (WebResponse)response);
        }
    }
    
	/**
	 * 실질적인 필터 수행 영역
     * @see jex.web.sys.filter.impl.AbstractFilter#doFilter(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, javax.servlet.FilterChain)
     */
    protected void doFilterImpl(HttpServletRequest req, HttpServletResponse res, FilterChain chain) throws IOException, ServletException {
    	
    	// WebRequest인 경우.
    	if (isWebRequest(req)) {
    		// The request is already wrapped, for example when this filter runs again on a nested
    		// dispatch, so it passes straight through without building a second context.
    		if (chain != null) {
    			chain.doFilter(req, res);
    		}
    		return;
    	}
    	
		ServiceInfo service = null;
		JexData input = null;
		
		JexContextWeb context = null;
		
		boolean bPrintDebug = false;
		HttpServletRequest request = req;
    	HttpServletResponse response = res;
		
		try {
			try {
				
				// JexWebRequest 생성
				request	= createJexWebRequest(req);
				// request and response start as the originals. If wrapper creation throws, the
				// chain and the finally block still work with valid objects.
				response = createJexWebResponse(res);
				
				// ServiceInfo 획득
				service = getServiceInfo(request, response);
	
				// JexData생성.
				input = createInputData(service, request);
				
		    	// JexContextWeb 생성.
		        context = initJexContext(service, input, request, response);
		        
		        // Registers the input data with the helper for the wrapped pair.
		        WebCommonUtil.getInstace(request, response, input);
		        
		        removeCache(service, request, response);
		        
		        // checkMultipart
		        checkMultipart(service, input, request, response);
		         
		        // debug
		        if (service.getServiceLogLevel() != Level.OFF) {
		        	// The dump uses the original request and response, not the wrappers.
		        	printDebug(req, res);
		        }
		        // Set even when the service log level is OFF. The finally block prints the dump
		        // only when setup failed before this point, so a failing request is still logged.
		        bPrintDebug = true;
		        
		        // If the service produced no input data, a JexDataWeb is built from the service id
		        // and the wrapped request instead.
		        if (input == null) {
		        	if (LOG.isDebug()) {
			        	LOG.debug("***********************************************");
			        	LOG.debug("JEXDATA :", service.getId(), ":", service, ":JexDataWeb@", request);
			        	LOG.debug("***********************************************");
		        	}
		        	input = new JexDataWeb(service.getId(), request);
		        } else {
		        	if (LOG.isDebug()) {
			        	LOG.debug("***********************************************");
			        	LOG.debug("JEXDATA :", service.getId(), ":", service, ":", input.getClass());
			        	LOG.debug("***********************************************");
		        	}
		        }
	
		        
			} catch (Throwable t) {
				// Any setup failure, including a NullPointerException when no service matches the
				// URI id, is recorded on the request rather than thrown. The chain below then runs
				// with whatever objects were built.
				WebCommonUtil.setThrowable(request, t);
			}
			
	        // execute next filter
	        if (chain != null) {
	        	chain.doFilter(request, response);
	        }
	        
		} finally {
			
			if (!bPrintDebug) {
	        	printDebug(req, res);
	        }
			// Runs after the whole chain has returned, so the wrapper is closed only once
			// downstream filters and servlets are done with it.
			if (response instanceof WebResponse) {
				((WebResponse) response).close();
			}
			
			// jex context를 자동으로 close하는 경우. 
			if (context != null && context.isAutoClose()) {
		        // Contexts that do not auto-close stay open. The next initJexContext call closes
		        // one only if the service id changes.
		        try {
		        	context.close();
		        } catch (Throwable t) {}
			}
		}
		
    }
}
