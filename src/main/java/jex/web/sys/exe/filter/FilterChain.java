/*
 * Links filters into a list where each node holds one filter plus parent and child links; building
 * a node with a parent makes it that parent's child, so nodes must be built in order. doFilter
 * runs the node's filter and hands it the child node; a node without a filter instead runs the
 * WebExecute stored in the request attribute.
 */
package jex.web.sys.exe.filter;

import java.io.Serializable;

import javax.servlet.ServletContext;

import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.web.ext.WebRequest;
import jex.web.ext.WebResponse;
import jex.web.sys.exe.WebExecute;

public class FilterChain implements Serializable {

	private static final long serialVersionUID = -4754442720724600420L;
	
	private static JexLogger LOG = JexLogFactory.getLogger(FilterChain.class);
	
	/**
	 * Shared end node with no filter; every node points here until a child is built, so reaching
	 * it triggers the WebExecute branch.
	 */
	private static FilterChain FINAL_CHAIN = new FilterChain(null, null);
	
	private FilterChain _parentChain = null;
	
	private FilterChain _childChain = FINAL_CHAIN;
	
	private IFilter _filter = null;
	
	public FilterChain(FilterChain parent, IFilter filter) {
		_parentChain = parent;
		_filter = filter;
		if (_parentChain != null)
			_parentChain._childChain = this;
	}
	
	/**
	 * 获取父链
	 * @return
	 */
	public FilterChain getParentChain() {
		return _parentChain;
	}
	
	/**
	 * 获取子链
	 * @return
	 */
	public FilterChain getChildChain() {
		return _childChain;
	}
	
	/**
	 * 获取Jex过滤器
	 * @return
	 */
	public IFilter getJexFilter() {
		return _filter;
	}
	
	/**
	 * 执行当前过滤器
	 * @param context
	 * @param request
	 * @param response
	 * @throws Throwable
	 */
	public void doFilter(ServletContext context, WebRequest request, WebResponse response) throws Throwable {
		if (getJexFilter() != null) {
			if (LOG.isDebug())
				LOG.debug(new StringBuilder("executeFilter :: ").append(getJexFilter().getClass()).toString());
			// The chain only advances if the filter calls doFilter on the node it is given.
			getJexFilter().doFilter(context, request, response, getChildChain());
		} else if (request.getAttribute("__JexWebExecute__") != null) {
			((WebExecute)(request.getAttribute("__JexWebExecute__"))).processService(request.getServiceInfo(), request, response);
		}
		
	}

}
