/*
 * Writes the JSON response for a plugin request. It sets the system charset on the request and the
 * response when none is set. It then renders either the throwable recorded for the request or the
 * util's result data. Finally it passes the request down the chain.
 */
package jex.web.sys.filter.impl.plugins;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jex.sys.JexSystem;
import jex.util.StringUtil;
import jex.web.sys.filter.impl.execute.WebServiceResultToJSON;
import jex.web.sys.plugin.PluginCommonUtil;

public class PluginServiceResultToJSON extends WebServiceResultToJSON {
	
	public void doFilter(HttpServletRequest req, HttpServletResponse res, FilterChain chain) throws IOException, ServletException {
		if(StringUtil.isBlank(req.getCharacterEncoding())) req.setCharacterEncoding(JexSystem.getCharSet());
		if(StringUtil.isBlank(res.getCharacterEncoding())) res.setCharacterEncoding(JexSystem.getCharSet());
		
		if(PluginCommonUtil.getThrowable(req) != null) {
			this.processThrowableJSON(req, res, PluginCommonUtil.getThrowable(req));
		}else {
			PluginCommonUtil util = PluginCommonUtil.getInstace(req, res);
			this.processResult(util.getResultData(), util, req, res);
		}
		
		if(chain != null) chain.doFilter(req, res);
	}
}
