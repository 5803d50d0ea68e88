/*
 * Runs one web request through a fixed pipeline: execute wraps the servlet objects through
 * subclass factories, resolves the service through the configured loader, and builds a context
 * that copies request attributes and may send no-cache headers. It then attaches input data,
 * handles multipart bodies, and enters processService, which fills the data from the request map,
 * checks authority and required items, and calls processServiceImpl. setConfig chooses the
 * formatter class, service loader and no-cache flag, so it has to run before execute; otherwise
 * the loader is null and the lookup fails. Failures are logged and handed to processThrowable.
 */
package jex.web.sys;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jex.data.JexData;
import jex.data.impl.JexDataRecordList;
import jex.data.item.DataItem;
import jex.exception.IJexExceptionInfo;
import jex.exception.JexRuntimeException;
import jex.json.JSONObject;
import jex.json.parser.JSONParser;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.sys.ErrorManager;
import jex.sys.JexSystem;
import jex.sys.info.impl.ServiceInfo;
import jex.util.DomainUtil;
import jex.util.JexUtil;
import jex.util.StringUtil;
import jex.web.JexContextWeb;
import jex.web.WebClassManager;
import jex.web.data.JexDataWeb;
import jex.web.data.formatter.IWebDataFormatter;
import jex.web.ext.WebRequest;
import jex.web.ext.WebResponse;
import jex.web.sys.formatter.DefaultWebDataFormatter;
import jex.web.util.WebCommonUtil;
import jex.web.util.WebUtil;

/**
 * Subclasses supply the request and response wrappers, init, the service body and the error
 * handling, while this class owns the shared steps around them.
 */
public abstract class WebExecute implements IWebExecute {

	public static final String KEY_JEX_PLUGIN_PATH = "WEB-INF/jex/plugins";

	/**
	 * processFilterChain stores this executor on the request under this name.
	 */
	public static final String KEY_JEX_EXECUTER = "__JexWebExecute__";

	public static final String KEY_INIT_PAGE = "__INIT_PAGE__";

	public static final String KEY_REQUEST = "__ORG_REQUEST__";

	public static final String KEY_RESPONSE = "__ORG_RESPONSE__";

	/**
	 * If a replacement request or response is stored under these attribute names,
	 * getHttpServletRequest and getHttpServletResponse return it instead, so error handling uses
	 * the replacement.
	 */
	public static final String KEY_NEW_REQUEST = "__NEW_REQUEST__";

	public static final String KEY_NEW_RESPONSE = "__NEW_RESPONSE__";

	/**
	 * setConfig reads these three config keys: a formatter class name, a service loader class name
	 * and the no-cache flag.
	 */
	public static final String KEY_JSON_FORMAT = "formatter";

	public static final String KEY_SERVICE_LOADER = "serviceLoader";

	public static final String KEY_NO_CACHE = "NO_CACHE";

	protected static final int VALUE_STR_TRC_BR_NO = 1;

	protected static JexLogger LOG = JexLogFactory.getLogger(WebExecute.class);

	private Map<String, String> _config = null;

	private String _strContextRoot = null;

	/**
	 * createFormatter instantiates this once per request; it stays null until setConfig runs with
	 * a non-null map.
	 */
	private Class<?> _formatClass = null;

	private String _strId = null;

	private MultipartUtil _mUtil = null;

	private boolean _bNoCache = false;

	private IWebServiceLoader _serviceLoader = null;

	public void setId(String id) {
		// The id can be set only once; a second call throws, even with the same value.
		if (_strId != null) {
			throw new IllegalStateException("exeucte id not null");
		}
		_strId = id;
	}

	public String getId() {
		return _strId;
	}

	public void setConfig(Map<String, String> config) {
		_config = config;
		if (_config != null) {
			// The multipart helper is initialised from the same map before the other keys are
			// read.
			getMultipartUtil().init(config);

			if (config.get(KEY_JSON_FORMAT) != null) {
				try {
					// Instantiating once here makes setConfig fail when the class cannot be
					// created; the instance itself is discarded.
					_formatClass = Class.forName(config.get(KEY_JSON_FORMAT));

					// 인스턴스 생성 가능한지 확인
					_formatClass.newInstance();

					if (LOG.isInfo()) {
						LOG.info(new StringBuilder("JSON Formatter :: ").append(_formatClass.getName()).toString());
					}
				} catch (Throwable e) {
					if (LOG.isError()) {
						LOG.error(e);
					}
					// Any load or instantiation failure is rethrown wrapped, so configuration
					// stops here.
					throw new JexRuntimeException(e);
				}
			} else {
				_formatClass = DefaultWebDataFormatter.class;
			}

			_bNoCache = StringUtil.toBoolean(config.get(KEY_NO_CACHE));
			LOG.debug("HttpResponse No-Cache : ", _bNoCache);

			if (config.get(KEY_SERVICE_LOADER) != null) {
				try {
					// A class that does not implement IWebServiceLoader fails at this cast and is
					// rethrown like any other load error.
					_serviceLoader = (IWebServiceLoader) Class.forName(config.get(KEY_SERVICE_LOADER)).newInstance();
				} catch (Throwable e) {
					if (LOG.isError()) {
						LOG.error(e);
					}

					throw new JexRuntimeException(e);
				}
			} else {
				_serviceLoader = new DefaultWebServiceLoader();
			}
		}

		// This can only be reached with a null config, because a non-null config always sets a
		// formatter class.
		if (_formatClass == null) {
			LOG.debug("JSON Formatter Null ");
		}

	}

	protected MultipartUtil getMultipartUtil() {
		// The helper is created on first use so setConfig, execute and destroy share one instance;
		// destroy sets it back to null.
		if (_mUtil == null) {
			_mUtil = new MultipartUtil();
		}
		return _mUtil;
	}

	public Map<String, String> getConfig() {
		return _config;
	}

	protected void printDebug(HttpServletRequest req, HttpServletResponse res) {
		if (LOG.isDebug()) {
			Enumeration<?> enu = req.getHeaderNames();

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
				strKey = (String) enu.nextElement();
				LOG.debug(strKey + " :: " + req.getParameter(strKey));
			}

			LOG.debug("Request Parameter End ====================================");
		}
	}

	protected IWebServiceLoader getWebServiceLoader() {
		return _serviceLoader;
	}

	protected void removeCache(ServiceInfo service, HttpServletRequest request, HttpServletResponse response) {
		// Caching is disabled when either the global flag is on or the service itself carries a
		// NO_CACHE attribute.
		if (isNoCache() || StringUtil.toBoolean(service.getAttribute(KEY_NO_CACHE), false)) {
			removeCache(request, response);
		}
	}

	protected void removeCache(HttpServletRequest request, HttpServletResponse response) {
		String strHttpVersion = request.getProtocol();

		if ("HTTP/1.0".equals(strHttpVersion)) {
			response.setDateHeader("Expires", -1);
			response.setHeader("Pragma", "no-cache");
		} else {
			response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
			response.setHeader("Pragma", "no-cache");
			response.setDateHeader("Expires", 0);
		}
	}

	protected JexData createInputData(ServiceInfo service, HttpServletRequest request) throws IOException {

		// Returning null here makes execute build a JexDataWeb from the request parameters
		// instead.
		JexData input = service.createInputData();

		return input;
	}

	public void execute(ServletContext servletContext, HttpServletRequest req, HttpServletResponse res)
			throws IOException, ServletException {

		JexContextWeb context = null;

		WebRequest request = null;
		WebResponse response = null;
		ServiceInfo service = null;
		JexData input = null;

		boolean bPrintDebug = false;

		try {
			request = createJexWebRequest(servletContext, req);
			response = createJexWebResponse(res);

			// Service정보 얻기
			service = getServiceInfo(request);

			// Context 생성 및 초기화
			context = initJexContext(service, request, response);

			printDebug(req, res);
			// Marks the dump as done so the catch block does not print the request a second time.
			bPrintDebug = true;

			request.setViewMode();
			response.setViewMode();

			// InputData 생성
			input = createInputData(service, request);

			// 생성된 InputData가 없으면, 요청 PARAMETER로 생성
			if (input == null) {
				LOG.debug("***********************************************");
				LOG.debug("JEXDATA :", service.getId(), ":", service, ":JexDataWeb@", request);
				LOG.debug("***********************************************");
				input = new JexDataWeb(service.getId(), request);
			} else {
				LOG.debug("***********************************************");
				LOG.debug("JEXDATA :", service.getId(), ":", service, ":", input.getClass());
				LOG.debug("***********************************************");
			}

			// The data is stored on the request because processService reads it back with
			// getJexData.
			request.setJexData(input);

			// 멀티 파트일 경우, 처리해야 함...
			if (getMultipartUtil().isMultipart(request)) {
				getMultipartUtil().process(request, response);
			}

			processFilterChain(request, response, service);
		} catch (Throwable t) {

			if (!bPrintDebug) {
				printDebug(req, res);
			}

			if (LOG.isInfo()) {
				// At info level each exception in the cause chain is printed to standard output
				// with a separator line after it.
				Throwable ttest = t;
				while (ttest != null) {
					ttest.printStackTrace(System.out);
					System.out.println("=============");
					ttest = ttest.getCause();
				}
				if (service != null) {
					LOG.error("call service :: " + service.getId() + "::" + service.getName(), t);
				}
			} else if (LOG.isError()) {
				LOG.error(t);
			}

			if (response != null) {
				response.setViewMode();
			}

			// The unwrapped original exception decides the status: only code JEXS3000001 sets 404
			// on the raw response, and every other error leaves the status as it is.
			Throwable org = ErrorManager.getOriginalException(t);
			if (org instanceof IJexExceptionInfo) {

				IJexExceptionInfo je = (IJexExceptionInfo) org;

				if ("JEXS3000001".equals(je.getCode())) {
					res.setStatus(HttpServletResponse.SC_NOT_FOUND);
				}
			}

			// 에러일 경우에만 처리...
			if (request != null && response != null) {
				processThrowable(getHttpServletRequest(request), getHttpServletResponse(request, response), t);
			} else {
				processThrowable(req, res, t);
			}

		} finally {
			if (response != null) {
				response.close();
			}

			// Errors from closing the context are swallowed so they cannot replace the result of
			// the request.
			if (context != null && context.isAutoClose()) {
				try {
					context.close();
				} catch (Throwable e) {
				}
			}
		}

	}

	protected ServiceInfo getServiceInfo(HttpServletRequest request) {
		return getWebServiceLoader().getServiceInfo(request);
	}

	protected HttpServletRequest getHttpServletRequest(HttpServletRequest request) {
		if (request.getAttribute(KEY_NEW_REQUEST) instanceof HttpServletRequest) {
			return (HttpServletRequest) request.getAttribute(KEY_NEW_REQUEST);
		}

		return request;
	}

	protected HttpServletResponse getHttpServletResponse(HttpServletRequest request, HttpServletResponse response) {
		if (request.getAttribute(KEY_NEW_RESPONSE) instanceof HttpServletResponse) {
			return (HttpServletResponse) request.getAttribute(KEY_NEW_RESPONSE);
		}

		return response;
	}

	protected void setJexData(ServiceInfo service, JexData data, WebRequest request, WebResponse response)
			throws UnsupportedEncodingException, IOException {

		if (data != null) {
			// WebUtil.toMap converts the request into a map, and setData copies that map into the
			// data.
			setData(service, request, response, data, WebUtil.toMap(data, request));
		}
	}

	protected JSONObject toJSONObject(HttpServletRequest request, HttpServletResponse response, String jsonString) {
		return JSONObject.fromObject(jsonString);
	}

	protected void setData(ServiceInfo service, HttpServletRequest request, HttpServletResponse response, JexData data, Map<?, ?> map) {
		Map<?, ?> mapTmp = map;

		// If the map holds a nested map under the data id, that inner map is used. For example,
		// {"S01": {"a": "1"}} with data id S01 parses only {"a": "1"}.
		Object obj = mapTmp.get(data._getId());
		if (obj instanceof Map) {
			mapTmp = (Map<?, ?>) obj;
		}

		// The formatter can be null when none is configured or creation failed.
		JSONParser.parser(createFormatter(request, response), data, mapTmp);

		if (LOG.isDebug()) {
			LOG.debug(data._getId(), " Domain :", data);
		}
	}

	protected void parserJSON(Map<?, ?> json, JexData data) {
		// Null keys and null values are skipped, lists become sub-record lists, and only keys that
		// name a field of the data are set.
		if (json == null) {
			return;
		}

		Iterator<?> ite = json.keySet().iterator();

		String strKey = null;
		Object objValue = null;

		while (ite.hasNext()) {
			strKey = (String) ite.next();
			if (strKey == null) {
				continue;
			}

			objValue = json.get(strKey);
			if (objValue == null) {
				continue;
			}

			if (objValue instanceof List) {
				parserJSON((List<?>) objValue, strKey, data);
				continue;
			}

			// For array values only the first element is kept; for example, {"name": ["a", "b"]}
			// sets name to "a".
			if (JexUtil.isArray(objValue)) {
				objValue = ((Object[]) objValue)[0];
			}

			if (LOG.isDebug()) {
				LOG.debug("parserJSON :: " + strKey + "::" + objValue);
			}

			if (DomainUtil.hasField(data, strKey, true)) {
				DomainUtil.setValue(data, strKey, objValue);
			}
		}
	}

	protected void parserJSON(List<?> list, String id, JexData parent) {
		if (list == null || list.size() < 1) {
			return;
		}

		Object obj = null;
		DataItem item = parent._getDataItem(id);

		// A list is converted only when the parent has an item with that id and the item has a
		// non-blank resource; otherwise the field is left untouched.
		if (item == null || StringUtil.isBlank(item.getResource())) {
			return;
		}

		JexData data = null;
		JexDataRecordList subList = new JexDataRecordList();
		for (int i = 0; i < list.size(); i++) {
			obj = list.get(i);

			// Elements that are not maps are skipped. The field is still replaced by the record
			// list, even if no element was a map.
			if (obj instanceof Map) {
				data = parent.createSubData(item.getId());
				parserJSON((Map<?, ?>) obj, data);
				subList.add(data);
			}
		}
		DomainUtil.setValue(parent, id, subList);
	}

	protected void processFilterChain(WebRequest request, WebResponse response, ServiceInfo service) throws Throwable {
		request.setAttribute(KEY_JEX_EXECUTER, this);
		request.setServiceInfo(service);

		processService(service, request, response);
	}

	protected boolean isNoCache() {
		return _bNoCache;
	}

	protected JexContextWeb initJexContext(ServiceInfo service, WebRequest request, WebResponse response) {
		JexContextWeb context = JexContextWeb.getContext(service, request, response);
		// The business UUID is seeded with the context's own UUID.
		context.setBIZUUId(context.getUUId());

		// attribute로 설정된 객체 context로 복사...
		Enumeration enu = request.getAttributeNames();

		if (enu != null && enu.hasMoreElements()) {
			Object objKey = null;
			Object objValue = null;

			while (enu.hasMoreElements()) {
				objKey = enu.nextElement();
				if (objKey == null) {
					continue;
				}

				objValue = request.getAttribute(objKey.toString());
				if (objValue == null) {
					continue;
				}

				// Only attributes with a non-null key and value are copied into the context.
				context.setAttribute(objKey, objValue);
			}
		}

		// No-cache headers are set here, before any output is produced.
		removeCache(service, request, response);

		return context;
	}

	/**
	 * Declared final so subclasses cannot skip the data fill, authority check and required-item
	 * check that run before processServiceImpl.
	 */
	public final void processService(ServiceInfo service, WebRequest request, WebResponse response) throws Throwable {

		JexData data = request.getJexData();

		if (data != null) {
			setJexData(service, data, request, response);
			WebCommonUtil.getInstace(request, response, data);
		} else {
			WebCommonUtil.getInstace(request, response);
		}

		// 사용자 권한 체크
		if (((WebClassManager) JexSystem.getClassManager()).getWebUserAuthority() != null) {
			((WebClassManager) JexSystem.getClassManager()).getWebUserAuthority().checkAuthority((WebServiceInfo) service, request, response);
		}

		if (JexSystem.isCheckRequired() && data != null) {
			int nMax = data._getItemSize();
			DataItem item = null;

			for (int i = 0; i < nMax; i++) {
				item = data._getDataItem(i);
				// The first required item whose value is null stops the request with JEXU3000007
				// and that item's id.
				if (item.isRequired()) {
					if (DomainUtil.getValue(data, item) == null) {
						throw new JexRuntimeException("JEXU3000007", new String[] { item.getId() });
					}
				}
			}
		}

		processServiceImpl(service, data, request, response);
	}

	public String getWebContextRoot() {
		return _strContextRoot;
	}

	public void setWebContextRoot(String root) {
		_strContextRoot = root;
	}

	public IWebDataFormatter createFormatter(HttpServletRequest request, HttpServletResponse response) {
		// The formatter is cached on the request under the IWebDataFormatter class name, so
		// repeated calls in one request reuse it. The method returns null when no class is
		// configured or creation fails.
		if (_formatClass == null) {
			if (LOG.isDebug()) {
				LOG.debug("FormatClass Null");
			}
			return null;
		} else if (request.getAttribute(IWebDataFormatter.class.getName()) != null) {
			if (LOG.isDebug()) {
				LOG.debug("FormatClass request.getAttribute :: ", request.getAttribute(IWebDataFormatter.class.getName()));
			}
			return ((IWebDataFormatter) request.getAttribute(IWebDataFormatter.class.getName()));
		}

		try {
			if (LOG.isDebug()) {
				LOG.debug("FormatClass create :: ", _formatClass);
			}
			IWebDataFormatter formatter = (IWebDataFormatter) _formatClass.newInstance();

			formatter.initiation(request, response);

			request.setAttribute(IWebDataFormatter.class.getName(), formatter);
			return formatter;
		} catch (Throwable e) {
			if (LOG.isError()) {
				LOG.error(e);
			}
			return null;
		}
	}

	public String getServiceId(HttpServletRequest request) {
		// Keeps the last path segment up to its first dot; for example, "/app/svc/AB01.jsp" gives
		// "AB01" and "/app/x.y.z" gives "x".
		String strId = request.getRequestURI();
		int n;

		if ((n = strId.lastIndexOf('/')) != -1) {
			strId = strId.substring(n + 1);
		}

		if ((n = strId.indexOf('.')) != -1) {
			strId = strId.substring(0, n);
		}

		return strId;
	}

	public abstract WebRequest createJexWebRequest(ServletContext servletContext, HttpServletRequest request);

	public abstract WebResponse createJexWebResponse(HttpServletResponse response);

	public abstract void init(Object config);

	public abstract void processServiceImpl(ServiceInfo service, JexData data, WebRequest request, WebResponse response) throws Throwable;

	public abstract void processThrowable(HttpServletRequest request, HttpServletResponse response, Throwable t)
			throws ServletException, IOException;

	public void destroy() {
		// Errors from destroying the helper are swallowed, and the field is cleared so a later
		// call to getMultipartUtil creates a new helper.
		if (_mUtil != null) {
			try {
				_mUtil.destroy();
			} catch (Throwable e) {
			}
			_mUtil = null;
		}
	}
}
