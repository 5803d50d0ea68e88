/*
 * Links filters into a singly forward chain where each node hands the request to its filter
 * together with the next node. Building nodes in order with each previous node as parent wires the
 * links, and the last node's child stays the shared terminal node, whose null filter makes it run
 * the service.
 */
package jex.web.filter;

import java.io.Serializable;

import javax.servlet.ServletContext;

import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.web.ext.WebRequest;
import jex.web.ext.WebResponse;
import jex.web.sys.WebExecute;

public class FilterChain implements Serializable {
	
	private static final long serialVersionUID = -4754442720724600420L;

	private static JexLogger LOG = JexLogFactory.getLogger(FilterChain.class);
	
	/**
	 * Its own child field stays null, since FINAL_CHAIN is still unassigned while this constructor
	 * runs.
	 */
	private static FilterChain FINAL_CHAIN = new FilterChain(null, null);
	
	private FilterChain _parentChain = null;
	private FilterChain _childChain = FINAL_CHAIN;
	private IFilter _filter = null;
	
	public FilterChain (FilterChain parent, IFilter filter){
		_parentChain = parent;
		_filter = filter;
		// Registering with the parent overwrites any child it already had, so only the last node
		// built on a parent stays linked.
		if(_parentChain != null)
			_parentChain._childChain = this;
	}
	public FilterChain getParentChain(){
		return _parentChain;
	}
	
	public FilterChain getChildChain(){
		return _childChain;
	}
	
	public IFilter getJexFilter(){
		return _filter;
	}
	
	public void doFilter(ServletContext context, WebRequest request, WebResponse response ) throws Throwable {
	
		if(getJexFilter() != null){
			getJexFilter().doFilter(context, request, response, getChildChain());
		}else{
			// With no WebExecute stored under this attribute, the chain ends without running any
			// service.
			if(request.getAttribute("__JexWebExecute__")!= null){
				((WebExecute)request.getAttribute("__JexWebExecute__")).processService(request.getServiceInfo(), request, response);
			}
		}
	}
}
