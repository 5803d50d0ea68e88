/*
 * Answers a request by setting only a fixed HTTP status and writing no body; ServletManager uses
 * one with 404 for unmatched URLs under its prefix.
 */
package jex.web.sys.exe.execute.servlet;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jex.web.sys.exe.IWebExecute;

public class WebExecuteForServletStatic implements IWebExecute
{
	int nStatus;
	public WebExecuteForServletStatic(int state)
	{
		nStatus = state;
	}
	@Override
	public void execute(ServletContext servletContext, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		response.setStatus(nStatus);
	}
	
}
