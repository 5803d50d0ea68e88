package jex.web.sys.exe.execute;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import jex.exception.JexRuntimeException;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.sys.JexSystemClassManager;
import jex.sys.JexSystemConfig;
import jex.sys.excepiton.ExceptionManager;
import jex.util.CamelCaseMap;
import jex.util.StringUtil;
import jex.web.JexConstWeb;
import jex.web.sys.exe.IWebExecute;
import jex.web.sys.exe.WebExecute;
import jex.web.sys.exe.execute.servlet.ServletManager;
import jex.web.sys.exe.plugin.ExecutePluginManager;
import jex.web.sys.exe.plugin.execute.PluginExecuteForJSON;
import jex.web.sys.exe.plugin.execute.PluginExecuteForWeb;
import jex.web.sys.filter.impl.plugins.FilterPluginManager;

public class WebExecuteManager {
	////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////  KEY DEFINE /////

	public static final String KEY_SERVLET = "servlets";  // servlets

	public static final String KEY_PLUGIN_EXECUTE 	= "web/plugin/execute";
	public static final String KEY_WEB_EXECUTE		= "web/execute";

	public static final String KEY_DEFAULT_EXECUTER	= "default";

	private static JexLogger LOG = JexLogFactory.getLogger(WebExecuteManager.class);
	
	/////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////    EXTERNAL CALL  ////

	public static final String KEY_CALL_TYPE	= "_tp";
	public static final String KEY_CALL_ID		= "_id";
	public static final String KEY_CALL_EXT_TP	= "_ex";

	public static final String VALUE_CALL_TYPE_PLUGIN	= "_pl";

	/////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////  MEMBER ////////
	private String _strContextRoot	= null;
	private String _strPluginPath 	= null;
	private ServletContext _context	= null;
	private ServletManager _servletExecute = null;
	private Map<String,WebExecute> _poolExecute = new ConcurrentHashMap<String,WebExecute>();

	private WebExecute _defaultExecute							= null;

	public static WebExecuteManager createWebExecuteManager(String contextRoot, ServletContext context)
	throws IOException, ClassNotFoundException, ServletException,
	InstantiationException, IllegalAccessException {
		return new WebExecuteManager(contextRoot, context);
	}

	private WebExecuteManager(String root, ServletContext context)
	throws IOException, ClassNotFoundException, ServletException,
	InstantiationException, IllegalAccessException {
		_strContextRoot = root;
		_context = context;
		loadExecute();
	}

	@SuppressWarnings("unchecked")
	private void loadExecute() throws 
	IOException, ClassNotFoundException, ServletException, InstantiationException, IllegalAccessException {

		// create WebExecute
		_poolExecute.clear();
		load(_poolExecute,KEY_WEB_EXECUTE,null);
		// The built-in pair is used only when "web/execute" defines no entries. It registers
		// WebExecuteForWeb as "default" and WebExecuteForJSON as "jct", both sharing the section's
		// attributes.
		if(_poolExecute.size() < 1) {
			Map<String,String> commonConfig = JexSystemConfig.getAttributes(KEY_WEB_EXECUTE);
			if(LOG.isInfo())
				LOG.info("load default setting (act:" + WebExecuteForWeb.class + ", json:jct:" + WebExecuteForJSON.class + ")");

			WebExecute execute = new WebExecuteForWeb();
			if(commonConfig != null) {
				execute.setConfig(commonConfig);
			}
			execute.init(null);
			_defaultExecute = execute; 
			_poolExecute.put(KEY_DEFAULT_EXECUTER, execute);

			execute = new WebExecuteForJSON();
			if(commonConfig != null) {
				execute.setConfig(commonConfig);
			}
			execute.init(null);
			_poolExecute.put("jct", execute);
		} else {
			// With configured entries, the fallback is whichever entry is keyed "default". If
			// there is none, unmatched URIs get null from getWebExecute.
			_defaultExecute = _poolExecute.get(KEY_DEFAULT_EXECUTER);
		}
		if(LOG.isDebug())
			LOG.debug(WebExecuteManager.class + " :: " + KEY_WEB_EXECUTE + "::" + _poolExecute);

		//---------------------
		// plugins path
		String strContext = JexConstWeb.getContextPath();
		String strPlugin = JexConstWeb.getPluginPath();
		if(!StringUtil.isBlank(strContext)) {
			_strPluginPath = "/" + strContext + "/" + strPlugin + "/";	}
		else {
			_strPluginPath = "/" + strPlugin + "/";
		}
		// This collapses doubled slashes from the joins. Example: context "/app" and plugin
		// "plugin" give "//app/plugin/", which becomes "/app/plugin/".
		_strPluginPath = StringUtil.replace(_strPluginPath,"//", "/");    
		if(LOG.isInfo())
			LOG.info("Plugin ContextPath :: ",_strPluginPath);

		//---------------------
		// create ExecutePlugin (unless the filter-chain path has loaded the plugins)
		if (!ExecutePluginManager.getInstance_2().isInitiation() && !FilterPluginManager.getInstance().isInitiation()) {
			Map<String, WebExecute> poolPlugin = new HashMap<String, WebExecute>();
			load(poolPlugin, KEY_PLUGIN_EXECUTE, ExecutePluginManager.getInstance_2());
			if (poolPlugin.size() < 1) {
				Map<String, String> commonConfig = JexSystemConfig.getAttributes(KEY_PLUGIN_EXECUTE);
				// An empty map stands in for a missing section, so setConfig always receives a
				// map.
				if (commonConfig == null) commonConfig = new CamelCaseMap();

				if(LOG.isInfo())
					LOG.info("load default setting (/",_strPluginPath,"/*:" + PluginExecuteForWeb.class + ", /",_strPluginPath,"/*.jct:" + PluginExecuteForJSON.class + ")");

				//----------------------------------
				// act 처리
				WebExecute execute = new PluginExecuteForWeb();
				if(commonConfig != null) {
					execute.setConfig(commonConfig);
				}
				execute.init(ExecutePluginManager.getInstance_2());
				poolPlugin.put(KEY_DEFAULT_EXECUTER, execute);

				//----------------------------------
				// jct 처리
				execute = new PluginExecuteForJSON();
				if(commonConfig != null) {
					execute.setConfig(commonConfig);
				}
				execute.init(ExecutePluginManager.getInstance_2());
				poolPlugin.put("jct", execute);
			}
			try {
				ExecutePluginManager.getInstance_2().initiation(_context, _strPluginPath, poolPlugin);
			} catch(Throwable t) { // a failing plugin must not take the execute path down
				if(LOG.isError())
					LOG.error("Plugin 초기화 중 오류가 발생 하였습니다. [",_strPluginPath,"]", t);
			}

			if (LOG.isDebug())
				LOG.debug(WebExecuteManager.class," :: ",KEY_PLUGIN_EXECUTE,"::",_strPluginPath,"::",poolPlugin);
		}
	}
	
	protected ExecutePluginManager getPluginManager() {
		return ExecutePluginManager.getInstance_2();
	}
	
	protected ServletManager getServletManager() {
		return _servletExecute;
	}

	@SuppressWarnings("unchecked")
	protected void load(Map<String,WebExecute> pool, String tag, Object initValue) {
		//--------------------------------------
		// WEB execute 설정 
		List<String> list = JexSystemConfig.keys(tag);
		Map<String,String> commonConfig = JexSystemConfig.getAttributes(tag);

		// With no keys under the tag, the pool is left unchanged.
		if(list == null || list.size() < 1)
			return;
		try {

			WebExecute execute = null;
			String strClass = null;
			Map<String,String> config =null;
			Map<String,String> config2 =null;

			for(String ext : list) {
				if("filter-mapping".equals(ext)) continue; // JexMainFilter's table (jex.xml), not an execute
				// The "servlets" entry is not an execute. Its value is the ServletManager URL, and
				// its "file" attribute names the web.xml to read.
				if(KEY_SERVLET.equals(ext)) {
					String strURL = JexSystemConfig.get(tag,ext).trim();
					if(!StringUtil.isBlank(strURL)) {
						_servletExecute = new ServletManager(getServletContext(),strURL);
						String strFile = JexSystemConfig.get(tag + "/" + ext,"file"); 
						_servletExecute.addWebXML(new File(strFile));
					}
					continue;
				}
				try {
					strClass = JexSystemConfig.get(tag,ext).trim();
					// Each execute class needs a public no-arg constructor. Any failure aborts the
					// whole load.
					execute = (WebExecute)JexSystemClassManager.getClass(strClass).newInstance();
				} catch(Throwable t) {
					if(LOG.isError()) {
						LOG.error("Execute 생성중 오류가 발생 하였습니다. [",tag,"]",ext,":",strClass);
						LOG.error("Execute 생성중 오류가 발생 하였습니다. [",strClass,"]",t.getMessage(),":",t);
					}
					throw ExceptionManager.toJexRuntimeException(t);
				}

				//--------------------------------------
				// 전역 설정 읽기
				config2 = JexSystemConfig.getAttributes(tag + "/" + ext);
				// Section-wide attributes go in first, so per-entry attributes override them.
				// Parameters are loaded last.
				config = new CamelCaseMap();
				if(commonConfig != null)
					config.putAll(commonConfig);
				if(config2 != null)
					config.putAll(config2);
				
				JexSystemConfig.loadParameters(config,tag + "/" + ext);
				//--------------------------------------
				// 초기화
				execute.setId(ext);
				execute.setConfig(config);
				execute.init(initValue);
				pool.put(ext, execute);
			}
		} catch (JexRuntimeException je) {
			// This is rethrown as is, so it is not wrapped a second time.
			throw je;
		} catch(Throwable t) {
			if(LOG.isError())
				LOG.error("Execute 생성중 오류가 발생 하였습니다.");
			throw ExceptionManager.toJexRuntimeException(t);
		}
	}


	protected ServletContext getServletContext() {
		return _context;
	}

	public String getContextRoot() {		
		return _strContextRoot;
	}
	
	/**
	 * Lookup order is servlet mapping, then plugin path, then URI extension, then the default
	 * execute.
	 */
	public IWebExecute getWebExecute(HttpServletRequest request) {
		// servlet service 인경우
		if(getServletManager() != null && getServletManager().isServletService(request)) {
			return getServletManager().getWebExecute(request); 
		}

		// plugin service 인경우
		if(getPluginManager() != null && getPluginManager().isPluginService(request)) {
			return getPluginManager().getPluginExecute(request);
		}

		// default service 인경우
		IWebExecute result = null;
		String strUrl = request.getRequestURI();
		if (!StringUtil.isBlank(strUrl)) {
			// The extension is taken after the last dot of the whole URI. Example: "/a/list.jct"
			// gives "jct". "/v1.2/list" gives "2/list", which matches nothing and falls to the
			// default. A URI without a dot goes straight to the default.
			int nIndex = strUrl.lastIndexOf(".");
			String strExt = null;
			if(nIndex != -1)
				strExt = strUrl.substring(nIndex+1);
			if(strExt != null)
				result = _poolExecute.get(strExt);
		}
		return result != null ? result : _defaultExecute;
	}

	public void destroy() {
		// Plugins are destroyed first. Their failures do not stop the pool teardown.
		if (ExecutePluginManager.getInstance_2().isInitiation()) {
			try {
				ExecutePluginManager.getInstance_2().destroy();
			} catch(Throwable e){}
		}
		// destroy
		Map<String, WebExecute> tmpPool = _poolExecute;
		// The field gets a fresh empty map before the old entries are destroyed. Each execute's
		// failure is ignored, so the rest are still destroyed.
		_poolExecute = new ConcurrentHashMap<String, WebExecute>();
		if (tmpPool.size() < 1)
			return;

		Collection<WebExecute> values = tmpPool.values();
		if (values != null) {
			for (WebExecute execute : values) {
				try {
					execute.destroy();
				} catch(Throwable e){}
			}
		}
		_defaultExecute = null;		
		tmpPool.clear();
		tmpPool = null;
	}
}
