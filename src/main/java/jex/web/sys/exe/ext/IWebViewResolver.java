/*
 * Contract for turning a finished service call into a rendered page, with a setup step taking the
 * configuration map and a cleanup step around the view and error handlers.
 */
package jex.web.sys.exe.ext;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jex.data.JexData;
import jex.sys.info.impl.ServiceInfo;
import jex.web.ext.WebRequest;
import jex.web.ext.WebResponse;
import jex.web.util.WebCommonUtil;

public interface IWebViewResolver {

	public void initiation(Map<String, String> config);
	
	public void destroy();
	
	public void processView(ServiceInfo service, JexData input, JexData result, String nextPage, WebRequest request, WebResponse response) throws Throwable;
	
	public void processError(ServiceInfo errorService, WebCommonUtil util, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;
	
	/**
	 * Takes the error page path directly, while the ServiceInfo overload lets an implementation
	 * derive that path from the error service.
	 */
	public void processError(String errrorPage, WebCommonUtil util, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;
}
