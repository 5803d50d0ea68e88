/*
 * Turns servlet and filter init parameters, and HTTP request content, into maps. For a request it
 * first looks for a JSON payload: the raw body for octet-stream or JSON content types, otherwise
 * the "_JSON_" parameter. That payload may be decrypted, is URL-decoded when it does not start
 * with a brace, and is then parsed. With no payload, parserRequest builds the map from the form
 * parameters, using the JexData item types to group "prefix:field" names.
 */
package jex.web.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;

import jex.data.JexData;
import jex.data.crypt.DataCryptManager;
import jex.data.crypt.IDataCrypt;
import jex.data.item.DataItem;
import jex.enums.JexDataFieldType;
import jex.json.JSONObject;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.util.CamelCaseMap;
import jex.util.StreamUtil;
import jex.util.StringUtil;

public class WebUtil {

	/**
	 * Content-type marker meaning the JSON payload is encrypted and must be decrypted before
	 * parsing.
	 */
	public static final String KEY_JEX_ENCRYPT = "jex-encrypt";

	private static JexLogger LOG = JexLogFactory.getLogger(WebUtil.class);

	/**
	 * 将 ServletConfig 转换为Map
	 * 
	 * @param config
	 * @return
	 */
	public static Map<String, String> toMap(ServletConfig config) {
		Enumeration enu = config.getInitParameterNames();
		Map<String, String> result = new CamelCaseMap();
		while (enu.hasMoreElements()) {
			String strKey = (String) enu.nextElement();
			String strValue = config.getInitParameter(strKey);
			// Parameters whose value is null are skipped, so the map holds only names that have
			// values.
			if (strValue != null) {
				result.put(strKey, strValue);
			}
		}
		return result;
	}

	/**
	 * @param config
	 * @return
	 */
	public static Map<String, String> toMap(FilterConfig config) {
		Enumeration enu = config.getInitParameterNames();
		Map<String, String> result = new CamelCaseMap();
		while (enu.hasMoreElements()) {
			String strKey = (String) enu.nextElement();
			String strValue = config.getInitParameter(strKey);
			if (strValue != null) {
				result.put(strKey, strValue);
			}
		}
		return result;
	}

	public static Map<Object, Object> toMap(HttpServletRequest request) throws UnsupportedEncodingException, IOException {
		return toMap(null, request);
	}

	/**
	 * 将HttpServletRequest 转换为 Map
	 * 
	 * @param request
	 * @return
	 * @throws IOException
	 * @throws UnsupportedEncodingException
	 */
	public static Map<Object, Object> toMap(JexData data, HttpServletRequest request) throws UnsupportedEncodingException,
			IOException {
		return toMap(data, request, null);
	}

	/**
	 * 将HttpServletRequest 转换为 Map
	 * 
	 * @param request
	 * @return
	 * @throws IOException
	 * @throws UnsupportedEncodingException
	 */
	public static Map<Object, Object> toMap(JexData data, HttpServletRequest request, String encryptId)
			throws UnsupportedEncodingException, IOException {
		Map<Object, Object> result = null;
		String strJSON = null;
		if (request.getContentType() != null
				&& ("application/octet-stream".equalsIgnoreCase(request.getContentType()) || request.getContentType()
						.indexOf("application/json") != -1)) {
			// A body with unknown (-1) or zero length leaves strJSON null, so the request falls
			// through to form-parameter parsing.
			if (request.getContentLength() > 0) {
				byte[] buff = StreamUtil.loadStream(request.getInputStream(), request.getContentLength());
				if (request.getCharacterEncoding() != null) {
					strJSON = new String(buff, request.getCharacterEncoding());
				} else {
					// With no request charset, the bytes are decoded with the platform default
					// charset.
					strJSON = new String(buff);
				}
			}
		} else {
			strJSON = request.getParameter("_JSON_"); //$NON-NLS-1$

		}
		if (!StringUtil.isBlank(strJSON)) {
			strJSON = strJSON.trim();
			if (LOG.isDebug()) {
				LOG.debug("INPUT _JSON_ ::" + strJSON); //$NON-NLS-1$
			}
			String strContextType = request.getContentType();
			// The crypt id comes from the Content-Encoding header, falling back to the caller's
			// encryptId. The payload is URL-decoded before it is decrypted.
			if (strContextType != null && strContextType.indexOf(KEY_JEX_ENCRYPT) != -1) {
				String strContextEncoding = request.getHeader("Content-Encoding");
				if (StringUtil.isBlank(strContextEncoding)) {
					strContextEncoding = encryptId;
				}
				if (request.getCharacterEncoding() != null) {
					strJSON = URLDecoder.decode(strJSON, request.getCharacterEncoding());
				} else {
					strJSON = URLDecoder.decode(strJSON);
				}
				IDataCrypt crypt = DataCryptManager.getInstance().getDataCrypt(strContextEncoding, true, false);
				strJSON = crypt.decrypt(strJSON);
				LOG.debug("Decrypt _JSON_ ::" + strJSON);
			}
			// A payload that does not start with '{' is treated as URL-encoded:
			// "%7B%22a%22%3A1%7D" becomes {"a":1}. A "charset" header takes precedence over the
			// request encoding.
			if (strJSON.charAt(0) != '{') {
				if (StringUtil.isBlank(request.getHeader("charset"))) {
					strJSON = request.getCharacterEncoding() != null ? URLDecoder.decode(strJSON, request.getCharacterEncoding()) : URLDecoder.decode(strJSON);
				} else {
					strJSON = URLDecoder.decode(strJSON, request.getHeader("charset"));
				}
				if (LOG.isDebug()) {
					LOG.debug("INPUT DEC _JSON_ ::" + strJSON); //$NON-NLS-1$
				}
			}
			result = JSONObject.fromObject(strJSON);
		} else {
			// With no JSON payload, the map is built from the individual request parameters.
			result = parserRequest(data, request);
			if (LOG.isDebug()) {
				LOG.debug("Request To Map : ", result);
			}
		}
		return result;
	}

	/**
	 * Builds the map from request parameters, keeping only the first value of plain names. For
	 * "prefix:field" names where prefix is a RECORD item, the i-th value goes into the i-th row
	 * map. For example, list:name=a&list:name=b&list:age=1 gives list=[{name=a, age=1}, {name=b}].
	 * A COMMON or DATA prefix yields one nested map holding first values. If the prefix is unknown
	 * or data is null, the whole key is kept as is. Other field types drop the parameter.
	 */
	protected static Map<Object, Object> parserRequest(JexData data, HttpServletRequest request) {
		Map<Object, Object> result = new HashMap<Object, Object>();
		Map paramMap = null;
		Enumeration enu = request.getParameterNames();
		List records = null;
		String strKey = null;
		String strSubId = null;
		String[] strValues = null;
		int nIndex = 0;
		while (enu != null && enu.hasMoreElements()) {
			strKey = (String) enu.nextElement();
			strValues = request.getParameterValues(strKey);
			if (strValues == null || strValues.length < 1) {
				continue;
			}
			// Only the first colon splits the name, so "a:b:c" gives prefix "a" and field "b:c".
			nIndex = strKey.indexOf(":"); //$NON-NLS-1$
			if (nIndex != -1) {
				strSubId = strKey.substring(0, nIndex);
				DataItem item = data != null ? data._getDataItem(strSubId) : null;
				if (item == null) {
					result.put(strKey, strValues[0]);
					continue;
				}
				strKey = strKey.substring(nIndex + 1);
				if (item.getFieldType() == JexDataFieldType.RECORD) {
					records = (List) result.get(strSubId);
					if (records == null) {
						records = new LinkedList();
						result.put(strSubId, records);
					}
					for (int i = 0; i < strValues.length; i++) {
						// Rows are shared across fields, so the fields of one record line up by
						// the order of their values.
						if (i < records.size()) {
							paramMap = (Map) records.get(i);
						} else {
							paramMap = new HashMap();
							records.add(paramMap);
						}
						paramMap.put(strKey, strValues[i]);
					}
				} else if (item.getFieldType() == JexDataFieldType.COMMON || item.getFieldType() == JexDataFieldType.DATA) {
					paramMap = (Map) result.get(strSubId);
					if (paramMap == null) {
						paramMap = new HashMap();
						result.put(strSubId, paramMap);
					}
					paramMap.put(strKey, strValues[0]);
				}
			} else {
				result.put(strKey, strValues[0]);
			}
		}
		return result;
	}

}
