/*
 * Builds web file paths for a service from its package and id plus a configured prefix and suffix,
 * and returns a path only when that file exists under the web context root.
 */
package jex.web.sys;

import java.io.File;

import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.sys.info.impl.ServiceInfo;
import jex.web.JexSystemWeb;

public class WebServiceInfoUtil {

	private static JexLogger LOG = JexLogFactory.getLogger(WebServiceInfoUtil.class);

	public static String getActionFile(final ServiceInfo info) {
		// BCS services use the BCS prefix and suffix instead of the action ones.
		if (info instanceof WebBCSInfo) {
			return getFile(info, JexSystemWeb.getBCSPrefix(), JexSystemWeb.getBCSSuffix());
		}

		return getFile(info, JexSystemWeb.getActionPrefix(), JexSystemWeb.getActionSuffix());
	}

	public static String getViewFile(final ServiceInfo info) {
		return getFile(info, JexSystemWeb.getViewPrefix(), JexSystemWeb.getViewSuffix());
	}

	public static String getFile(final ServiceInfo info, final String prefix, final String suffix) {
		String strResult = toWebName(info, prefix, suffix);

		File file = new File(JexSystemWeb.getContextRoot(), strResult);

		// Returns the relative web name, not the absolute file path, and null when the file is
		// missing.
		if (file.exists()) {
			return strResult;
		}

		if (LOG.isDebug()) {
			LOG.debug("WebServiceInfoUtil.getFile:false:", file.getAbsolutePath());
		}

		return null;
	}

	/**
	 * 서비스 액션/VIEW 저장명을 변환함
	 */
	public static String toWebName(final ServiceInfo info, final String prefix, final String suffix) {
		String strResult = null;

		// For example, package "a.b", id "S01", no prefix and suffix ".jsp" give "a/b/S01.jsp"
		// with a "/" separator, which becomes "/a/b/S01.jsp" below. The package part uses the
		// platform separator, but the leading-character check looks only for '/'.
		strResult = new StringBuilder().append(info.getPakage().replace('.', File.separatorChar)).append(File.separator).append(info.getId())
				.toString();

		if (prefix != null) {
			strResult = new StringBuilder().append(prefix).append(strResult).toString();
		}

		if (suffix != null) {
			strResult = new StringBuilder().append(strResult).append(suffix).toString();
		}

		if (strResult.charAt(0) != '/') {
			strResult = new StringBuilder().append('/').append(strResult).toString();
		}

		return strResult;
	}
}
