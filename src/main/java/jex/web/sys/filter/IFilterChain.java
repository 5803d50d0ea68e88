/*
 * Servlet FilterChain that also exposes its URL pattern, its filter, its parent and its child, so
 * chains can be linked and chosen per request.
 */
package jex.web.sys.filter;

import javax.servlet.Filter;
import javax.servlet.ServletRequest;

public interface IFilterChain extends javax.servlet.FilterChain {
    public String getPattern();

    public IFilterChain getParentChain();    
    
    public Filter getFilter();
    
    public IFilterChain getChildChain(ServletRequest request);

    public void setChildChain(IFilterChain chain);    
}
