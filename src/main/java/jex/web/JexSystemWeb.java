/*
 * A singleton that reads the "web" section of the system config once, at class load. It turns it
 * into path prefixes and suffixes for action, view and BCS files, plus an input-check flag, and
 * exposes them through static getters. The static initializer runs initiation on the single
 * instance and then registers it with DeployManager as a deploy listener. Service lookups go to
 * JexSystem with the WSVC service type. The action and view file helpers take the path from the
 * info object when its type carries one, and otherwise fall back to WebServiceInfoUtil.
 */
package jex.web;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jex.IContextListener;
import jex.JexContextManager;
import jex.enums.JexServiceType;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.sys.DeployManager;
import jex.sys.IDepolyListener;
import jex.sys.JexSystem;
import jex.sys.JexSystemConfig;
import jex.sys.info.impl.ServiceInfo;
import jex.util.StringUtil;
import jex.web.sys.WebBCSInfo;
import jex.web.sys.WebServiceInfo;
import jex.web.sys.WebServiceInfoUtil;

public class JexSystemWeb implements IDepolyListener
{
	private final static String VALUE_NULL_SERVICE = "";

	
	public static final String KEY_WEB_ROOT = "web";
	
	private static final String KEY_WEB_DOCUMENT_ROOT = "root";
		
	private static final String KEY_WEB_ACTION_PREFIX = "action_prefix";
	
	private static final String KEY_WEB_ACTION_SUFFIX = "action_suffix";

	private static final String KEY_WEB_BCS_PREFIX = "bcs_prefix";
	
	private static final String KEY_WEB_BCS_SUFFIX = "bcs_suffix";
	
	private static final String KEY_WEB_VIEW_PREFIX = "view_prefix";
	
	private static final String KEY_WEB_VIEW_SUFFIX = "view_suffix";
	
	private static final String KEY_WEB_CHECK_INPUT = "checkInput";
	
	private static final String KEY_WEB_SET_CHAR_SET = "setCharset";
	
	/**
	 * Initialized before the static block below, so initiation can already log when the class
	 * loads.
	 */
	private static JexLogger LOG = JexLogFactory.getLogger(JexSystemWeb.class);
	
	private Map<String, Object> _poolBusinessInfo = new ConcurrentHashMap<String, Object>();
	
	/**
	 * Created eagerly by the private constructor; its settings stay null until the static block
	 * calls initiation.
	 */
	private static JexSystemWeb _instance = new JexSystemWeb();
	
	public static JexSystemWeb getInstance()
	{
		return _instance;
	}
	
	private String _strDocumentRoot = null;
	
	private String _strActionPrefix = null;
	
	private String _strActionSuffix = null;
	
	private String _strBCSPrefix = null;

	private String _strBCSSuffix = null;

	private String _strViewPrefix = null;
	
	private String _strViewSuffix = null;
	
	private String _strCharset = null;
	
	private boolean _bCheckInputValue = true;
	
	private Map<String, String> _mapAction = new ConcurrentHashMap<String, String>();
	
	private Map<String, String> _mapUI = new ConcurrentHashMap<String, String>();
	 
	
	/**
	 * Runs once at class load: it first fills the instance's settings, then registers the instance
	 * for deploy events, so any static getter sees initialized values.
	 */
	static
	{
		_instance.initiation();
		DeployManager.addDeployListener(_instance);
	}
	
	private JexSystemWeb()
	{
		
	}
	private void initiation()
	{
		// A non-blank JEX_CONTEXT_HOME system property takes priority over the configured web
		// root; if both are missing, the root becomes an empty string.
		if (!StringUtil.isBlank( JexSystem.getProperty("JEX_CONTEXT_HOME")))
		{
			_strDocumentRoot = StringUtil.null2void(JexSystem.getProperty("JEX_CONTEXT_HOME"));
		}
		else
		{
			_strDocumentRoot = StringUtil.null2void(JexSystemConfig.get(KEY_WEB_ROOT,KEY_WEB_DOCUMENT_ROOT));
		}
		
		// A missing config value is replaced by the default given here, e.g. with no action_prefix
		// or action_suffix configured, actions resolve under "/WEB-INF/action/" with suffix
		// "_act.jsp".
		_strActionPrefix = StringUtil.null2void(JexSystemConfig.get(KEY_WEB_ROOT,KEY_WEB_ACTION_PREFIX), "/WEB-INF/action/");
		_strActionSuffix = StringUtil.null2void(JexSystemConfig.get(KEY_WEB_ROOT,KEY_WEB_ACTION_SUFFIX), "_act.jsp");

		_strViewPrefix = StringUtil.null2void(JexSystemConfig.get(KEY_WEB_ROOT,KEY_WEB_VIEW_PREFIX), "");
		_strViewSuffix = StringUtil.null2void(JexSystemConfig.get(KEY_WEB_ROOT,KEY_WEB_VIEW_SUFFIX), "_view.jsp");

		_strBCSPrefix = StringUtil.null2void(JexSystemConfig.get(KEY_WEB_ROOT,KEY_WEB_BCS_PREFIX), "/WEB-INF/bcs/");
		_strBCSSuffix = StringUtil.null2void(JexSystemConfig.get(KEY_WEB_ROOT,KEY_WEB_BCS_SUFFIX), "_bcs.jsp");	
				
		// The field's initial value true is passed as the fallback, so input checking stays on
		// when checkInput is absent.
		_bCheckInputValue		= StringUtil.toBoolean(JexSystemConfig.get(KEY_WEB_ROOT,KEY_WEB_CHECK_INPUT), _bCheckInputValue);
		
		if (LOG.isDebug())
		{
			LOG.debug("JexFilterManager 초기화 시작 ");
		}

		if (LOG.isDebug())
		{
			LOG.debug("JexFilterManager 초기화 완료");
		}
		
		// Registers a context listener whose callbacks do nothing.
		JexContextManager.addContextListener(new IContextListener()
		{	
			public void contextInitialized()
			{
				
			}
			
			public void contextDestroyed()
			{
				
			}
		});
	}

	
	/////////////////////////////////////////////////////////////////////////////////////////////
	// INFO
	/////////////////////////////////////////////////////////////////////////////////////////////
	
	public static WebServiceInfo getServiceInfo(String id)
	{
		// Non-forcing lookup; the cast throws ClassCastException if the WSVC registry returns a
		// different info type.
		return (WebServiceInfo)JexSystem.getServiceInfo( JexServiceType.WSVC, id, false);
	}
	
	/**
	 * Instance variant that passes the force flag through to JexSystem.
	 */
	public WebServiceInfo getServiceInfo(String id, boolean force)
	{
		return (WebServiceInfo)JexSystem.getServiceInfo( JexServiceType.WSVC, id, force);
	}
	
	public static String getContextRoot()
	{
		return getInstance()._strDocumentRoot;
	}
	
	public void redepoly()
	{
		
	}
	
	/**
	 * WebServiceInfo and WebBCSInfo carry their own action path; any other ServiceInfo, including
	 * null, is resolved by WebServiceInfoUtil.
	 */
	public static String getActionFile(ServiceInfo info)
	{
		if (info instanceof WebServiceInfo)
		{
			return ((WebServiceInfo)info).getAction();
		}
		else if (info instanceof WebBCSInfo)
		{
			return ((WebBCSInfo)info).getAction();
		}
		else
		{
			return WebServiceInfoUtil.getActionFile(info);
		}
	}
	
	/**
	 * Only WebServiceInfo supplies its own view; WebBCSInfo and all other types are resolved by
	 * WebServiceInfoUtil.
	 */
	public static String getViewFile(ServiceInfo info)
	{
		if (info instanceof WebServiceInfo)
		{
			WebServiceInfo winfo = (WebServiceInfo)info;
			return winfo.getView();
		}
		else
		{
			return WebServiceInfoUtil.getViewFile(info);
		}
	}
	
	/**
	 * These getters return values fixed by initiation at class load; later config changes are not
	 * reflected.
	 */
	public static String getViewPrefix()
	{
		return getInstance()._strViewPrefix;
	}
	
	public static String getViewSuffix()
	{
		return getInstance()._strViewSuffix;
	}
	
	public static String getActionPrefix()
	{
		return getInstance()._strActionPrefix;
	}
	public static String getActionSuffix()
	{
		return getInstance()._strActionSuffix;
	}

	public static String getBCSPrefix()
	{
		return getInstance()._strBCSPrefix;
	}
	
	public static String getBCSSuffix()
	{
		return getInstance()._strBCSSuffix;
	}
}
