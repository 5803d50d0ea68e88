/*
 * Servlet filter that builds a FilterManager from the servlet context at init. For each request it
 * runs the chain the manager returns for the request URI at index 0, and when no chain is returned
 * it continues through the container's chain instead.
 */
package jex.web.sys.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class JexMainFilter implements Filter {

    private javax.servlet.FilterConfig _config = null;
    private FilterManager _manager = null;

    public JexMainFilter() {
    }

    /**
     * _manager is set only here, so init must run before doFilter or destroy.
     */
    public void init(javax.servlet.FilterConfig config) throws ServletException {
        _config = config;
        ServletContext servletContext = _config.getServletContext();

        _manager = new FilterManager(servletContext);
    }

    protected FilterManager getFilterManager() {
        return _manager;
    }

    protected javax.servlet.FilterConfig getConfig() {
        return _config;
    }

    public void doFilter(ServletRequest request, ServletResponse response, javax.servlet.FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        // getRequestURI leaves out the query string, so patterns are matched against the path
        // alone.
        String strUrl = httpServletRequest.getRequestURI();

        javax.servlet.FilterChain jexChain = getFilterManager().getFilterChain(strUrl, 0);

        // When a chain is found, the container's chain is not passed on and is not invoked from
        // here.
        if (jexChain != null) {
            jexChain.doFilter(request, response);
        } else if (chain != null) {
            chain.doFilter(request, response);
        }

    }

    public void destroy() {
        _manager.destroy();
    }
}
