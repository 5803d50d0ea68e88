package jex.sys.perform.impl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.logging.Level;

import jex.JexContext;
import jex.data.JexData;
import jex.exception.IJexExceptionInfo2;
import jex.exception.JexBIZException;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.sys.BIZClassManager;
import jex.sys.ErrorManager;
import jex.sys.JexSystem;
import jex.sys.excepiton.ExceptionManager;
import jex.sys.info.impl.ServiceInfo;
import jex.sys.interceptor.InterceptorChain;
import jex.util.DomainUtil;

/**
 * Runs a service in this VM. performService never throws: errors come back in-band in the result
 * (DomainUtil.getErrorTrace). The base runs the service's Java task class; Perform_WEB includes the action page.
 */
public class Perform_LOCAL
{
	protected static JexLogger LOG = JexLogFactory.getLogger(Perform_LOCAL.class);

	/** The input whose interceptor start the caller has already run (setSVCIntercepterStart). */
	private static final ThreadLocal<JexData> _startedInput = new ThreadLocal<JexData>();

	private final boolean _bCreateStartMonLog;

	private final boolean _bCreateEndMonLog;

	public Perform_LOCAL()
	{
		this(true, true);
	}

	/** Whether performService itself writes the start/end monitoring logs. */
	public Perform_LOCAL(boolean createStartMonLog, boolean createEndMonLog)
	{
		_bCreateStartMonLog = createStartMonLog;
		_bCreateEndMonLog = createEndMonLog;
	}

	public void initiation(Map<String, String> config) throws Throwable
	{
	}

	public JexData performService(ServiceInfo service, JexData input)
	{
		JexContext context = null;
		InterceptorChain chain = null;
		JexData result = null;
		Throwable error = null;
		try
		{
			context = service.createContext(input);
			chain = context.getInterceptorChain();
			if (chain != null && _startedInput.get() != input)
			{
				chain.startService(service, input, null);
			}
			_startedInput.remove();

			if (_bCreateStartMonLog)
			{
				makeServiceStartLog(service, input, context);
			}

			result = invokeSyncService(service, input);
		}
		catch (Throwable t)
		{
			error = t;
			try
			{
				printErrorTrace(t);
				ErrorManager.checkRunTransactionRollback(t);
				BIZClassManager manager = JexSystem.getClassManager();
				result = (manager != null ? manager.getErrorManager() : new ErrorManager()).makeErrorResult(input, t);
			}
			catch (Throwable t2)
			{
				LOG.error("error result not made : ", t2);
			}
		}
		finally
		{
			try
			{
				if (chain != null)
				{
					if (error != null)
					{
						chain.endService(service, input, error, null);
					}
					else
					{
						chain.endService(service, input, result, null);
					}
				}

				if (_bCreateEndMonLog)
				{
					makeServiceEndLog(service, input, error != null ? error : result, context);
				}
			}
			catch (Throwable t)
			{
				LOG.error("service end failed : ", t);
			}
		}
		return result;
	}

	/** Runs the service's Java task: its execute(JexData) method. */
	protected JexData invokeSyncService(ServiceInfo service, JexData input) throws Throwable
	{
		Class<?> taskClass = service.getServiceClass();
		Method method = taskClass == null ? null : DomainUtil.getServiceMethodInfo(service.getId(), taskClass, "execute");
		if (method == null)
		{
			throw ExceptionManager.toJexException("JEXS3000001", service.getId(), "task");
		}

		Object task = service.getServiceInstance() != null ? service.getServiceInstance() : taskClass.newInstance();
		try
		{
			Object result = method.getParameterTypes().length == 1 ? method.invoke(task, input) : method.invoke(task);
			return result instanceof JexData ? (JexData) result : input.createReverseData();
		}
		catch (InvocationTargetException e)
		{
			throw e.getTargetException();
		}
	}

	public void makeServiceStartLog(ServiceInfo service, JexData input, JexContext context)
	{
		if (LOG.isInfo() && service != null && service.getServiceLogLevel() != Level.OFF)
		{
			LOG.info("[SERVICE START] ", service.getId(), " UUID=", context != null ? context.getUUId() : null);
		}
	}

	/** result: the result JexData (or a log form of it) or the Throwable. */
	public void makeServiceEndLog(ServiceInfo service, JexData input, Object result, JexContext context)
	{
		if (LOG.isInfo() && service != null && service.getServiceLogLevel() != Level.OFF)
		{
			String strState = result instanceof Throwable ? "ERROR " + ErrorManager.getJexErrorCode((Throwable) result) : "OK";
			LOG.info("[SERVICE END] ", service.getId(), " UUID=", context != null ? context.getUUId() : null, " ", strState);
		}
	}

	/** The caller ran the interceptor start for this input: performService does not run it again. */
	public void setSVCIntercepterStart(JexData input)
	{
		_startedInput.set(input);
	}

	/** Full trace in debug mode or for system errors, one line for business errors. */
	protected void printErrorTrace(Throwable t)
	{
		if (!LOG.isError())
		{
			return;
		}

		boolean bBiz = t instanceof JexBIZException || (t instanceof IJexExceptionInfo2 && ((IJexExceptionInfo2) t).isBIZException());
		if (JexSystem.isDebugMode() || !bBiz)
		{
			LOG.error(t);
		}
		else
		{
			LOG.error("Business Error [", ErrorManager.getJexErrorCode(t), "][", ErrorManager.getJexErrorMessage(t), "]");
		}
	}
}
