/*
 * Serves static resources packaged in plugins, unless the request path matches an ignore pattern.
 * init reads comma-separated Ant-style patterns from the "ignore" init parameter, and isIgnore
 * tests the query-free URI against each one. For other requests, doFilter asks the filter plugin
 * manager for the plugin and the static URI. It streams the resource with its MIME type, or sets
 * 404 when none is found. Only ignored requests continue down the chain; served ones end here.
 */
package jex.web.sys.filter.impl.plugins;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.util.AntPathMatcher;
import jex.util.StreamUtil;
import jex.util.StringUtil;
import jex.web.sys.filter.impl.execute.WebServiceAction;
import jex.web.sys.plugin.info.IPluginInfo;

public class PluginServiceHTML extends WebServiceAction {
	public static final String KEY_JSON_FORMAT = "formatter";
	/**
	 * Both fields stay null when no ignore parameter is set, which isIgnore treats as nothing
	 * ignored.
	 */
	private AntPathMatcher _pathMacher = null;
	private String[] _straIgnore = null;
	
	public PluginServiceHTML() {}
	
	public void init(FilterConfig config) throws ServletException {
		super.init(config);
		String strTmp = config.getInitParameter("ignore");
		
		if(!StringUtil.isBlank(strTmp)) {
			_straIgnore = strTmp.split(",");
			_pathMacher = new AntPathMatcher();
		}
	}
	
	protected FilterPluginManager getPluginManager() {
		return FilterPluginManager.getInstance();
	}
	
	protected boolean isIgnore(HttpServletRequest request) {
		if(_straIgnore == null) return false;
		
		String strURL = request.getRequestURI();
		int n = strURL.indexOf("?");
		if(n != -1) {
			strURL = strURL.substring(0, n);
		}
		
		for(String s : _straIgnore) {
			if(this._pathMacher.match(s, strURL)) return true;
		}
		
		return false;
	}
	
	public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		if(!this.isIgnore(request)) {
			IPluginInfo info = this.getPluginManager().getPluginInfoFotStatic(request);
			String strURI = this.getPluginManager().toStaticRequestURI(request);
			
			InputStream in = null;
			try {
				in = info != null ? info.getResouce(strURI) : null;
				if(in != null) {
					String strMimeType = getServletContext().getMimeType(strURI);
					if(!StringUtil.isBlank(strMimeType)) response.setContentType(strMimeType);
					// The stream's available() count, the bytes readable without blocking, is sent
					// as the Content-Length.
					if(in.available() != -1) response.setContentLength(in.available());
					StreamUtil.copyStream(response.getOutputStream(), in, -1);
				}else {
					if(LOG.isDebug()) LOG.debug("PLUGIN 404, [", request.getRequestURI(), "]");
					response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				}
			}finally {
				if(in != null) {
					try {
						in.close();
					}catch(Throwable t) {}
				}
			}
		}else {
			if(chain != null) chain.doFilter(request, response);
		}
	}
}
