/*
 * Creates the servlet request and response wrappers, runs services through one lazily built
 * WebServiceUtil, and streams file downloads. For a service flagged as a security view, it works
 * in two passes. On a request that has data but no @uuid parameter, processServiceImpl saves the
 * data and parameters as JSON in the session under a random UUID and redirects to the same URI
 * with that UUID. On the redirected request, setJexData reads that entry back, removes it, and
 * rebuilds the parameters and data before the service runs.
 */
package jex.web.sys.exe.execute;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jex.data.JexData;
import jex.exception.JexRuntimeException;
import jex.json.JSONArray;
import jex.json.JSONObject;
import jex.json.parser.JSONParser;
import jex.sys.JexSystemClassManager;
import jex.sys.info.impl.ServiceInfo;
import jex.util.JexUtil;
import jex.util.StreamUtil;
import jex.util.StringUtil;
import jex.web.ext.WebRequest;
import jex.web.ext.WebResponse;
import jex.web.sys.exe.WebExecute;
import jex.web.sys.exe.ext.WebServiceUtil;
import jex.web.util.WebCommonUtil;

public class WebExecuteForWeb extends WebExecute {
	public static final String KEY_ERROR_CODE = "CODE"; 
	public static final String KEY_ERROR_MSG = "MESSAGE";
	public static final String KEY_ERROR_PAGE = "MESSAGE"; 
	public static final String KEY_IS_ERROR = "ERROR"; 
	
	public static final String KEY_SESSION = "session";

	public static final String KEY_SECURITY_VIEW_ATT_ID		= "securityViewId";
	public static final String KEY_SECURITY_VIEW			= "SECURITY_VIEW";
	public static final String KEY_SECURITY_VIEW_ID			= "@uuid";

	protected WebServiceUtil _webUtil = null;
	protected Constructor<?>  _consWebRequest = null;
	protected Constructor<?>  _consWebResponse = null;
	/**
	 * Defaults to true and is replaced in init from the "session" config key. It is passed to
	 * every WebRequest created here, and when false, processServiceImpl calls checkSession after
	 * the action.
	 */
	protected boolean _bUserSession = true;
	
	/**
	 * Name of the service attribute that isSecurityView reads; the config key securityViewId can
	 * replace the default "SECURITY_VIEW".
	 */
	private String _strSecurityViewId=KEY_SECURITY_VIEW;

	/**
	 * Optional wrapper classes are looked up under the simple names "WebResponse" and
	 * "WebRequest", and each needs a public constructor with exactly these parameter types. Any
	 * lookup failure is rethrown as JexRuntimeException, so a bad class name fails at
	 * configuration time rather than on a request.
	 */
	@Override
	public void setConfig(Map<String, String> config) {
		super.setConfig(config);		
		String strClassName = config.get(WebResponse.class.getSimpleName());
		try {			
			if(!StringUtil.isBlank(strClassName)) {
				Class<?> responseClass = JexSystemClassManager.getClass(strClassName); 
				_consWebResponse = responseClass.getConstructor(new Class<?>[] { HttpServletResponse.class });
				_consWebResponse.getClass();
			}
			strClassName = config.get(WebRequest.class.getSimpleName());
			if(!StringUtil.isBlank(strClassName)) {
				Class<?> requestClass = JexSystemClassManager.getClass(strClassName);
				_consWebRequest = requestClass.getConstructor(new Class<?>[] {
						HttpServletRequest.class, ServletContext.class, boolean.class });
				_consWebRequest.getClass();
			}
			strClassName = config.get(KEY_SECURITY_VIEW_ATT_ID);
			if(!StringUtil.isBlank(strClassName))
				_strSecurityViewId = strClassName;
			
		} catch (Throwable t) {
			throw new JexRuntimeException(t);
		}
	}
	
	public void init(Object obj) {
		// The current value, true unless already changed, is passed as the fallback when the
		// config key is absent.
		_bUserSession = JexUtil.toBoolean(getConfig().get(KEY_SESSION),_bUserSession);
		if (LOG.isDebug()) {
			LOG.debug(getId() + " WebExecute UserSession  :: ",_bUserSession);
		}
	}

	public boolean isUserSession() {
		return _bUserSession;
	}

	@Override
	public void processThrowable(HttpServletRequest request, HttpServletResponse response, Throwable t)
			throws ServletException, IOException {
		getWebServiceUtil().processThrowable(request, response, t);		
	}

	@Override
	public WebRequest createJexWebRequest(ServletContext context, HttpServletRequest request) {
		// When a configured constructor exists, its instance is used in place of the plain
		// WebRequest; the argument order must match the constructor looked up in setConfig.
		if(_consWebRequest != null) {			
			try {
				return (WebRequest)_consWebRequest.newInstance(new Object[] { request, context, isUserSession() });
			} catch(Throwable t) {
				throw new JexRuntimeException(t);
			}
		}
		return new WebRequest(request, context, isUserSession());
	}
	
	@Override
	public WebResponse createJexWebResponse(HttpServletResponse response) {
		if(_consWebResponse != null) {			
			try {
				return (WebResponse)_consWebResponse.newInstance(new Object[] { response });
			} catch(Throwable t) {
				throw new JexRuntimeException(t);
			}
		}
		return new WebResponse(response);
	}
	
	@Override
	public void destroy() {
		super.destroy();		
		if (_webUtil != null)
			_webUtil.destroy();
	}

	/**
	 * Synchronized so that concurrent first calls share one instance built from the config;
	 * destroy only releases it if it was ever created.
	 */
	protected synchronized WebServiceUtil getWebServiceUtil() {
		if (_webUtil == null) {
			_webUtil = new WebServiceUtil(getConfig());
		}
		return _webUtil;
	}
	
	protected String getSecurityViewId() {
		return _strSecurityViewId;
	}

	public void processServiceImpl(
			ServiceInfo service,
			JexData data,
			WebRequest request,
			WebResponse response) throws Throwable {
		//---------------------------------
		// isSecurityView()
		//---------------------------------		
		if(isSecurityView(service) && request.getParameter(KEY_SECURITY_VIEW_ID)==null && data._getItemSize() > 0 ) {
			String strUUId = UUID.randomUUID().toString();
			HttpSession session = request.getSession(true);
			
			JSONObject input = new JSONObject();
			
			//------------------
			// data
			//------------------
			if(data != null) {
				JSONObject jsonData = data.toJSON();
				// The "attribute" entry is left out of the saved data, so it is not restored on
				// the second pass.
				jsonData.remove("attribute");
				input.put("DATA", jsonData);
			}

			//------------------
			// param
			//------------------
			if(request.getParameterMap() != null) {
				JSONObject jsonParam = new JSONObject();		
				Enumeration<String> enu = request.getParameterNames();
				if(enu != null) {
					while(enu.hasMoreElements()) {
						String strKey = enu.nextElement();
						String[] straValues = request.getParameterValues(strKey);
						if(straValues != null) {
							jsonParam.put(strKey, Arrays.asList(straValues));
						}
					}
				}
				// _JSON_ and the token itself are removed so that the restored parameters do not
				// carry them back.
				jsonParam.remove("_JSON_");
				jsonParam.remove(KEY_SECURITY_VIEW_ID);
				
				input.put("PARAM", jsonParam);	
			}
			// The entry is stored as a String; setJexData rejects anything else.
			session.setAttribute(strUUId, input.toString());
			StringBuilder sbURL = new StringBuilder(request.getRequestURI());
			// Example: URI /app/svc.do with query a=1 becomes /app/svc.do?@uuid=<uuid>&a=1, so the
			// original query string follows the token.
			sbURL.append("?").append(KEY_SECURITY_VIEW_ID).append("=").append(strUUId);
			if(request.getQueryString() != null)
				sbURL.append("&").append(request.getQueryString());
				
			super.removeCache(request, response);
			response.sendRedirect(sbURL.toString());
		} else {

			//-----------------------------
			// 서비스 처리 정보 조회
			//-----------------------------
			WebCommonUtil util = WebCommonUtil.getInstace(request, response, data);
			if(LOG.isDebug()) {
				if (util != null && util.getInputDomain() != null) {
					LOG.debug("Input Domain : " + util.getInputDomain().toString());
				}
			}
			getWebServiceUtil().performAction(service, data, request, response);

			//-----------------------------
			// 세션 처리
			//-----------------------------
			if(!isUserSession())
				request.checkSession();
		}
		// Runs after either branch; any error from close is swallowed.
		try {
			response.close();
		} catch(Throwable e) {}
	}
	
	@Override
	protected void setJexData(ServiceInfo service, JexData data, WebRequest request, WebResponse response) 
	throws UnsupportedEncodingException, IOException {
		// Second pass: the token must be present and the service must still be flagged, otherwise
		// the base class fills data from the request as usual.
		if(isSecurityView(service) && request.getParameter(KEY_SECURITY_VIEW_ID)!=null) {
			String strUUId = request.getParameter(KEY_SECURITY_VIEW_ID);
			HttpSession session = request.getSession(true);
			Object obj = session.getAttribute(strUUId);
			// The entry is removed right after it is read, so each token works once. Reloading the
			// redirected URL finds null and throws JEXU3000001.
			session.removeAttribute(strUUId);
			
			if(!(obj instanceof String))
				throw new JexRuntimeException("JEXU3000001",new String[]{service.getId()});
			
			JSONObject input = JSONObject.fromObject(obj.toString());
			JSONObject jsonData = input.getJSONObject("DATA");
			JSONObject jsonParam = input.getJSONObject("PARAM");

			//------------------
			// param
			//------------------
			if(request instanceof WebRequest) {
				Enumeration<String> enu = jsonParam.keys();
				if(enu != null) {
					// The empty array only supplies the element type to toArray.
					String[] strTmp = new String[0];
					while(enu.hasMoreElements()) {
						String strKey = enu.nextElement();
						JSONArray listValue = jsonParam.getJSONArray(strKey);
						if(listValue != null) {
							// Restored values are set over the live request parameters, so they
							// win over any value with the same name in the redirected query
							// string.
							request.setParameter(strKey, (String[])listValue.toArray(strTmp));
						}
					}
				}
			}
			//------------------
			// data
			//------------------
			JSONParser.parser(data,jsonData);
		}
		else
			super.setJexData(service, data, request, response);
	}

	/**
	 * An absent or non-boolean attribute counts as false.
	 */
	protected boolean isSecurityView(ServiceInfo service) {
		return StringUtil.toBoolean(service.getAttribute(getSecurityViewId()),false); 
	}

	public void download(WebRequest request, WebResponse response,
			InputStream in, String fileName, long filesize) throws ServletException, IOException {
		// The MIME type comes from the servlet context when one exists; otherwise
		// application/octet-stream is used.
		response.setViewMode();
		
		String strMimeType = "application/octet-stream";
		if(request.getServletContext() != null) {
			strMimeType = StringUtil.null2void(request.getServletContext().getMimeType(fileName),strMimeType);
		}
		response.setContentType(strMimeType + "; charset=" + request.getCharacterEncoding());	

		String userAgent = request.getHeader("User-Agent");
		if(userAgent == null)
			userAgent = "";

		// The "MSIE 5.5" check must come first because that string also contains "MSIE". That
		// version gets no "attachment" keyword, and every MSIE agent gets a URL-encoded UTF-8
		// name.
		if(userAgent.indexOf("MSIE 5.5") > -1) {
			response.setHeader("Content-Disposition", "filename=" + URLEncoder.encode(fileName, "UTF-8") + ";");
		} else if(userAgent.indexOf("MSIE") > -1) {
			response.setHeader("Content-Disposition", "attachment; filename=" + URLEncoder.encode(fileName, "UTF-8") + ";");
		} else {
			// Other agents get the name's bytes in the request encoding, read back as latin1, so
			// the raw bytes pass through the header unchanged.
			response.setHeader("Content-Disposition", "attachment; filename="
					+ new String(fileName.getBytes(request.getCharacterEncoding()), "latin1")
					+ ";");
		}
		// A size of zero or less sends no Content-Length header.
		if(filesize > 0)
			response.setHeader("Content-Length", ""+filesize);
		StreamUtil.copyStream(in, response.getOutputStream(), -1);
	}
}
