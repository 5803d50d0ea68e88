/*
 * Prepares the code step for a plugin request by supplying the plugin code manager and resolving
 * service info through the filter plugin manager. doFilter clears any PluginCommonUtil instance
 * and binds a JexContextWeb to the resolved service. It then delegates to the parent filter.
 * Afterwards it closes the context, ignoring any error from that, and clears the util again.
 */
package jex.web.sys.filter.impl.plugins;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jex.sys.info.impl.ServiceInfo;
import jex.util.code.ICodeManager;
import jex.web.JexContextWeb;
import jex.web.sys.filter.impl.execute.WebServiceCode;
import jex.web.sys.plugin.IPluginManager;
import jex.web.sys.plugin.PluginCodeManager;
import jex.web.sys.plugin.PluginCommonUtil;

public class PluginServiceCode extends WebServiceCode {

	@Override
	protected ICodeManager getCodeManager() {
		if(LOG.isDebug()) {
			LOG.debug("CodeManager :: Plugin ::", PluginCodeManager.getInstance().getClass());
		}
		return PluginCodeManager.getInstance();
	}
	
	protected IPluginManager getPluginManager() {
		return FilterPluginManager.getInstance();
	}
	
	protected ServiceInfo getServiceInfo(HttpServletRequest request, HttpServletResponse response) {
		return getPluginManager().getServiceInfo(request);
	}
	
	@Override
	public void doFilter(HttpServletRequest req, HttpServletResponse res, FilterChain chain) throws IOException, ServletException {
		JexContextWeb context = null;
		
		try {
			// Cleared up front so a util left from earlier handling is not picked up by this
			// request.
			PluginCommonUtil.removeInstance();
			
			ServiceInfo service = this.getServiceInfo(req, res);
			
			context = JexContextWeb.getContext(service);
			
			super.doFilter(req, res, chain);
		}finally {
			if(context != null) {
				try {
					context.close();
				}catch(Throwable t) {}
			}
			PluginCommonUtil.removeInstance();
		}
	}
}
