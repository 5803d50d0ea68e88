/*
 * Contract for configuring a loader and choosing the ServiceInfo that handles a request.
 */
package jex.web.sys.exe;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jex.sys.info.impl.ServiceInfo;

public interface IWebServiceLoader {

	void initiation(Map<String, String> config) throws Throwable;

	ServiceInfo getServiceInfo(HttpServletRequest request);

}
