/*
 * Starts the plugin pipeline for each request and ties the shared FilterPluginManager's lifetime
 * to this filter. init starts the manager only when it is not already started, wrapping any
 * failure in a ServletException; destroy shuts it down. getServiceInfo resolves the plugin service
 * from the request and binds a PluginCommonUtil to it, which the later action and JSON filters
 * read. doFilter fetches a util around the parent filter and closes it afterwards, swallowing
 * close errors. getPluginPath builds the plugin URL prefix.
 */
package jex.web.sys.filter.impl.plugins;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import jex.sys.info.impl.ServiceInfo;
import jex.util.StringUtil;
import jex.web.JexConstWeb;
import jex.web.sys.filter.impl.execute.WebServiceInit;
import jex.web.sys.plugin.IPluginManager;
import jex.web.sys.plugin.PluginCommonUtil;
import jex.web.sys.plugin.info.PluginServiceInfo;

public class PluginServiceInit extends WebServiceInit {
	
	public PluginServiceInit() {}
	
	public void init(FilterConfig config) throws ServletException {
	    super.init(config);
	    if(!FilterPluginManager.getInstance().isInitiation()) {
	    	try {
	    		FilterPluginManager.getInstance().initiation(config.getServletContext());
	    	}catch(Throwable t) {
	    		throw new ServletException(t);
	    	}
	    }
	}
	
	public void destroy() {
		FilterPluginManager.getInstance().destroy();
	}
	
	protected IPluginManager getPluginManager() {
		return FilterPluginManager.getInstance();
	}
	
	@Override
	protected ServiceInfo getServiceInfo(HttpServletRequest request, HttpServletResponse response) {
		ServiceInfo result = getPluginManager().getServiceInfo(request);
		
		PluginCommonUtil.getInstace((PluginServiceInfo)result, request,response);
		return result;
	}
	
    public void doFilter(HttpServletRequest req, HttpServletResponse res, FilterChain chain) throws IOException, ServletException {
    	PluginCommonUtil util = null;
    	
    	try {
    		// Taken before the parent filter runs, so that the finally block has a util to close
    		// even if the chain throws.
    		util = PluginCommonUtil.getInstace(req, res);
        	super.doFilter(req, res, chain);
    	}finally {
    		if(util != null) {
    			try {
    				util.close();
    			}catch(Throwable t) {}
    		}
    	}
	}
    
    class PluginServletRequest extends HttpServletRequestWrapper {
    	public PluginServletRequest(HttpServletRequest request) {
    		super(request);
    	}
    }
    
	public String getPluginPath() {
		String _strPluginPath = null;
		String strContext = JexConstWeb.getContextPath(), strPlugin = JexConstWeb.getPluginPath();
		
		if(!StringUtil.isBlank(strContext)) {
			_strPluginPath = new StringBuilder("/").append(strContext).append("/").append(strPlugin).append("/").toString();
		}else {
			_strPluginPath = new StringBuilder("/").append(strPlugin).append("/").toString();
		}
		// Joining adds a slash on each side, so this replaces "//" with "/": context "/app" and
		// plugin "plugins" give "//app/plugins/", which becomes "/app/plugins/".
		_strPluginPath = StringUtil.replace(_strPluginPath, "//", "/");
		return _strPluginPath;
	}
}
