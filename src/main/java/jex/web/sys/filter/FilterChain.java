/*
 * Runs one servlet filter as a node in a singly linked list of nodes, each passing control to its
 * child. Nodes built with the filter constructor attach themselves to their parent, so creating
 * them in order links the list from first to last. While the request carries a recorded throwable,
 * only filters implementing IExceptionObserver run and the others are skipped. A throwable raised
 * by a filter is recorded on the request and handed to the mapping's error filter or to the next
 * node.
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
import jex.util.StringUtil;
import jex.web.util.WebCommonUtil;

public class FilterChain implements IFilterChain {
    private static JexLogger LOG = JexLogFactory.getLogger("FilterManager", FilterMapping.class, false);
    private IFilterChain _parentChain = null;

    private IFilterChain _childChain;
    private Filter _filter = null;
    private String _pattern = null;

    /**
     * Stays -1 unless the first constructor sets it.
     */
    private int _nNextChainNumber = -1;

    private FilterManager _filterManager = null;
    private FilterMapping _filterMapping = null;

    /**
     * Keeps the parent but, unlike the other constructor, does not register this node as the
     * parent's child.
     */
    public FilterChain(FilterManager manager, FilterMapping mapping
            , int nextChainNumber, IFilterChain parent) {
        _filterManager = manager;
        _filterMapping = mapping;
        _nNextChainNumber = nextChainNumber;
        _parentChain = parent;
    }

    public FilterChain(FilterManager manager, FilterMapping mapping
            , String pattern
            , IFilterChain parent
            , Filter filter) {

        _filterManager = manager;
        _filterMapping = mapping;
        _parentChain = parent;
        _filter = filter;

        if (!StringUtil.isBlank(pattern)) {
            _pattern = pattern.trim();
        }

        // Linking here means a chain must be built parent first, and a parent that already has a
        // child makes setChildChain throw.
        if (_parentChain != null) {
            _parentChain.setChildChain(this);
        }

    }

    protected FilterMapping getFilterMapping() {
        return _filterMapping;
    }

    protected FilterManager getFilterManager() {
        return _filterManager;
    }

    public int getNextChainNumber() {
        return _nNextChainNumber;
    }

    public IFilterChain getParentChain() {
        return _parentChain;
    }

    /**
     * The request is ignored, so the same child is returned for every request.
     */
    public IFilterChain getChildChain(ServletRequest request) {
        return _childChain;
    }

    public Filter getFilter() {
        return _filter;
    }

    public String getPattern() {
        return _pattern;
    }

    public void doFilter(ServletRequest request, ServletResponse response)
            throws IOException, ServletException {
        if (getFilter() != null) {

            IFilterChain chain = getChildChain(request);

            try {
            	
            	// A throwable stored on the request marks that error handling is in progress.
            	if(WebCommonUtil.getThrowable((HttpServletRequest)request)!=null){
                if (getFilter() instanceof IExceptionObserver) {

                    if (LOG.isDebug()) {
                        LOG.debug(new StringBuilder("executeExceptionFilter :: ").append(getFilter().getClass()).toString());
                    }

                    getFilter().doFilter(request, response, chain);

                } else if(chain!=null){
                    // Filters that do not observe exceptions are skipped during error handling.
                    chain.doFilter(request, response);
                }
                
            	}else{
                if (LOG.isDebug()) {
                    LOG.debug(new StringBuilder("executeFilter :: ").append(getFilter().getClass()).toString());
                }

                getFilter().doFilter(request, response, chain);
            	}
            } catch (Throwable t) {

                // Stores the failure so that later nodes see error mode and only the exception
                // observers among them run.
                WebCommonUtil.setThrowable((HttpServletRequest) request, t);

                if (getFilterMapping().getErrorFilter() != null) {
                    getFilterMapping().getErrorFilter().doFilter(request, response, chain);
                } else {
                    chain.doFilter(request, response);
                }

            }

        } else if (getChildChain(request) != null) {
            // A node without a filter only passes the request on to its child, if there is one.
            getChildChain(request).doFilter(request, response);
        }
    }

    /**
     * Each node accepts one child, and a second call throws IllegalStateException.
     */
    public void setChildChain(IFilterChain chain) {
        if (_childChain != null) {
            throw new IllegalStateException(" childchain not null");
        }

        _childChain = chain;
    }
}
