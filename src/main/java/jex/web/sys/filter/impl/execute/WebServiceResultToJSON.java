/*
 * Turns the outcome of a web request into the HTTP response body. doFilter first sets default
 * charsets, then takes one of two paths. A throwable stored on the request becomes an error JSON
 * reply. Otherwise the result from WebCommonUtil is written as a raw stream, as a file download,
 * or as a JSON object whose COMMON_HEAD header carries the error flag, code and message. init
 * reads the configuration once into fields: callback script, null-field mode, content type and
 * optional encryption. sendJSONData later uses those fields to wrap the JSON in a script template,
 * send it through WebResponse, or write encoded bytes itself.
 */
package jex.web.sys.filter.impl.execute;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Enumeration;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jex.JexContext;
import jex.data.JexData;
import jex.data.crypt.DataCryptManager;
import jex.data.crypt.IDataCrypt;
import jex.exception.IJexExceptionInfo;
import jex.json.JSONObject;
import jex.json.parser.JSONParser;
import jex.sys.ErrorManager;
import jex.sys.JexSystem;
import jex.util.DomainUtil;
import jex.util.JexUtil;
import jex.util.StreamUtil;
import jex.util.StringUtil;
import jex.web.data.JexDataDownloadFile;
import jex.web.exception.IWebExceptionInfo;
import jex.web.ext.WebRequest;
import jex.web.ext.WebResponse;
import jex.web.sys.filter.IExceptionObserver;
import jex.web.sys.filter.impl.AbstractFilter;
import jex.web.util.WebCommonUtil;

public class WebServiceResultToJSON extends AbstractFilter implements
        IExceptionObserver {
	/**
	 * Keys of the header object that makeJSONHeader nests under KEY_HEADER. ERROR, CODE and
	 * MESSAGE are also mirrored as request attributes under the same names.
	 */
	public static final String KEY_HEADER = "COMMON_HEAD";
	public static final String KEY_ERROR_CODE = "CODE";
	public static final String KEY_ERROR_MSG = "MESSAGE";
	public static final String KEY_USER_MSG = "USER_MSG";
	public static final String KEY_DEBUG = "DEBUG";
	public static final String KEY_ERROR_SUB = "SUB_ERROR";
	public static final String KEY_IS_ERROR = "ERROR";
	public static final String KEY_USR_DATA = "DATA";

	/**
	 * Init-parameter names read in init; KEY_MAKE_NULL_FIELD is also read as a request header that
	 * overrides the configured value for one request.
	 */
	public static final String KEY_CALLBACK_SCRIPT = "callback_script";
	public static final String KEY_MAKE_NULL_FIELD = "makeNull";
	public static final String KEY_JSON_FORMAT = "formatter";
	public static final String KEY_CONTEXT_TYPE = "contextType";

	/**
	 * Placeholders in the callback template: %JSON% is replaced by the escaped JSON text, %ERROR%
	 * by "true" or "false".
	 */
	public static final String KEY_CALLBACK_SCRIPT_KEY_JSON = "%JSON%";
	public static final String KEY_CALLBACK_SCRIPT_KEY_ERROR = "%ERROR%";

	/**
	 * Stays null unless a non-blank callback_script parameter is given; when set, every JSON reply
	 * is written as text/html through this template.
	 */
	protected String _strCallBackScript = null;

	/**
	 * true selects JSONParser.toJSONObject for result data, false selects JSONParser.toMap.
	 */
	protected boolean _bMakeNullField = true;

	protected String _strContextType = null;

	/**
	 * Both are set only when the "encrypt" parameter is non-blank; a non-null _dataCrypt makes
	 * sendJSONData encrypt the JSON and send this id as Content-Encoding.
	 */
	protected String _strEncryptId = null;
	protected IDataCrypt _dataCrypt = null;

    /**
     * Combined with JexSystem debug mode in isUserMessageEnable.
     */
    protected boolean _bUserMessage = false;
	@Override
	public void init(FilterConfig config) throws ServletException {
		super.init(config);

		if (!StringUtil
		    .isBlank(getConfig().getInitParameter(KEY_CALLBACK_SCRIPT))) {
			_strCallBackScript = getConfig()
			    .getInitParameter(KEY_CALLBACK_SCRIPT).trim();
		}

        _bUserMessage = JexUtil.toBoolean(getConfig().getInitParameter(
               KEY_USER_MSG), _bUserMessage);
		_bMakeNullField = JexUtil.toBoolean(getConfig().getInitParameter(
		    KEY_MAKE_NULL_FIELD), _bMakeNullField);

		_strContextType = getConfig().getInitParameter(KEY_CONTEXT_TYPE);

		String strTmp = getConfig()
		    .getInitParameter("encrypt");
		if (!StringUtil.isBlank(strTmp)) {
			_strEncryptId = strTmp;

			_dataCrypt = DataCryptManager.getInstance().getDataCrypt(
			    _strEncryptId, true, false);
		}

		// An explicit contextType parameter always wins; otherwise the default depends on
		// encryption, since encrypted output is not plain JSON text.
		if (StringUtil.isBlank(_strContextType)) {
			if (_dataCrypt == null) {
				_strContextType = "application/json"; 
			} else {
				_strContextType = "application/octet-stream;jex-encrypt=true";
			}
		}

		if (LOG.isDebug()) {
			LOG.debug("CallBackScript       :: ", _strCallBackScript);
			LOG.debug("MakeNullField        :: ", _bMakeNullField);
			LOG.debug("ResponseContextType  :: ", _strContextType);
			LOG.debug("EncryptId            :: ", _strEncryptId);
			LOG.debug("EncryptClass         :: ", _dataCrypt);
			LOG.debug("UserMessage          :: ", _bUserMessage);
			LOG.debug("JexWebExecuteForJSON :: ", getConfig());
		}
	}

	protected String getEncryptId() {
		return _strEncryptId;
	}

	protected IDataCrypt getDataCrypt() {
		return _dataCrypt;
	}

	/**
	 * Hook that returns the data unchanged; it is called only for non-null result data, just
	 * before JSON conversion.
	 */
	protected JexData processFormat(JexData data) {
		return data;
	}

	protected boolean isMakeNullField() {
		return _bMakeNullField;
	}
	
    /**
     * true when the system is in debug mode or the userMessage parameter is true; debug off and
     * parameter absent gives false.
     */
    protected boolean isUserMessageEnable() {
        if (!JexSystem.isDebugMode() && !_bUserMessage) {
            return false;
        }
        return true;
    }

	@Override
	public void doFilter(HttpServletRequest req, HttpServletResponse res,
	    FilterChain chain) throws IOException, ServletException {

		// Charsets are filled in only when blank, so encodings set earlier are kept; later byte
		// conversion and content types use these encodings.
		if (StringUtil.isBlank(req.getCharacterEncoding())) {
			req.setCharacterEncoding(JexSystem.getCharSet());
		}

		if (StringUtil.isBlank(res.getCharacterEncoding())) {
			res.setCharacterEncoding(JexSystem.getCharSet());
		}

		// A throwable stored on the request takes precedence over any result data.
		if (WebCommonUtil.getThrowable(req) != null) {
			processThrowableJSON(req, res, WebCommonUtil.getThrowable(req));
		} else {
			WebCommonUtil util = WebCommonUtil.getInstace(req, res);
			processResult(util.getResultData(), util, req, res);
		}

		// The chain continues after the body has been written.
		if (chain != null) {
			chain.doFilter(req, res);
		}
	}

	protected void processResult(JexData dataResult, WebCommonUtil util,
	    HttpServletRequest request, HttpServletResponse response)
	    throws ServletException, IOException {
		if (LOG.isDebug()) {
			LOG
			    .debug("processResult[",
			        DomainUtil.isError(dataResult), "][", dataResult, "]");
		}
		// An error result carrying a trace gets the full exception header (sub-errors, debug
		// text); without a trace only its code and message are used.
		if (DomainUtil.isError(dataResult)) {
			Throwable t = DomainUtil.getErrorTrace(dataResult);
			if (t != null) {
				processThrowableJSON(request, response, t);
			} else {
				processResult(dataResult, util, request, response, true,
				    DomainUtil.getErrorCode(dataResult), DomainUtil
				    .getErrorMessage(dataResult));
			}
		} else {
			processResult(dataResult, util, request, response, false, "", "");
		}
	}

	protected void processResult(JexData dataResult, WebCommonUtil util,
	    HttpServletRequest request, HttpServletResponse response,
	    boolean error, String code, String msg) throws IOException,
	    ServletException {
		// Precedence: a result stream first, then a download file, then JSON.
		if (util.getResultStream() != null) {
			if (response instanceof WebResponse) {
				WebResponse res = (WebResponse) response;
				if (res.isActionMode()) {
					res.setViewMode();
				}
				if (res.getContextType2() != null) {
					res.setContentType(res.getContextType2());
				}
			}
			InputStream in = util.getResultStream();
			StreamUtil.copyStream(response.getOutputStream(), in, -1);
		} else if (dataResult instanceof JexDataDownloadFile) {
			if (response instanceof WebResponse) {
				((WebResponse) response).setViewMode();
			}

			JexDataDownloadFile file = (JexDataDownloadFile) dataResult;

			// The file is closed in finally even when download fails; any Throwable from close is
			// swallowed so it cannot replace an exception from download.
			try {
				if (file.getFile() != null) {
					LOG.debug("FileDownload :: ", file.getFilePath());
				}
				download(request, response, file.getInputStream(), file
				    .getFileName(), file.getSize());
				if (file.getFile() != null) {
					LOG.debug("FileDownload End:: ", file.getFilePath());
				}
			} finally {
				try {
					file.close();
				} catch (Throwable e) {
				}
			}
		} else {
			JSONObject json = new JSONObject();

			if (request instanceof WebRequest) {
				WebRequest req = (WebRequest) request;
				// A non-blank push message replaces the code and message with "MSG" and the push
				// text, while the error flag is kept.
				if (StringUtil.isBlank(req.getPushMessage())) {
					makeJSONHeader(request, json, error, code, msg, null, null);
				} else {
					makeJSONHeader(request, json, error, "MSG", req
					    .getPushMessage(), null, null);
				}
			} else {
				makeJSONHeader(request, json, error, code, msg, null, null);
			}

			// Fetched after makeJSONHeader so it is the header object placed in json; puts into it
			// change the reply.
			JSONObject header = getJSONHeader(json);

			if (dataResult != null) {
				dataResult = processFormat(dataResult);

				// The request header overrides the configuration: if absent, the config decides;
				// "false" selects toMap; any other value, e.g. "no", selects toJSONObject.
				if (request.getHeader(KEY_MAKE_NULL_FIELD) == null) {
					if (!isMakeNullField()) {
						JSONParser.toMap(createFormatter(request, response),
						    dataResult, json);
					} else {
						JSONParser.toJSONObject(createFormatter(request,
						    response), dataResult, json);
					}
				} else if ("false".equals(request
				    .getHeader(KEY_MAKE_NULL_FIELD))) {
					JSONParser.toMap(createFormatter(request, response),
					    dataResult, json);
				} else {
					JSONParser.toJSONObject(createFormatter(request, response),
					    dataResult, json);
				}

				// SUB_ERROR is added only when the header lacks it and the result data reports at
				// least one sub-error.
				if (header.get(KEY_ERROR_SUB) == null
				    && DomainUtil.getSubErrorSize(dataResult) > 0) {
					header.put(KEY_ERROR_SUB, DomainUtil
					    .getSubExceptionInfo(dataResult));
				}
			}

			sendJSONData(request, response, json);
		}
	}

	protected void processThrowableJSON(HttpServletRequest request,
	    HttpServletResponse response, Throwable t) throws ServletException,
	    IOException {
		if (LOG.isError()) {
			LOG.error(t);
		}
		String strErrCode = "";
		String strErrorMessage = "";
		JSONObject json = new JSONObject();
		// Code, message and user data are taken from the exception returned by
		// ErrorManager.getOriginalException, not from t itself.
		Throwable org = ErrorManager.getOriginalException(t);

		Object objUser = null;

		if (org instanceof IJexExceptionInfo) {
			IJexExceptionInfo info = (IJexExceptionInfo) org;
			strErrCode = info.getCode();
			strErrorMessage = info.getMessage();
		} else {
			// Exceptions without IJexExceptionInfo get the fixed code JEXS0000000 and their own
			// message, which may be null; makeJSONHeader passes both through StringUtil.null2void.
			strErrCode = "JEXS0000000";
			strErrorMessage = org.getMessage();
		}

		// Checked separately, so an exception may supply both code info and process data, which
		// ends up under DATA.
		if (org instanceof IWebExceptionInfo) {
			objUser = ((IWebExceptionInfo) org).getProcessData();
		}

		makeJSONHeader(request, json, true, strErrCode, strErrorMessage,
		    objUser, org);
		// error=true, so a callback template receives "true" for %ERROR%.
		sendJSONData(request, response, json, true);
	}

	public String getCallBackScript() {
		return _strCallBackScript;
	}

	public String getResponseContextType() {
		return _strContextType;
	}

	/**
	 * The request is used only for debug logging in the last output branch, so the overloads below
	 * may pass null.
	 */
	protected void sendJSONData(HttpServletRequest request,
	    HttpServletResponse response, JSONObject json) throws IOException {
		sendJSONData(request, response, json, false);
	}

	protected void sendJSONData(HttpServletResponse response, JSONObject json)
	    throws IOException {
		sendJSONData(null, response, json, false);
	}

	protected void sendJSONData(HttpServletResponse response, JSONObject json,
	    boolean error) throws IOException {
		sendJSONData(null, response, json, error);
	}

	protected void sendJSONData(HttpServletRequest request,
	    HttpServletResponse response, JSONObject json, boolean error)
	    throws IOException {
		if (response instanceof WebResponse) {
			WebResponse jexResponse = (WebResponse) response;
			jexResponse.setViewMode();

			// A status of -1 means none was set on the WebResponse; any other value is applied
			// before writing.
			if (jexResponse.getStatus() != -1) {
				response.setStatus(jexResponse.getStatus());
			}
		}

		// The top-level "attribute" entry is dropped before serialising, so it never reaches the
		// client.
		json.remove("attribute");

		String strJSON = json.toString();
		// The callback branch writes text with the response charset and does not apply encryption.
		if (getCallBackScript() != null) {
			response.setContentType("text/html; charset="
			    + response.getCharacterEncoding());
			String strData = getCallBackScript();
			strData = StringUtil.replace(strData,
			    KEY_CALLBACK_SCRIPT_KEY_JSON, changeJSONFormatString(strJSON),
			    true);
			strData = StringUtil.replace(strData,
			    KEY_CALLBACK_SCRIPT_KEY_ERROR, String.valueOf(error), true);

			if (LOG.isDebug()) {
				LOG.debug("CallBackScript Result :: " + strData);
			}
			response.getWriter().println(strData);
		} else if (response instanceof WebResponse) {
			if (LOG.isDebug()) {
				LOG.debug("JexWebResponse Result :: ", getDataCrypt(), ":",
				    strJSON);
			}
			WebResponse jexResponse = (WebResponse) response;
			// With encryption, Content-Encoding carries the encrypt id and the encrypted string is
			// sent; both branches use the configured content type.
			if (getDataCrypt() != null) {
				jexResponse.setHeader("Content-Encoding", getEncryptId());
				strJSON = getDataCrypt().encrypt(strJSON);

				if (LOG.isDebug()) {
					LOG.debug("Encrypt JSON  :: ", strJSON);
				}
				jexResponse.sendStringResult(strJSON, getResponseContextType());
			} else {
				jexResponse.sendStringResult(strJSON, getResponseContextType());
			}

		} else {
			if (LOG.isDebug()) {
				LOG.debug("Response : " + response);
				if (request != null) {
					LOG.debug("Request: " + request);
					Enumeration<?> enu = request.getAttributeNames();
					while (enu != null && enu.hasMoreElements()) {
						Object objKey = enu.nextElement();
						if (objKey == null) {
							continue;
						}
						LOG.debug("ServletRequest Attribute :: "
						    + objKey
						    + "="
						    + request.getAttribute(objKey
						        .toString()));
					}
				}
				LOG.debug("ServletResponse Result :: " + strJSON);
			}
			// Encrypted output gets the content type without a charset suffix; plain JSON gets one
			// appended.
			if (getDataCrypt() != null) {
				response.setHeader("Content-Encoding", getEncryptId());
				response.setContentType(getResponseContextType());
				strJSON = getDataCrypt().encrypt(strJSON);
			} else {
				response
				    .setContentType(getResponseContextType() + "; charset="
				        + response.getCharacterEncoding());
			}

			// Content-Length is the encoded byte count, not the char count; a char that takes
			// three bytes in UTF-8 adds 3.
			byte[] buffResult = strJSON.getBytes(response
			    .getCharacterEncoding());
			response.setContentLength(buffResult.length);
			response.getOutputStream().write(buffResult);
		}
	}

	/**
	 * Returns the header object that makeJSONHeader stored, or whatever json holds under
	 * COMMON_HEAD.
	 */
	protected JSONObject getJSONHeader(JSONObject json) {
		return json.getJSONObject(KEY_HEADER);
	}

	protected void makeJSONHeader(HttpServletRequest request, JSONObject json,
	    boolean error, String code, String message, Object userData,
	    Throwable t) {
		JSONObject header = new JSONObject();

		header.put(KEY_IS_ERROR, error);
		header.put(KEY_ERROR_CODE, StringUtil.null2void(code));
		header.put(KEY_ERROR_MSG, StringUtil.null2void(message));

		// Mirrored on the request so later filters or views in the chain can read the outcome; the
		// request must therefore be non-null here.
		request.setAttribute(KEY_IS_ERROR, error);
		request.setAttribute(KEY_ERROR_CODE, StringUtil.null2void(code));
		request.setAttribute(KEY_ERROR_MSG, StringUtil.null2void(message));

		if (t != null) {
			header.put(KEY_ERROR_SUB, DomainUtil.getSubExceptionInfo(t));
		}
		if (userData != null) {
			header.put(KEY_USR_DATA, userData);
		}
		
		if(isUserMessageEnable() && request.getAttribute("__USER_MSG__") != null) {
			header.put(KEY_USER_MSG, request.getAttribute("__USER_MSG__"));
		}
		// Debug mode adds the exception text and, when a JexContext exists, its UUID.
		if (JexSystem.isDebugMode()) {
			if (t != null) {
				header.put(KEY_DEBUG, StringUtil.toString(t));
			}

			if (JexContext.hasContext()) {
				header.put("UUID", JexContext.getContext()
				    .getUUId());
			}
		}
		json.put(KEY_HEADER, header);
	}

	// Escapes the JSON text so it can be embedded in a script string literal.
	protected String changeJSONFormatString(String s) {
		if (StringUtil.isNull(s))
			return "";
		char ch = 0;
		int nMaxLenght = s.length();
		// Capacity of twice the length is only a starting size; the builder grows if escapes need
		// more.
		StringBuilder sb = new StringBuilder(nMaxLenght * 2);
		char[] chars = s.toCharArray();
		for (int i = 0; i < nMaxLenght; i++) {
			// prev holds the previous char so "</" becomes "<\/", which keeps the text from
			// closing an HTML script element when the template is placed in a page.
			char prev = ch;
			switch (ch = chars[i]) {
			case '"':
			case '\\':
				sb.append('\\').append(ch);
				break;
			case '/':
				if (prev == '<') {
					sb.append('\\');
				}
				sb.append(ch);
				break;
			default:
				// Control chars below space are escaped; the five listed ones get short forms.
				if (ch < ' ') {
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
					}
				} else {
					sb.append(ch);
				}
			}
		}
		return sb.toString();
	}
	
	public void download(HttpServletRequest request, HttpServletResponse response,
			InputStream in, String fileName, long filesize)
			throws ServletException, IOException {

		// The MIME type comes from the servlet context by file name, with application/octet-stream
		// when none is known; the charset is the request encoding.
		String strMimeType = StringUtil.null2void(
				getServletContext().getMimeType(fileName),
				"application/octet-stream");

		response.setContentType(
				strMimeType + "; charset=" + request.getCharacterEncoding());

		String userAgent = request.getHeader("User-Agent");
		if (userAgent == null) {
			userAgent = "";
		}
		// User-Agent decides the filename form. "MSIE 5.5" gets no "attachment" token. Other MSIE
		// agents get a URL-encoded UTF-8 name. All other agents get the name's bytes in the
		// request charset reread as latin1, so each byte becomes one header character.
		if (userAgent.indexOf("MSIE 5.5") > -1) {
			response.setHeader("Content-Disposition",
					"filename=" + URLEncoder.encode(fileName, "UTF-8") + ";");
		} else if (userAgent.indexOf("MSIE") > -1) {
			response.setHeader("Content-Disposition", "attachment; filename="
					+ URLEncoder.encode(fileName, "UTF-8") + ";");
		} else {
			response.setHeader("Content-Disposition", "attachment; filename="
					+ new String(fileName.getBytes(request.getCharacterEncoding()), "latin1")
					+ ";");
		}

		// Content-Length is set only for a positive size; zero leaves the length to the container.
		if (filesize > 0) {
			response.setHeader("Content-Length", "" + filesize);
		}

		// The input stream is not closed here; processResult closes the owning download file in
		// its finally.
		StreamUtil.copyStream(in, response.getOutputStream(), -1);
	}	
}
