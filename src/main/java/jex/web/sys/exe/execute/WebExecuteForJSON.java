/*
 * Answers web service calls with JSON. init reads the callback script, makeNull flag and content
 * type from config. processServiceImpl sends the _code service to a lazily created
 * WebExecuteForCode that shares the content type. Biz plugins run directly, and other services run
 * through WebServiceUtil.performJsonAction with results taken from WebCommonUtil. processResult
 * then either copies a raw result stream, streams a download file, or serializes the data with a
 * COMMON_HEAD header. Errors carrying a throwable are rerouted to processThrowable. sendJSONData
 * writes the text inside a callback script, through WebResponse.sendStringResult, or as raw bytes.
 */
package jex.web.sys.exe.execute;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jex.data.JexData;
import jex.exception.IJexExceptionInfo;
import jex.exception.JexBIZException;
import jex.exception.JexSubException;
import jex.json.JSONArray;
import jex.json.JSONObject;
import jex.json.parser.JSONParser;
import jex.sys.ErrorManager;
import jex.sys.JexSystem;
import jex.sys.info.impl.ServiceInfo;
import jex.sys.plugin.BizPluginInfo;
import jex.util.DomainUtil;
import jex.util.JexUtil;
import jex.util.StreamUtil;
import jex.util.StringUtil;
import jex.web.JexContextWeb;
import jex.web.data.JexDataDownloadFile;
import jex.web.exception.IWebExceptionInfo;
import jex.web.exception.JexWebBIZException;
import jex.web.ext.WebRequest;
import jex.web.ext.WebResponse;
import jex.web.sys.exe.ext.WebServiceUtil;
import jex.web.util.WebCommonUtil;

public class WebExecuteForJSON extends WebExecuteForWeb {
	
	public static final String KEY_HEADER = "COMMON_HEAD";
	public static final String KEY_ERROR_CODE = "CODE";
	public static final String KEY_ERROR_MSG = "MESSAGE";
	public static final String KEY_ERROR_SUB = "SUB_ERROR";
	public static final String KEY_IS_ERROR = "ERROR";
	public static final String KEY_USR_DATA = "DATA";
	public static final String KEY_CALLBACK_SCRIPT = "callback_script";
	public static final String KEY_MAKE_NULL_FIELD = "makeNull";
	public static final String KEY_CONTEXT_TYPE = "contextType";
	
	/**
	 * Placeholders in the callback script; the first is replaced by the escaped JSON text and the
	 * second by "true" or "false".
	 */
	public static final String KEY_CALLBACK_SCRIPT_KEY_JSON = "%JSON%";
	public static final String KEY_CALLBACK_SCRIPT_KEY_ERROR = "%ERROR%";
	
	protected String _strCallBackScript = null;
	/**
	 * True selects JSONParser.toJSONObject and false selects JSONParser.toMap when the request
	 * carries no makeNull header.
	 */
	protected boolean _bMakeNullField = true;
	
	protected String _strContextType = null;
	
	protected WebExecuteForCode _code = null;

    public void init(Object object) {
    	super.init(object);
    	
    	// Config is optional; a blank callback script leaves the field null, which makes
    	// sendJSONData write plain JSON.
    	if (getConfig() != null) {
    		if (!StringUtil.isBlank(getConfig().get(KEY_CALLBACK_SCRIPT))) {
    			_strCallBackScript = getConfig().get(KEY_CALLBACK_SCRIPT).trim();
    		}
    		
    		// The current default, true, is the fallback when the config value is missing or
    		// unparseable by JexUtil.toBoolean.
    		_bMakeNullField = JexUtil.toBoolean(getConfig().get(KEY_MAKE_NULL_FIELD), _bMakeNullField);
    		
    		_strContextType = getConfig().get(KEY_CONTEXT_TYPE);
    	}
    	
    	// Missing or blank contextType falls back to application/json, which also feeds the _code
    	// executor and the raw-byte output path.
    	if (StringUtil.isBlank(_strContextType)) {
    		_strContextType = "application/json";
    	}
    	
    	if (LOG.isDebug()) {
    		LOG.debug("CallBackScript       :: ", _strCallBackScript);
    		LOG.debug("MakeNullField        :: ", _bMakeNullField);
    		LOG.debug("ResponseContextType  :: ", _strContextType);
    		LOG.debug("JexWebExecuteForJSON :: ", getConfig());
    	}
    }
	
	public boolean isMakeNullField() {
		return _bMakeNullField;
	}
	
	protected WebServiceUtil getWebServiceUtil() {
		if (_webUtil == null) {
			_webUtil = new WebServiceUtil(getConfig(), true, false);
		}
		
		return _webUtil;
	}

	public String getCallBackScript() {
		return _strCallBackScript;
	}
	
	/**
	 * New responses start in action mode; processResult and sendJSONData switch them to view mode
	 * before writing.
	 */
	public WebResponse createJexWebResponse(HttpServletResponse response) {
		WebResponse jexResponse = new WebResponse(response);
		jexResponse.setActionMode();
		return jexResponse;
	}

	public String getResponseContextType() {
    	return _strContextType;
    }
	/**
	 * Built once and reused; it captures the content type at first use, so init must have run
	 * before the first _code request.
	 */
	protected WebExecuteForCode getCodeManager() {
		if (_code == null) {
			_code = new WebExecuteForCode(getResponseContextType());
		}
		
		return _code;
	}
	
	public void processServiceImpl(ServiceInfo service, JexData data, WebRequest request, WebResponse response) throws Throwable {
		// The _code service returns straight after writing, so it skips WebCommonUtil, the session
		// check and the end log.
		if (WebExecuteForCode.KEY_CODE_SVC.equals(service.getId())) {
			// _code 서비스 처리 로직
			getCodeManager().execute(request, response);
			return;
		}

		WebCommonUtil util = WebCommonUtil.getInstace(request, response, data);
		
		if (LOG.isDebug() && util != null && util.getInputDomain() != null) {
			LOG.debug("Input Domain : ", util.getInputDomain().toString());
		}
		
		JexData dataResult = null;

		// The cast through Object lets the instanceof compile even when the compiler treats
		// ServiceInfo and BizPluginInfo as unrelated types.
		if (((Object)service) instanceof BizPluginInfo) {
			BizPluginInfo plugin = (BizPluginInfo)(Object)service;
			dataResult = plugin.getBizPlugin().execute(data);
		} else {
			getWebServiceUtil().performJsonAction(service, data, request, response);
			dataResult = util.getResultData();
			
			// The session check runs only on the non-plugin path, and only when isUserSession
			// returns false.
			if (!isUserSession()) {
				request.checkSession();
			}
		}
		
		// Common Error에 코드와 메시지 값을 세팅한다.
		processResult(dataResult, util, request, response);
	}

	protected void processResult(JexData dataResult, WebCommonUtil util, WebRequest request, WebResponse response) throws Throwable {
		if (LOG.isDebug()) {
			LOG.debug("processResult[", DomainUtil.isError(dataResult), "][", dataResult, "]");
		}

		// An error result that carries a trace is rendered by processThrowable with that
		// exception's code; without a trace, code and message come straight from the result data.
		if (DomainUtil.isError(dataResult)) {
			Throwable t = DomainUtil.getErrorTrace(dataResult);
			if (t != null) {
				processThrowable(request, response, t);
			} else {
				processResult(dataResult, util, request, response, true, DomainUtil.getErrorCode(dataResult), DomainUtil.getErrorMessage(dataResult));
			}
		} else {
			processResult(dataResult, util, request, response, false, "", "");
		}
	}

	protected void processResult(JexData dataResult, WebCommonUtil util, WebRequest request, WebResponse response, boolean error, String code, String msg) throws Throwable {
		// file stream..
		if (util.getResultStream() != null) {
			if (response.isActionMode()) {
				response.setViewMode();
			}
			
			if (response.getContextType2() != null) {
				response.setContentType(response.getContextType2());
			}
			
			InputStream in = util.getResultStream();
			StreamUtil.copyStream(response.getOutputStream(), in, -1);
			return;
		}
		
		try {
			// Download files are closed in the finally block, and any close error is swallowed so
			// it cannot replace the download's own outcome.
			if (dataResult instanceof JexDataDownloadFile) {
				response.setViewMode();
				JexDataDownloadFile file = (JexDataDownloadFile)dataResult;
				try {
					if (file.getFile() != null) {
						LOG.debug("FileDownload :: ", file.getFilePath());
					}
					
					this.download(request, response, file.getInputStream(), file.getFileName(), file.getSize());
					if (file.getFile() != null) {
						LOG.debug("FileDownload End:: ", file.getFilePath());
					}
				} finally {
					try {
						file.close();
					} catch(Throwable t) {
					}
				}
			} else {
				JSONObject json = new JSONObject();
				// A null result still gets a reply, a JSON object holding only COMMON_HEAD.
				if (dataResult != null) {
					dataResult = processFormat(dataResult);

					// A request header makeNull overrides the config setting. With no header the
					// config decides; exactly "false" selects toMap; any other value, such as
					// "FALSE", selects toJSONObject because equals is case-sensitive.
					if (request.getHeader(KEY_MAKE_NULL_FIELD) == null) {
						if (!this.isMakeNullField()) {
							JSONParser.toMap(createFormatter(request, response), dataResult, json);
						} else {
							JSONParser.toJSONObject(createFormatter(request, response), dataResult, json);
						}
					} else if ("false".equals(request.getHeader(KEY_MAKE_NULL_FIELD))) {
						JSONParser.toMap(createFormatter(request, response), dataResult, json);
					} else {
						JSONParser.toJSONObject(createFormatter(request, response), dataResult, json);
					}
				}
				
				// A non-blank push message replaces code and message with "MSG" and that text,
				// while keeping the error flag passed in.
				if (StringUtil.isBlank(request.getPushMessage())) {
					makeJSONHeader(request, json, error, code, msg, null, null);
				} else {
					makeJSONHeader(request, json, error, "MSG", request.getPushMessage(), null, null);
				}
				
				sendJSONData(request, response, json);
			}
			
		} finally {
			// The end log runs even when download or serialization throws.
			makeEndLog(request, dataResult);
		}
	}
	
	/**
	 * Logs only when a web context exists, using the service data and service info stored in it.
	 */
	protected void makeEndLog(HttpServletRequest request, JexData result) throws JexWebBIZException {
		JexContextWeb context = JexContextWeb.getContext(false);
		if (context != null) {
			JexData input = context.getServiceData();
			ServiceInfo service = context.getServiceInfo();
			getWebServiceUtil().makeServiceEndLog(service, input, result);
		}
	}

	protected void makeEndLog(HttpServletRequest request, String code, String msg) throws JexWebBIZException {
		makeEndLog(request, code, msg, null);
	}
	
	/**
	 * Requires both a context and its service info; code, message and throwable are wrapped in
	 * JsonLogData as the logged result.
	 */
	protected void makeEndLog(HttpServletRequest request, String code, String msg, Throwable t) throws JexWebBIZException {
		JexContextWeb context = JexContextWeb.getContext(false);
		if (context != null) {
			ServiceInfo service = context.getServiceInfo();
			if (service != null) {
				JexData input = context.getServiceData();
				JsonLogData result = new JsonLogData(code, msg, t);
				getWebServiceUtil().makeServiceEndLog(service, input, result);
			}
		}
	}

	/**
	 * Hook that returns the data unchanged; subclasses can reshape it before serialization.
	 */
	protected JexData processFormat(JexData data) {
		return data;
	}
	
	public void processThrowable(HttpServletRequest request, HttpServletResponse response, Throwable t) throws ServletException, IOException {
		// 에러 처리 => Exception Interface를 구현하고 있는지 체크.
		// Interface를 구현 하지 않은 경우는 기본 코드값과 예외 메세지로 처리.
	
		String strErrCode = "";
		String strErrorMessage = "";
		
		try {
			JSONObject json = new JSONObject();
			// The exception is unwrapped first. IJexExceptionInfo supplies code and message;
			// anything else gets code JEXS0000000 and the exception's own message.
			// IWebExceptionInfo adds its process data as DATA.
			Throwable org = ErrorManager.getOriginalException(t);
			Object objUser = null;
			if (org instanceof IJexExceptionInfo) {
				IJexExceptionInfo info = (IJexExceptionInfo)org;
				strErrCode = info.getCode();
				strErrorMessage = info.getMessage();
			} else {
				strErrCode = "JEXS0000000";
				strErrorMessage = org.getMessage();
			}

			if (org instanceof IWebExceptionInfo) {
				objUser = ((IWebExceptionInfo)org).getProcessData();
			}

			makeJSONHeader(request, json, true, strErrCode, strErrorMessage, objUser, org);
			// 에러시 처리및 메시지 처리
			sendJSONData(request, response, json, true);
		} finally {
			// Runs even if sending fails; strErrCode and strErrorMessage start empty, so a failure
			// before they are set logs empty values, and the unwrapped t is what gets logged.
			makeEndLog(request, strErrCode, strErrorMessage, t);
		}
	}
	/**
	 * Send JSON Data to Client
	 * @param request
	 * @param response
	 * @param json
	 */
	protected void sendJSONData(HttpServletRequest request, HttpServletResponse response, JSONObject json) throws IOException {
		sendJSONData(request, response, json, false);
	}
	
	protected void sendJSONData(HttpServletResponse response, JSONObject json) throws IOException {
		sendJSONData(null, response, json, false);
	}

	protected void sendJSONData(HttpServletResponse response, JSONObject json, boolean error) throws IOException {
		sendJSONData(null, response, json, error);
	}

	protected void sendJSONData(HttpServletRequest request, HttpServletResponse response, JSONObject json, boolean error) throws IOException {
		// Switches a WebResponse to view mode and copies its stored status to the response unless
		// that status is -1.
		if (response instanceof WebResponse) {
			WebResponse jexResponse = (WebResponse)response;
			jexResponse.setViewMode();
			if (jexResponse.getStatus() != -1) {
				response.setStatus(jexResponse.getStatus());
			}
		}
		
		// Client 에 전송되는 데이타에서 attribute 를 삭제
		json.remove("attribute");
		
		String strJSON = json.toString();
		// A configured callback script takes precedence over every other output path and forces
		// text/html, whatever contextType says.
		if (this.getCallBackScript() != null) {
			response.setContentType("text/html; charset="+response.getCharacterEncoding());
			String strData = this.getCallBackScript();
			strData = StringUtil.replace(strData, KEY_CALLBACK_SCRIPT_KEY_JSON, changeJSONFormatString(strJSON), true);
			strData = StringUtil.replace(strData, KEY_CALLBACK_SCRIPT_KEY_ERROR, String.valueOf(error), true);
			
			if (LOG.isDebug()) {
				LOG.debug("CallBackScript Result :: "+strData);
			}
			
			response.getWriter().println(strData);
		} else if (response instanceof WebResponse) {
			if (LOG.isDebug()) {
				LOG.debug("JexWebResponse Result :: "+strJSON);
			}
			
			WebResponse jexResponse = (WebResponse)response;
			jexResponse.sendStringResult(strJSON, getResponseContextType());
			
		} else {
			if (LOG.isDebug()) {
				LOG.debug("Response : "+response);
				if (request != null) {
					LOG.debug("Request: "+request);
					Enumeration<?> enu = request.getAttributeNames();
					while (enu != null && enu.hasMoreElements()) {
						Object objKey = enu.nextElement();
						if (objKey == null) {
							continue;
						}
						LOG.debug("ServletRequest Attribute :: "+objKey+"="+request.getAttribute(objKey.toString()));
					}
				}
				
				LOG.debug("ServletResponse Result :: "+strJSON);
			}
			// Content length is the byte count in the response charset, not the character count;
			// one Korean character takes three bytes in UTF-8.
			byte[] buffResult = strJSON.getBytes(response.getCharacterEncoding());
			response.setContentType(getResponseContextType()+"; charset="+response.getCharacterEncoding());
			response.setContentLength(buffResult.length);
			response.getOutputStream().write(buffResult);
		}
	}
	
	protected JSONObject getJSONHeader(JSONObject json) {
		return json.getJSONObject(KEY_HEADER);
	}

	/**
	 * The error flag, code and message are also copied onto the request as attributes, with null
	 * code or message turned into empty strings by null2void.
	 */
	protected void makeJSONHeader(HttpServletRequest request, JSONObject json,  boolean error, String code, String message, Object userData, Throwable t) {
		JSONObject header = new JSONObject();
		header.put(KEY_IS_ERROR, error);
		header.put(KEY_ERROR_CODE, StringUtil.null2void(code));
		header.put(KEY_ERROR_MSG, StringUtil.null2void(message));
		
		request.setAttribute(KEY_IS_ERROR, error);
		request.setAttribute(KEY_ERROR_CODE, StringUtil.null2void(code));
		request.setAttribute(KEY_ERROR_MSG, StringUtil.null2void(message));

		if (t != null) {
			header.put(KEY_ERROR_SUB, toSubError(t));
		}
		
		if (userData != null) {
			header.put(KEY_USR_DATA, userData);
		}
		
		// 디버그 모드일 때 예외 정보 추가
		if (JexSystem.isDebugMode() && t != null) {
			header.put("DEBUG", StringUtil.toString(t));
		}
		
		json.put(KEY_HEADER, header);
	}
	
	/**
	 * Returns null unless t is a JexBIZException with at least one sub exception; null sub
	 * exceptions are skipped, so the array can be shorter than nSize.
	 */
	private JSONArray toSubError(Throwable t) {
		if (!(t instanceof JexBIZException)) {
			return null;
		}
		
		JexBIZException je = (JexBIZException)t;
		int nSize = je.getSubExceptionSize();
		if (nSize < 1) {
			return null;
		}
		
		JSONArray result = new JSONArray();
		JSONObject json = null;
		JexSubException se = null;
		for (int i = 0; i < nSize; i++) {
			se = je.getSubException(i);
			if (se != null) {
				json = new JSONObject();
				json.put(KEY_ERROR_CODE, se.getCode());
				json.put(KEY_ERROR_MSG, se.getMessage());
				
				result.add(json);
			}
		}
		
		return result;
	}
	
	/**
	 * JSON String Format 변경
	 * @param s
	 * @return 이스케이프 처리된 문자열
	 */
	public static String changeJSONFormatString(String s) {
        if (StringUtil.isNull(s)) {
            return "";
        }
        
        char ch = 0;
        char pre = 0;
        int nMaxLenght = s.length();
        
        StringBuilder sb = new StringBuilder(nMaxLenght * 2);
        char[] chars = s.toCharArray();
        
        for (int i = 0; i < nMaxLenght; i++) {
        	// pre holds the previous input character, not the previous output, which is what the
        	// '/' case tests.
        	pre = ch;
        	ch = chars[i];
        	
            switch (ch) {
            	case '"':
            	case '\\':
            		sb.append('\\').append(ch);
            		break;
            	case '/':
            		if (pre == '<') {
            			sb.append('\\');
            		}
            		
            		sb.append(ch);
            		break;
            		
            	default:
            		if (ch < 0x20) {
                        sb.append('\\');
                        switch (ch) {
                            case '\b':
                                sb.append('b');
                                break;
                                
                            case '\t':
                                sb.append('t');
                                break;
                                
                            case '\n':
                                sb.append('n');
                                break;
                                
                            case '\f':
                                sb.append('f');
                                break;
                                
                            case '\r':
                                sb.append('r');
                                break;
                                
                            default:
                                String tmp = "000" + Integer.toHexString(ch);
                                int nTmp = tmp.length();
                                sb.append('u');
                                sb.append(tmp.charAt(nTmp - 4));
                                sb.append(tmp.charAt(nTmp - 3));
                                sb.append(tmp.charAt(nTmp - 2));
                                sb.append(tmp.charAt(nTmp - 1));
                                break;
                        }
                    } else {
                        sb.append(ch);
                    }
            		break;
            }
        }
        
        return sb.toString();
    }
}
