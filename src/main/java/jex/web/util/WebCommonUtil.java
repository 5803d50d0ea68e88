/*
 * Per-request helper that is stored on the servlet request as an attribute keyed by its own class
 * name, so that code handling the same request shares one instance. The static getInstace methods
 * either reuse that attribute or create an instance, bind the request and response to it, and
 * optionally set the input domain and logger. The instance then keeps the result data, stream and
 * type, the path URL and the error object. It also looks up uploaded files in the request's
 * "__FILES__" map, redirects output through the WebResponse action writer, and stores session
 * values. Calling close removes the attribute, so the next lookup for that request creates a fresh
 * instance.
 */
package jex.web.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;

import jex.data.JexData;
import jex.data.impl.JexDataFile;
import jex.enums.JexDataType;
import jex.exception.JexException;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.sys.ASyncTaskUtil;
import jex.sys.JexSystem;
import jex.sys.JexSystemConfig;
import jex.util.DomainUtil;
import jex.util.biz.DefaultCommonUtil;
import jex.util.biz.JexCommonUtil;
import jex.util.config.Config;
import jex.web.JexContextWeb;
import jex.web.ext.WebResponse;
import jex.web.sys.WebServiceInfo;

public class WebCommonUtil extends DefaultCommonUtil {

	/**
	 * 默认输出类型
	 * <p/>
	 */
	public final static String VALUE_RESULT_DEFAULT = "default";//$NON-NLS-1$

	/**
	 * Suffix for a second session key: in debug mode the class name of a stored JexData goes under
	 * key plus this suffix.
	 */
	private final static String KEY_RESOURCE_CLASS = "__RESOURCE__";

	/**
	 * Request attribute keys built from class names, so they cannot clash with plain string keys
	 * chosen by callers.
	 */
	protected final static String KEY_THROWABLE = Throwable.class.getName();

	protected final static String KEY_UTIL = WebCommonUtil.class.getName();

	protected HttpServletRequest _request = null;

	protected HttpServletResponse _response = null;

	protected InputStream _resultInput = null;

	protected JexData _resultData = null;
	
	protected JexData _inputData = null;

	/**
	 * Starts as "default", so isDefaultResult stays true until one of the two-argument setResult
	 * overloads changes it.
	 */
	protected String _strResultType = VALUE_RESULT_DEFAULT;

	protected String _strPagURL = "";

	protected JexLogger _LOG = null;

	/**
	 * 设置错误对象
	 * 
	 * @param t
	 *            错误对象
	 */
	public static void setThrowable(HttpServletRequest request, Throwable t) {
		request.setAttribute(KEY_THROWABLE, t);
	}

	/**
	 * 获取错误对象实例，如无则返回NULL
	 * 
	 * @return 错误实例
	 */
	public static Throwable getThrowable(HttpServletRequest request) {

		// The instanceof check also returns null when the attribute holds something other than a
		// Throwable.
		if (request.getAttribute(KEY_THROWABLE) instanceof Throwable) {
			return (Throwable) request.getAttribute(KEY_THROWABLE);
		}
		return null;
	}

	public static void removeInstance(HttpServletRequest request) {
		request.removeAttribute(KEY_UTIL);
	}

	public static WebCommonUtil getInstace(HttpServletRequest request, HttpServletResponse response) {
		return getInstace(request, response, true);
	}

	public static WebCommonUtil getInstace(HttpServletRequest request, HttpServletResponse response,
			boolean createUtil) {
		WebCommonUtil util = null;
		if (request != null) {
			// An instance cached on the request is returned as is, even when createUtil is false;
			// that flag only controls creating a new one.
			util = (WebCommonUtil) request.getAttribute(KEY_UTIL);
		}
		if (createUtil && util == null) {
			// Sources are tried in order: the web context's common util, then one made by the
			// class manager, then a plain instance.
			if (JexContextWeb.hasContext() && JexContextWeb.getContext().getCommonUtil() != null) {
				util = (WebCommonUtil) JexContextWeb.getContext().getCommonUtil();
			} else if (JexSystem.getClassManager() != null) {
				util = (WebCommonUtil) JexSystem.getClassManager().createCommonUtil();
			} else {
				util = new WebCommonUtil();
			}
			// With a null request nothing is cached, so every call with a null request builds a
			// new instance.
			if (request != null) {
				request.setAttribute(KEY_UTIL, util);
				util.setHttpServletRequest(request);
			}
			if (response != null) {
				util.setHttpServletResponse(response);
			}
		}
		return util;
	}

	public static WebCommonUtil getInstace(HttpServletRequest request, HttpServletResponse response, JexData data) {
		WebCommonUtil util = getInstace(request, response);
		// Data replaces the input domain only when it is non-null and one of these holds: there is
		// no current domain, the new data is BCS, or the current domain is not SVC. For example,
		// an SVC input stays when non-BCS data arrives, but a BCS input always replaces it. The
		// null check comes first so that the last test never runs on a missing domain.
		if ((util.getInputDomain() == null || (data != null && data._getDataType() == JexDataType.BCS))
				|| util.getInputDomain()._getDataType() != JexDataType.SVC) {
			if (data != null) {
				util.setInputDomain(data);
			}
		}
		// The logger is set only once, and the class of the first non-null data decides its
		// category.
		if (util.getLogger() == null) {
			if (data != null) {
				util.setLogger(JexLogFactory.getLogger(data.getClass()));
			} else {
				util.setLogger(JexLogFactory.getLogger(WebCommonUtil.class));
			}
		}
		return util;
	}

	/**
	 * Parent util passed to the protected constructor; it is null for instances made with the
	 * no-argument constructor.
	 */
	JexCommonUtil _commonUtil = null;

	public WebCommonUtil() {
		this(null);
	}

	protected WebCommonUtil(JexCommonUtil util) {
		_commonUtil = util;
	}

	protected JexCommonUtil getParentCommUtil() {
		return _commonUtil;
	}

	protected void setHttpServletRequest(HttpServletRequest request) {
		_request = request;
	}

	protected void setHttpServletResponse(HttpServletResponse response) {
		_response = response;
	}

	public void executeASyncBCS(JexData data) throws JexException {
		// The request and response are copied onto the data so the async task can reach them, so
		// this must run while this util still holds them.
		data.setAttribute(JexContextWeb.KEY_HTTP_SERVLET_REQUEST, getHttpServletRequest());
		data.setAttribute(JexContextWeb.KEY_HTTP_SERVLET_RESPONSE, getHttpServletResponse());
		ASyncTaskUtil.performASyncBCS(data);
	}

	protected void setInputDomain(JexData data) {
		_inputData = data;
	}

	protected void setLogger(JexLogger log) {
		_LOG = log;
	}

	/**
	 * 获取错误对象实例，如无则返回NULL
	 * 
	 * @return 错误实例
	 */
	public Throwable getThrowable() {

		if (getHttpServletRequest().getAttribute(KEY_THROWABLE) instanceof Throwable) {
			return (Throwable) getHttpServletRequest().getAttribute(KEY_THROWABLE);
		}
		return null;
	}

	/**
	 * 设置错误对象
	 * 
	 * @param t
	 *            错误对象
	 */
	public void setThrowable(Throwable t) {
		getHttpServletRequest().setAttribute(KEY_THROWABLE, t);
	}

	/**
	 * 获得上传文件信息,file 为文件名 或 File
	 * 
	 * @param request
	 * @param file
	 * @return
	 */
	public File getFile(HttpServletRequest request, Object file) {
		if (file == null || request == null) {
			return null;
		}
		if (file instanceof File) {
			return (File) file;
		}
		// Uploads are looked up in a map under the request attribute "__FILES__", keyed by the
		// string form of the argument; a missing entry returns null.
		if (request.getAttribute("__FILES__") instanceof Map<?, ?>) {
			@SuppressWarnings("unchecked")
			Map<String, JexDataFile> map = (Map<String, JexDataFile>) request.getAttribute("__FILES__");
			return map.get(file.toString());
		}
		return null;
	}

	/**
	 * 获得上传文件信息
	 * 
	 * @param request
	 * @param file
	 * @return
	 */
	@Deprecated
	public File getUpLoadFile(HttpServletRequest request, Object file) {
		return getFile(request, file);
	}

	/**
	 * 获得上传文件文件名 Object 可是以下类型 JexDataFile 获得 request中的 key值
	 * 
	 * @param request
	 * @param obj
	 * @return
	 */
	@Deprecated
	public String getUpLoadFileName(HttpServletRequest request, Object obj) {
		if (obj == null || request == null) {
			return null;
		}
		if (obj instanceof JexDataFile) {
			return ((JexDataFile) obj).getFileName();
		}
		if (obj instanceof File) {
			return ((File) obj).getName();
		}
		if (request.getAttribute("__FILES__") instanceof Map<?, ?>) {
			@SuppressWarnings("unchecked")
			Map<String, JexDataFile> map = (Map<String, JexDataFile>) request.getAttribute("__FILES__");
			JexDataFile jexFile = map.get(obj.toString());
			return jexFile != null ? jexFile.getFileName() : null;
		}
		return null;
	}

	public File getNextFile(File file) {
		// A JexDataFile links to a child file, so callers can walk several uploads through this
		// method; a plain File ends the chain with null.
		if (file instanceof JexDataFile) {
			return ((JexDataFile) file).getChildFile();
		}
		return null;
	}

	public String getFileName(File file) {
		if (file instanceof JexDataFile) {
			return ((JexDataFile) file).getFileName();
		}
		return file.getName();
	}

	public void put(String key, Object value) {
		_request.setAttribute(key, value);
	}

	public Object get(String key) {
		return _request.getAttribute(key);
	}

	/**
	 * 转换为自定义输出模式
	 * <p/>
	 * JSP 将缓冲区输出
	 * 
	 * @See endBuffer
	 * @param out
	 */
	public void startBuffer(Writer out) throws IOException {
		((WebResponse) _response).getJexActionWriter().startBuffer();
		// Clearing the JspWriter drops any page content already written, so the buffer starts
		// empty.
		if (out instanceof JspWriter) {
			((JspWriter) out).clear();
		}

	}

	/**
	 * 替换还原为标准输出模式
	 * <p/>
	 * JSP 将缓冲区输出
	 * 
	 * @See startBuffer
	 * @param out
	 */
	public void endBuffer(Writer out) throws IOException {
		// The flush comes first so that text still pending in the writer lands in the buffer
		// before the writer goes back to normal output.
		out.flush();
		((WebResponse) getHttpServletResponse()).getJexActionWriter().endBuffer();
	}

	public String getBufferString(Writer out) {
		// The out argument is not used; the text comes from the action writer's toString.
		return ((WebResponse) getHttpServletResponse()).getJexActionWriter().toString();
	}

	public JexData getInputDomain() {
		return _inputData;
	}

	public void setSessionValue(HttpSession session, String key, Object obj) {
		// In debug mode a JexData is stored as a JSON string and its class name is stored beside
		// it, for example keys "user" and "user__RESOURCE__". Any other value, or any value when
		// not in debug mode, is stored as it is.
		if (JexSystem.isDebugMode() && obj instanceof JexData) {
			JexData input = (JexData) obj;
			session.setAttribute(key + KEY_RESOURCE_CLASS, input.getClass().getName());
			session.setAttribute(key, DomainUtil.toJSONString(input));
		} else {
			session.setAttribute(key, obj);
		}
	}

	public Object getSessionValue(HttpSession session, String Key) {
		return session.getAttribute(Key);
	}

	public JexData createResultDomain() {
		// This needs an input domain to be set first; the result is derived from it through
		// createReverseData.
		return _inputData.createReverseData();
	}

	/**
	 * 设置输出流资源
	 * 
	 * @param stream
	 *            流对象
	 * @param resultType
	 *            类型
	 * @see #getResultType()
	 * 
	 * @see #getResultStream()
	 */
	@Deprecated
	public void setResult(InputStream stream, String resultType) {
		_resultInput = stream;
		_strResultType = resultType;
	}

	/**
	 * 设置结果数据域类型输出
	 * 
	 * @param data
	 *            结果域
	 * @see #getResultData()
	 */
	public void setResult(JexData data, String resultType) {
		_resultData = data;
		_strResultType = resultType;
	}

	/**
	 * 设置结果数据域 默认输出
	 * 
	 * @param data
	 *            数据域
	 * @see #getResultData()
	 */
	public void setResult(JexData data) {
		// The result type is left unchanged, so a type set earlier still applies.
		_resultData = data;
	}

	/**
	 * 获取结果域对象
	 * 
	 * @return 获取结果的数据域
	 * @see #setResult(JexData)
	 */
	public JexData getResultData() {
		return _resultData;
	}

	/**
	 * 获取结果输出流
	 * 
	 * @return 获取结果流
	 * @see #setResult(InputStream, String)
	 */
	public InputStream getResultStream() {
		return _resultInput;
	}

	/**
	 * 获取结果类型
	 * 
	 * @return 返回结果类型
	 */
	public String getResultType() {
		return _strResultType;
	}

	public JexLogger getLogger() {
		return _LOG;
	}

	public HttpServletRequest getHttpServletRequest() {
		return _request;
	}

	public HttpServletResponse getHttpServletResponse() {
		return _response;
	}

	/**
	 * 获得 path Url
	 */
	public String getPathURL() {
		return _strPagURL;
	}

	/**
	 * 设置 pathUrl
	 * 
	 * @param strPathUrl
	 */
	public void setPathURL(String strPathUrl) {
		_strPagURL = strPathUrl;
	}

	/**
	 * 是否默认输出
	 * 
	 * @return
	 */
	public boolean isDefaultResult() {
		return VALUE_RESULT_DEFAULT.equals(getResultType());
	}

	/**
	 * 根据当前服务获取系统参数表
	 * 
	 * @return 服务系统参数
	 */
	public Config getConfig() {
		JexContextWeb context = JexContextWeb.getContext(false);
		// Service-specific config is used only when a web context exists and its service info is a
		// WebServiceInfo; otherwise the system-wide config is returned.
		if (context != null && context.getServiceInfo() instanceof WebServiceInfo) {
			WebServiceInfo pluginInfo = (WebServiceInfo) context.getServiceInfo();
			return pluginInfo.getConfig();
		}
		return JexSystemConfig.getInstance().getConfig();
	}

	public void close() {

		// Only the request attribute is removed; the fields of this object stay set for anyone
		// still holding a reference.
		if (_request != null) {
			_request.removeAttribute(KEY_UTIL);
		}
	}

}
