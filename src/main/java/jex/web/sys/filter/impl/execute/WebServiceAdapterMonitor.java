/*
 * doFilterImpl passes the request on unchanged to the next filter, if there is one. disable throws
 * JexWebBIZException with the given code and message, so nothing further in the chain runs for
 * that request.
 */
package jex.web.sys.filter.impl.execute;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import jex.adapter.AdapterFilter;
import jex.web.exception.JexWebBIZException;

public class WebServiceAdapterMonitor extends AdapterFilter {

    // Logic -----------------------------------------------------------------

    /**
     * 생성자.
     */
    public WebServiceAdapterMonitor() {
        super();
    }

    public void doFilterImpl(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        if(chain != null)chain.doFilter(request, response);
    }

    public void disable(ServletRequest request, ServletResponse response, String code, String messages) throws IOException, ServletException {
        throw new JexWebBIZException(code, messages);
    }

}
