package jex.sys;

import jex.JexContext;
import jex.data.JexData;
import jex.enums.JexServiceType;
import jex.exception.JexException;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.resource.ResourceManager;
import jex.sys.excepiton.ExceptionManager;
import jex.sys.info.impl.ServiceInfo;
import jex.sys.perform.impl.PerformBCS_LOCAL;
import jex.sys.perform.impl.PerformBCS_WEB;
import jex.web.JexContextWeb;

/**
 * Runs a BCS service on its own thread (PerformBCS_WEB); the thread's context takes the data as service data.
 */
public class ASyncTaskUtil
{
	private static final JexLogger LOG = JexLogFactory.getLogger(ASyncTaskUtil.class);

	public static void performASyncBCS(final JexData data) throws JexException
	{
		final PerformBCS_LOCAL performer = getPerformer();
		final ServiceInfo service = (ServiceInfo) JexSystem.getServiceInfo(JexServiceType.BCS, data._getId());
		// the caller's request answers at once: it is not at hand on the worker, which runs on the Dummy pair
		data.setAttribute(JexContextWeb.KEY_HTTP_SERVLET_REQUEST, null);
		data.setAttribute(JexContextWeb.KEY_HTTP_SERVLET_RESPONSE, null);

		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					performer.performService(service, data);
				}
				catch (Throwable t)
				{
					LOG.error("async BCS failed : ", service.getId(), t);
				}
				finally
				{
					// release only: closing a web context would detach the caller's live request state
					JexContext context = JexContext.getContext(false);
					ResourceManager manager = context != null ? context.getResourceManager(false) : null;
					if (manager != null)
					{
						manager.close();
					}
				}
			}
		}, "JEX-ASYNC-BCS-" + data._getId());
		thread.setDaemon(true);
		thread.start();
	}

	private static synchronized PerformBCS_LOCAL getPerformer() throws JexException
	{
		PerformBCS_LOCAL result = TaskUtil.getBCSPerformer();
		if (result == null)
		{
			try
			{
				result = new PerformBCS_WEB();
			}
			catch (Throwable t)
			{
				throw ExceptionManager.toJexException(t);
			}
			TaskUtil.setBCSPerformer(result);
		}
		return result;
	}
}
