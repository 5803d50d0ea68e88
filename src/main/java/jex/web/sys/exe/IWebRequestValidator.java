/*
 * Contract for checking an incoming request, configured through init; validation returns the
 * request that later code should use.
 */
package jex.web.sys.exe;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jex.web.exception.JexWebBIZException;
import jex.web.exception.JexWebException;

public interface IWebRequestValidator {

	void init(Map<String, String> params) throws JexWebBIZException;

	HttpServletRequest validation(HttpServletRequest request) throws JexWebException, JexWebBIZException;
	
}
