/*
 * Runs a plugin service's action inside the filter chain, then passes the request on. doFilter
 * first fetches the per-request PluginCommonUtil. Only when that util holds no throwable does it
 * read the service info and input from the current JexContextWeb, fetch the util again with the
 * plugin info and input, and run the plugin task. The result is then read from the util. The
 * finally block writes the end log and decrements the transaction depth whenever service info was
 * obtained, even if the chain throws.
 */
package jex.web.sys.filter.impl.plugins;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jex.data.JexData;
import jex.util.DomainUtil;
import jex.web.JexContextWeb;
import jex.web.ext.WebRequest;
import jex.web.ext.WebResponse;
import jex.web.sys.filter.impl.execute.WebServiceAction;
import jex.web.sys.plugin.PluginCommonUtil;
import jex.web.sys.plugin.info.PluginServiceInfo;

public class PluginServiceAction extends WebServiceAction {
	public static final String KEY_JSON_FORMAT = "formatter";
	
	public PluginServiceAction() {}
	
	public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		JexData input = null, result = null;
		JexContextWeb context = null;
		PluginServiceInfo service = null;
		PluginCommonUtil util = null;
		
		util = PluginCommonUtil.getInstace(request, response);
		
		try {
			if(util.getThrowable() == null) {
				try {
			    	context = JexContextWeb.getContext();
					service = (PluginServiceInfo)context.getServiceInfo();
					input = context.getServiceData(); 
					util = PluginCommonUtil.getInstace(service.getPluginInfo(),request,response, input);

					getServiceUtil().makeServiceStartLog(context, service, input);
					if(!isSetValues(input)) super.setJexData(service, input, request, response);
					PluginTaskUtil.perfromAction(service, (WebRequest)request, (WebResponse)response, util);
					result = util.getResultData();
				}catch(Throwable t) {
					// On failure, a reverse data object is built from the input and stored in the
					// util, so the error lands in a result that later filters can read.
					if(result == null && input != null) {
						result = input.createReverseData();
						util.setResult(result);
					}
					DomainUtil.setErrorData(result, "", "", t);
				}
			}
			
			if(chain != null) chain.doFilter(request, response);
		}finally {
			if(service != null) {
				Object objResult = result;
				// When the result carries an error trace, the end log receives the trace object
				// instead of the data.
				if(DomainUtil.getErrorTrace(result) != null) {
					objResult = DomainUtil.getErrorTraceObject(result);
				}
				getServiceUtil().makeServiceEndLog(context, service, input, objResult);
				context.decrementTrscDepNo();
			}
		}
	}
}
