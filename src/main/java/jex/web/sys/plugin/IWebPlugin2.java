/*
 * Task contract for a web plugin that handles an HTTP request in two steps, an authorization check
 * and the execution, each able to throw the framework's web and business exceptions.
 */
package jex.web.sys.plugin;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jex.exception.JexBIZException;
import jex.exception.JexException;
import jex.task.ITask;
import jex.web.exception.JexWebBIZException;
import jex.web.exception.JexWebException;

public interface IWebPlugin2 extends ITask {

	public void checkAuth(HttpServletRequest request,
			HttpServletResponse response) throws JexWebBIZException,
			JexWebException, JexException, JexBIZException;

	/**
	 * Unlike checkAuth, execute may also throw any Throwable.
	 */
	public void execute(HttpServletRequest request, HttpServletResponse response)
			throws JexWebBIZException, JexWebException, JexException,
			JexBIZException, Throwable;
}
