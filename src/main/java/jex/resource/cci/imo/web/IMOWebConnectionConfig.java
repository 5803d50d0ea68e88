/*
 * Holds the URL prefix and suffix for one resource spec, read once from the spec attributes
 * urlPrefix and urlSuffix and cached by spec id in a shared concurrent map, so every later lookup
 * for the same id returns the same object.
 */
package jex.resource.cci.imo.web;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jex.resource.ResourceSpec;
import jex.util.StringUtil;

public class IMOWebConnectionConfig {

	public static final String KEY_PREFIX = "urlPrefix";
	public static final String KEY_SUFFIX = "urlSuffix";

	private static Map<String, IMOWebConnectionConfig> _pool = new ConcurrentHashMap<String, IMOWebConnectionConfig>();

	private String _strUrlPrefix = "/WEB-INF/imo";
	private String _strUrlSuffix = ".jsp";


	public static IMOWebConnectionConfig parserConfig(ResourceSpec spec) {
		IMOWebConnectionConfig result = _pool.get(spec.getId());
		if(result == null) {
			result = new IMOWebConnectionConfig(spec);
			_pool.put(spec.getId(), result);
		}
		return result;
	}

	private IMOWebConnectionConfig(ResourceSpec spec) {
		// A missing attribute keeps the default; a present one is trimmed, so " .jspx " becomes
		// ".jspx".
		String strTmp = spec.getAttribute(KEY_PREFIX);
		if(strTmp != null) {
			_strUrlPrefix = StringUtil.null2void(strTmp).trim();
		}

		strTmp = spec.getAttribute(KEY_SUFFIX);
		if(strTmp != null) {
			_strUrlSuffix = StringUtil.null2void(strTmp).trim();
		}

	}

	public String getUrlPrefix() {
		return _strUrlPrefix;
	}

	public String getUrlSuffix() {
		return _strUrlSuffix;
	}
}
