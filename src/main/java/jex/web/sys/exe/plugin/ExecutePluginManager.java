/*
 * Routes plugin requests to web executors held in a pool that is passed in at initiation, with the
 * executor under default as the fallback. A request counts as a plugin service by its _tp header
 * or else by its URI prefix. The executor is chosen by the _ex parameter or else the URI
 * extension. On destroy the pool is detached and each executor is destroyed.
 */
package jex.web.sys.exe.plugin;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import jex.util.StringUtil;
import jex.web.sys.exe.WebExecute;
import jex.web.sys.exe.plugin.info.PluginCodeServiceInfo;
import jex.web.sys.plugin.PluginManager;
import jex.web.sys.plugin.info.IPluginInfo;
import jex.web.sys.plugin.info.PluginServiceInfo;

public class ExecutePluginManager extends PluginManager {
	
	/**
	 * 单实例
	 */
	private static ExecutePluginManager _instance = new ExecutePluginManager();
	
	/**
	 * 执行体池
	 */
	private Map<String, WebExecute> _poolExecute = null;
	
	/**
	 * 默认执行体
	 */
	private WebExecute _defaultExecute = null;
	
	/**
	 * 获取执行插件管理器
	 * @return 执行插件管理器
	 */
	public static ExecutePluginManager getInstance_2() {
		return _instance;
	}
	
	/**
	 * 构造器
	 */
	private ExecutePluginManager() {}
	
	/**
	 * 初始化执行插件管理器
	 * @param context 上下文环境
	 * @param pluginPath 插件根路径
	 * @param poolExecute 执行体池
	 * @throws IOException IO异常
	 * @throws ClassNotFoundException 类未找到异常
	 * @throws ServletException 上下文异常
	 */
	public void initiation(
		ServletContext context, //
		String pluginPath, //
		Map<String, WebExecute> poolExecute//
	) throws IOException, ClassNotFoundException, ServletException, InstantiationException, IllegalAccessException {
		super.initiation(context, pluginPath);
		_poolExecute = poolExecute;
		// The executor registered under default is the fallback used by getPluginExecute.
		_defaultExecute = _poolExecute.get("default");
	}
	
	/**
	 * 是否为插件服务
	 * @param request
	 * @return 
	 */
	public boolean isPluginService(HttpServletRequest request) {
		// An explicit _tp header decides on its own. Without it, the URI must have a second path
		// segment and start with the plugin path.
		String strType = request.getHeader("_tp");
		if (!StringUtil.isBlank(strType))
			return "_pl".equals(strType);
		String strURL = request.getRequestURI();
		int nIndex = strURL.indexOf("/", 1);
		if (nIndex != -1)
			return strURL.startsWith(getPluginPath());
		return false;
	}
	
	/**
	 * 销毁插件管理器
	 */
	@Override
	public void destroy() {
		super.destroy();
		// The pool is detached before executors are destroyed, so getPluginExecute returns null
		// from then on. Failures are swallowed so every executor still gets its destroy call.
		Map<String, WebExecute> tmpPoolExecute = _poolExecute;
		_poolExecute = null;
		if (tmpPoolExecute == null || tmpPoolExecute.size() < 1)
			return;
		Collection<WebExecute> executeValues = tmpPoolExecute.values();
		if (executeValues != null) {
			for (WebExecute webExecute : executeValues) {
				try {
					webExecute.destroy();
				} catch (Throwable e) {}
			}
		}
	}
	
	/**
	 * 获取插件执行体
	 * @param request 请求
	 * @return 插件执行体
	 */
	public WebExecute getPluginExecute(HttpServletRequest request) {
		if (_poolExecute == null)
			return null;
		// An _ex parameter names the executor directly. Otherwise the text after the last dot of
		// the URI is the key, e.g. /plugin/demo/list.json gives json.
		String strType = request.getParameter("_ex");
		WebExecute result = null;
		if (!StringUtil.isBlank(strType))
			result = _poolExecute.get(strType);
		else {
			String strUrl = request.getRequestURI();
			if (!StringUtil.isBlank(strUrl)) {
				int nIndex = strUrl.lastIndexOf(".");
				String strExt = null;
				if (nIndex != -1)
					strExt = strUrl.substring(nIndex + 1);
				result = _poolExecute.get(strExt);
			}
		}
		return (result != null ? result : _defaultExecute);
	}
	
	@Override
	public PluginServiceInfo[] getExtPluginServiceInfo(IPluginInfo pluginInfo) {
		// Each plugin gets one extra service entry, a PluginCodeServiceInfo built from its info.
		return (new PluginServiceInfo[] {
			new PluginCodeServiceInfo(pluginInfo)
		});
	}
	
	/**
	 * 获取插件管理器实例
	 * @return PluginManager
	 */
	public static PluginManager getInstance() {
		// Returns the same singleton as getInstance_2, typed as the base PluginManager.
		return getInstance_2();
	}
	
}
