/*
 * Runs a plugin's action and view tasks with the thread context class loader set to the loader of
 * the plugin's class, then restores the previous loader. The static action path puts the response
 * in action mode and runs checkAuth then execute for IWebPlugin2, or plain execute otherwise. It
 * logs any failure and stores it as error data on the util's result instead of throwing. The view
 * path puts the response in view mode, calls the view's service, and rethrows failures as
 * ServletException. On failure, both paths run the transaction rollback check first.
 */
package jex.web.sys.filter.impl.plugins;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jex.data.JexData;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.sys.ErrorManager;
import jex.sys.info.impl.ServiceInfo;
import jex.task.ITask;
import jex.util.DomainUtil;
import jex.web.ext.WebRequest;
import jex.web.ext.WebResponse;
import jex.web.sys.filter.impl.execute.FilterServiceUtil;
import jex.web.sys.plugin.IWebPlugin;
import jex.web.sys.plugin.IWebPlugin2;
import jex.web.sys.plugin.PluginCommonUtil;
import jex.web.sys.plugin.info.PluginServiceInfo;
import jex.web.util.WebCommonUtil;

public class PluginTaskUtil extends FilterServiceUtil {
	private static JexLogger LOG = JexLogFactory.getLogger(PluginTaskUtil.class);
	
	protected static void perfromAction(PluginServiceInfo service, WebRequest request, WebResponse response, WebCommonUtil util) {
		try {
			if(service.getPluginAction() != null) {
				// This flag becomes true only after the old loader is captured, so the finally
				// block restores a loader only when one was actually read.
				boolean bLoadClassLoader = false;
				ClassLoader oldLoader = null;
				Thread currentThread = null;
				
				try {
					currentThread = Thread.currentThread();
					oldLoader = currentThread.getContextClassLoader();
					
					bLoadClassLoader = true;
					response.setActionMode();
					currentThread.setContextClassLoader(service.getPluginAction().getClass().getClassLoader());
					
					ITask task = service.getPluginAction();
					// For IWebPlugin2, checkAuth runs first; if it throws, execute is skipped and
					// the failure goes through the rollback check to the outer catch.
					if(task instanceof IWebPlugin2) {
						IWebPlugin2 pluginTask = (IWebPlugin2)task;
						
						pluginTask.checkAuth(request, response);
						pluginTask.execute(request, response);
					}else {
						((IWebPlugin)task).execute(request, response);
					}
				}catch(Throwable t) {
					ErrorManager.checkRunTransactionRollback(t);
					throw t;
				}finally {
					if(bLoadClassLoader) {
						Thread.currentThread().setContextClassLoader(oldLoader);
					}
				}
			}
		}catch(Throwable t) {
			if(LOG.isError()) {
				LOG.error("PTTask execute ::", t);
			}
			
			JexData result = util.getResultData();
			// If no result exists yet, one is created and stored on the util, so the error data
			// always has a result to go into.
			if(result == null) {
				result = util.createResultDomain();
				util.setResult(result);
			}
			
			DomainUtil.setErrorData(result, "", "", t);
		}
	}
	
	public PluginTaskUtil(Map<String, String> config) {
		super(config);
	}
	
	public void processView(ServiceInfo service, WebCommonUtil util, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// These casts require the caller to pass plugin-specific service, util, request and
		// response objects; other types throw ClassCastException.
		this.procsssViewImpl((PluginServiceInfo)service, (PluginCommonUtil)util, (WebRequest)request, (WebResponse)response);
	}
	
	protected void procsssViewImpl(PluginServiceInfo service, PluginCommonUtil util, WebRequest request, WebResponse response) throws IOException, ServletException {
		if(service.getPluginView() != null) {
			boolean bLoadClassLoader = false;
			ClassLoader oldLoader = null;
			Thread currentThread = null;
			
			try {
				currentThread = Thread.currentThread();
				oldLoader = currentThread.getContextClassLoader();
				
				bLoadClassLoader = true;
				response.setViewMode();
				currentThread.setContextClassLoader(service.getPluginView().getClass().getClassLoader());
				
				service.getPluginView().service(request, response);
			}catch(Throwable t) {
				if(LOG.isError()) LOG.error(t);
				ErrorManager.checkRunTransactionRollback(t);
				throw new ServletException(t);
			}finally {
				if(bLoadClassLoader) {
					Thread.currentThread().setContextClassLoader(oldLoader);
				}
			}
		}
	}
}
