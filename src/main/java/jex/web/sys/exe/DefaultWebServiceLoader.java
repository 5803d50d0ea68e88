/*
 * Maps a request to its service by the last URI segment: "_code" gets a fixed code service, and
 * any other id is looked up through JexSystemWeb.
 */
package jex.web.sys.exe;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jex.sys.info.impl.ServiceInfo;
import jex.web.JexSystemWeb;
import jex.web.sys.exe.execute.WebExecuteForCode;

public class DefaultWebServiceLoader implements IWebServiceLoader {

	/**
	 * Does nothing, because this loader needs no configuration.
	 */
	public void initiation(Map<String, String> config) throws Throwable {
	}

	public ServiceInfo getServiceInfo(HttpServletRequest request) {
		String strSvcId = getServiceId(request);
		if (isCodeService(strSvcId))
			return WebExecuteForCode.SERVICE;
		else
			return JexSystemWeb.getServiceInfo(strSvcId);
	}

	protected boolean isCodeService(String id) {
		return "_code".equals(id);
	}

	/**
	 * For "/app/order.do" the text after the last '/' is "order.do", and cutting at the first '.'
	 * gives "order".
	 */
	public String getServiceId(HttpServletRequest request) {
		String strId = request.getRequestURI();
		int n = 0;
		if ((n = strId.lastIndexOf('/')) != -1) {
			strId = strId.substring(n + 1);
		}
		if ((n = strId.indexOf('.')) != -1) {
			strId = strId.substring(0, n);
		}
		return strId;
	}

}
