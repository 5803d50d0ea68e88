/*
 * Passes a request along a sequence of links. Each link asks the FilterManager for the chain that
 * matches the request URI at this link's stored next index, and passes the request to it. The
 * constructor registers the new link with its parent through setChildChain, so a parent has to
 * accept that call. When the manager returns no further chain, the request stops at this link, and
 * at info level the call path is logged.
 */
package jex.web.sys.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.web.sys.filter.impl.AbstractFilter;

public class FilterChainLink implements IFilterChain {
    private static JexLogger LOG = JexLogFactory.getLogger(FilterChainLink.class);
    
    private IFilterChain _parentChain;
    /**
     * Index passed to FilterManager.getFilterChain to look up the chain that follows this link for
     * a given URI.
     */
    private int _nNextChainNumber;

    private FilterManager _manager = null;

    public FilterChainLink(FilterManager manager, IFilterChain parent, int nextChainNumber) {
        _manager = manager;
        _nNextChainNumber = nextChainNumber;
        _parentChain = parent;
        
        // A null parent marks a first link; any other parent is told about this link.
        if(_parentChain!=null){
            _parentChain.setChildChain(this);
        }
        
    }

    protected FilterManager getFilterManager() {
        return _manager;
    }

    public Filter getFilter() {
        return null;
    }

    public IFilterChain getParentChain() {
        return _parentChain;
    }

    protected int getNextChainNumber() {
        return _nNextChainNumber;
    }

    public IFilterChain getChildChain(ServletRequest request) {
        // The request is cast to HttpServletRequest, so a request that is not HTTP fails with
        // ClassCastException.
        return getFilterManager().getFilterChain(((HttpServletRequest) request).getRequestURI(), getNextChainNumber());
    }

    public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {

        javax.servlet.FilterChain jexFilterChain = getChildChain(request);
        if (jexFilterChain != null) {
            jexFilterChain.doFilter(request, response);
        } else {

            // No further chain exists, so the request goes no deeper here.
            if (LOG.isInfo()) {
                Exception e = new Exception();
                StackTraceElement[] trace = e.getStackTrace();

                StringBuilder sb = new StringBuilder();

                boolean bInit = false;
                // Walks the trace from the outermost frame inward. Frames are recorded only after
                // a JexMainFilter frame has been seen, and frames of this class, FilterChain and
                // AbstractFilter are skipped. Index 0, this method's own frame, is never read.
                for (int n = trace.length - 1; n > 0; n--) {
                    StackTraceElement t = trace[n];
                    String strClassName = t.getClassName();

                    if (strClassName.indexOf(JexMainFilter.class.getName()) != -1) {
                        bInit = true;
                    } else if (strClassName.indexOf(getClass().getName()) == -1
                            && strClassName.indexOf(FilterChain.class.getName()) == -1
                            && strClassName.indexOf(AbstractFilter.class.getName()) == -1
                            && bInit) {

                        if (sb.length() > 0) {
                            sb.append(" -> ");
                        }

                        sb.append(t);
                    }

                }

                LOG.info(new Object[]{sb});
            }
        }
    }

    public String getPattern() {
        return null;
    }

    public void setChildChain(IFilterChain chain) {
        // A link always refuses a child, so building a link whose parent is a FilterChainLink
        // throws IllegalAccessError.
        throw new IllegalAccessError();
    }
}
