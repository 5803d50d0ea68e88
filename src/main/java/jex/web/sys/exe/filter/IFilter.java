/*
 * Contract for a chain filter: it is configured from a string map, given the next FilterChain node
 * in doFilter, and released by destroy.
 */
package jex.web.sys.exe.filter;

import java.util.Map;

import javax.servlet.ServletContext;

import jex.web.ext.WebRequest;
import jex.web.ext.WebResponse;

public interface IFilter {
	
	void init(Map<String, String> config);

	void doFilter(ServletContext context, WebRequest request, WebResponse response, FilterChain filterChain) throws Throwable;
	
	void destroy();

}
