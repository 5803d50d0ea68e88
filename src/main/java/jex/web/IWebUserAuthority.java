/*
 * Contract for checking whether a request may use a given web service; an implementation refuses
 * by throwing JexWebBIZException.
 */
package jex.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jex.web.exception.JexWebBIZException;
import jex.web.sys.WebServiceInfo;

public interface IWebUserAuthority
{
	public void checkAuthority (WebServiceInfo info, HttpServletRequest request, HttpServletResponse response)
		throws JexWebBIZException;
}
