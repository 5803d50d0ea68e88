/*
 * Picks the service for an HTTP request from an id taken from the request URI. The id "_code" maps
 * to WebExecuteForCode.SERVICE, and any other id is looked up through JexSystemWeb.getServiceInfo.
 */
package jex.web.sys;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jex.sys.info.impl.ServiceInfo;
import jex.web.JexSystemWeb;
import jex.web.sys.execute.WebExecuteForCode;

/**
 * 기본  loader
 * 
 *
 */
public class DefaultWebServiceLoader implements IWebServiceLoader {
	public DefaultWebServiceLoader() {
	}
	
	public void initiation(Map<String, String> config) throws Throwable {
	}
	
	public ServiceInfo getServiceInfo(HttpServletRequest request) {
		String strSvcId = getServiceId(request);
		if (isCodeService(strSvcId)) {
			return WebExecuteForCode.SERVICE;
		}
		return JexSystemWeb.getServiceInfo(strSvcId);
	}
	
	protected boolean isCodeService(String id) {
		return "_code".equals(id);
	}
	
	public String getServiceId(HttpServletRequest request) {
		//service id 를 구한다.
		String strId = request.getRequestURI();
		//SP-S0003.s 와 같은 형태로 온다면 SP-S0003으로 취급해준다.
		int n;
		// The path is cut at the last slash first, so a dot in a directory name is never used as
		// the suffix cut.
		if ((n=strId.lastIndexOf('/'))!=-1) {
			strId = strId.substring(n+1);
		}
		// Cutting at the first dot turns "/app/SP-S0003.s" into "SP-S0003", and "a.b.c" into "a".
		if ((n=strId.indexOf('.'))!=-1) {
			strId = strId.substring(0, n);
		}
		return strId;
	}
}
