/*
 * Contract for a chain filter: init gets string settings, doFilter handles the request and may
 * continue through chain, destroy ends it.
 */
package jex.web.filter;

import java.util.Map;

import javax.servlet.ServletContext;

import jex.web.ext.WebRequest;
import jex.web.ext.WebResponse;

public interface IFilter {

	public void init(Map<String,String> config);

	public void doFilter(ServletContext ctx, WebRequest request,
			WebResponse response, FilterChain chain) throws Throwable;

	public void destroy();

}
