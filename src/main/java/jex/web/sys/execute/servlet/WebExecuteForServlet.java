/*
 * Adapts a servlet held by a ServletInfo to IWebExecute, passing each request and response
 * straight to that servlet's service method.
 */
package jex.web.sys.execute.servlet;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jex.web.sys.IWebExecute;

public class WebExecuteForServlet implements IWebExecute {

	private ServletInfo _info = null;

	public WebExecuteForServlet(ServletInfo info) {
		_info = info;
	}

	public void execute(ServletContext servletContext, HttpServletRequest request, HttpServletResponse response)throws IOException, ServletException {
		// The servletContext argument goes unused, and getInstance is called again on every
		// request.
		_info.getInstance().service(request, response);

	}

}
