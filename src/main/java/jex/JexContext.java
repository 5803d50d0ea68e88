/*
 * Holds the per-thread state of one service run and is bound to the calling thread through a
 * ThreadLocal. getContext creates and binds a context on first use. The service data, common util
 * and resource manager are likewise built lazily on their first get. close commits and closes the
 * resource manager, clears the attributes and unbinds the context. A subclass can take over a
 * plain context's state with copy, then call unregister so the old context's close does nothing.
 */
package jex;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import jex.data.JexData;
import jex.enums.JexLANG;
import jex.enums.JexTransactionType;
import jex.resource.ResourceManager;
import jex.sys.BIZClassManager;
import jex.sys.JexSystem;
import jex.sys.info.impl.ServiceInfo;
import jex.sys.interceptor.InterceptorChain;
import jex.util.biz.DefaultCommonUtil;
import jex.util.biz.JexCommonUtil;

/**
 * Thread-bound execution context of a service run: service info and data, common util, resource manager,
 * attributes, language and user. Subclassed by jex.web.JexContextWeb.
 */
public class JexContext
{
	/** Session attribute key of the user's JexLANG. */
	public static final String KEY_LANG = "__JEX_LANG__";

	/**
	 * One context per thread; a context stays bound until close finds it is the bound one and
	 * removes it.
	 */
	private static final ThreadLocal<JexContext> _local = new ThreadLocal<JexContext>();

	private Thread _thread = null;

	private String _strUUId = UUID.randomUUID().toString();

	private String _strBIZUUId = null;

	private String _strLoginUUId = null;

	private ServiceInfo _serviceInfo = null;

	private ServiceInfo _subServiceInfo = null;

	private JexData _serviceData = null;

	private JexCommonUtil _commonUtil = null;

	private ResourceManager _resourceManager = null;

	private Map<Object, Object> _attributes = new HashMap<Object, Object>();

	private JexLANG _lang = null;

	private String _strUserId = null;

	private String _strUserIP = null;

	private InterceptorChain _interceptorChain = null;

	/**
	 * Transaction depth: each non-null setServiceInfo adds one and decrementTrscDepNo subtracts
	 * one, never going below zero.
	 */
	private int _iTrscDepNo = 0;

	private boolean _bAutoClose = true;

	/**
	 * Set by close or by unregister; once it is true, close returns without releasing anything.
	 */
	private boolean _bClosed = false;

	protected JexContext(Thread thread)
	{
		_thread = thread;
	}

	protected static ThreadLocal<JexContext> getThreadLocal()
	{
		return _local;
	}

	public static JexContext getContext()
	{
		return getContext(true);
	}

	/**
	 * With create false this returns null when nothing is bound; with true the new context is
	 * bound, so later calls on the same thread get that same object.
	 */
	public static JexContext getContext(boolean create)
	{
		JexContext context = _local.get();
		if (context == null && create)
		{
			context = new JexContext(Thread.currentThread());
			_local.set(context);
		}
		return context;
	}

	public static boolean hasContext()
	{
		return _local.get() != null;
	}

	/** Takes over all state of the plain context being upgraded. */
	protected void copy(JexContext parent)
	{
		// The UUID is copied too, so the upgraded context keeps the old id; _thread and _bClosed
		// are not copied, and the attribute entries are added into this context's own map.
		_strUUId = parent._strUUId;
		_strBIZUUId = parent._strBIZUUId;
		_strLoginUUId = parent._strLoginUUId;
		_serviceInfo = parent._serviceInfo;
		_subServiceInfo = parent._subServiceInfo;
		_serviceData = parent._serviceData;
		_commonUtil = parent._commonUtil;
		_resourceManager = parent._resourceManager;
		_attributes.putAll(parent._attributes);
		_lang = parent._lang;
		_strUserId = parent._strUserId;
		_strUserIP = parent._strUserIP;
		_interceptorChain = parent._interceptorChain;
		_iTrscDepNo = parent._iTrscDepNo;
		_bAutoClose = parent._bAutoClose;
	}

	/** Detaches a context whose state was taken over: its close() no longer releases anything. */
	protected void unregister(JexContext context)
	{
		// A context never marks itself, so calling unregister(this) cannot disable this context's
		// own close.
		if (context != null && context != this)
		{
			context._bClosed = true;
		}
	}

	public ServiceInfo getServiceInfo()
	{
		// A set sub service shadows the main one until removeSubServiceInfo clears it.
		return _subServiceInfo != null ? _subServiceInfo : _serviceInfo;
	}

	public void setServiceInfo(ServiceInfo info)
	{
		_serviceInfo = info;
		if (info != null)
		{
			// A null info leaves the depth alone; two nested non-null calls take it from 0 to 2.
			_iTrscDepNo++;
		}
	}

	public ServiceInfo getSubServiceInfo()
	{
		return _subServiceInfo;
	}

	public void setSubServiceInfo(ServiceInfo info)
	{
		_subServiceInfo = info;
	}

	public ServiceInfo removeSubServiceInfo()
	{
		ServiceInfo result = _subServiceInfo;
		_subServiceInfo = null;
		return result;
	}

	public JexData getServiceData()
	{
		return getServiceData(true);
	}

	/** create: build the input of the current service when there is none. */
	public JexData getServiceData(boolean create)
	{
		// Built only when none is held and a service is known (the sub service if set), then
		// cached, so a later service change does not replace it.
		if (_serviceData == null && create && getServiceInfo() != null)
		{
			_serviceData = getServiceInfo().createInputData();
		}
		return _serviceData;
	}

	public void setServiceData(JexData data)
	{
		_serviceData = data;
	}

	public JexCommonUtil getCommonUtil()
	{
		return getCommonUtil(true);
	}

	public JexCommonUtil getCommonUtil(boolean create)
	{
		if (_commonUtil == null && create)
		{
			BIZClassManager manager = JexSystem.getClassManager();
			// Without a class manager from JexSystem, DefaultCommonUtil is used.
			_commonUtil = manager != null ? manager.createCommonUtil() : new DefaultCommonUtil();
		}
		return _commonUtil;
	}

	public void setCommonUtil(JexCommonUtil util)
	{
		_commonUtil = util;
	}

	public JexLANG getLang()
	{
		return _lang;
	}

	public void setLang(JexLANG lang)
	{
		_lang = lang;
	}

	public String getUserId()
	{
		return _strUserId;
	}

	public void setUserId(String id)
	{
		_strUserId = id;
	}

	public void setLoginUUId(String uuid)
	{
		_strLoginUUId = uuid;
	}

	public String getUserIP()
	{
		return _strUserIP;
	}

	public void setUserIP(String ip)
	{
		_strUserIP = ip;
	}

	public String getUUId()
	{
		return _strUUId;
	}

	public void setBIZUUId(String uuid)
	{
		_strBIZUUId = uuid;
	}

	public Object getAttribute(Object key)
	{
		return _attributes.get(key);
	}

	public void setAttribute(Object key, Object value)
	{
		_attributes.put(key, value);
	}

	public Object removeAttribute(Object key)
	{
		return _attributes.remove(key);
	}

	public ResourceManager getResourceManager()
	{
		return getResourceManager(true);
	}

	public ResourceManager getResourceManager(boolean create)
	{
		if (_resourceManager == null && create)
		{
			_resourceManager = new ResourceManager(JexTransactionType.USER);
		}
		return _resourceManager;
	}

	public void setResourceManager(ResourceManager manager)
	{
		_resourceManager = manager;
	}

	public boolean isAutoClose()
	{
		return _bAutoClose;
	}

	public void decrementTrscDepNo()
	{
		if (_iTrscDepNo > 0)
		{
			_iTrscDepNo--;
		}
	}

	/** Null: no interceptor chain is configured. */
	public InterceptorChain getInterceptorChain()
	{
		return _interceptorChain;
	}

	/** Commits and closes the resource manager (releasing its ext resources) and unbinds the context; idempotent. */
	public void close()
	{
		if (_bClosed)
		{
			return;
		}
		// Marked before any release, so a repeated or re-entrant close returns at once.
		_bClosed = true;

		ResourceManager manager = _resourceManager;
		// Cleared before commit, so getResourceManager(false) gives null from here on.
		_resourceManager = null;
		try
		{
			if (manager != null)
			{
				try
				{
					// If commit throws, the finally still closes the manager and the exception
					// propagates after the cleanup below.
					manager.commit();
				}
				finally
				{
					manager.close();
				}
			}
		}
		finally
		{
			// This cleanup runs even when commit or close throws; service info, service data and
			// user fields are kept.
			_attributes.clear();
			_subServiceInfo = null;
			_commonUtil = null;
			// Unbinds only when this thread's bound context is this one, so closing a replaced or
			// foreign context leaves the current binding alone.
			if (_local.get() == this)
			{
				_local.remove();
			}
		}
	}
}
