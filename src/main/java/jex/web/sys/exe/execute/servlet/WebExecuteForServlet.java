/*
 * Lets a servlet act as an IWebExecute by passing each request straight to the servlet instance
 * that a ServletInfo holds.
 */
package jex.web.sys.exe.execute.servlet;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jex.web.sys.exe.IWebExecute;

public class WebExecuteForServlet implements IWebExecute
{
	private ServletInfo _info = null;
	public WebExecuteForServlet(ServletInfo info)
	{
		super();
		_info = info;
	}
	public void execute(ServletContext servletContext, HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException
	{
		// The instance is fetched from the info on every call, and any IOException or
		// ServletException from service reaches the caller unchanged.
		_info.getInstance().service(req, res);
	}
}
