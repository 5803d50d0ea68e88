/*
 * Resolves plugin services for HTTP requests by passing service lookup to a plugin manager, which
 * setPluginManager must supply before getServiceInfo runs. The service id is parsed from the
 * request URI alone.
 */
package jex.web.sys.exe.plugin;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jex.sys.info.impl.ServiceInfo;
import jex.web.sys.plugin.IPluginManager;

public class DefaultPluginServiceLoader implements IWebPluginServiceLoader {
	
	private IPluginManager _manager = null;

	/**
	 * 初始化插件服务加载器
	 * @param config 参数配置交换列表
	 * @throws Throwable
	 */
	public void initiation(Map<String, String> config) throws Throwable {}

	/**
	 * 设置插件管理器
	 * @param manager 插件管理器
	 */
	public void setPluginManager(IPluginManager manager) {
		_manager = manager;
	}
	
	/**
	 * 获取插件管理器
	 * @return 插件管理器
	 */
	protected IPluginManager getPluginManager() {
		return _manager;
	}

	/**
	 * 获取插件服务信息
	 * @param request
	 * @return
	 */
	public ServiceInfo getServiceInfo(HttpServletRequest request) {
		return getPluginManager().getServiceInfo(request);
	}

	/**
	 * 获取插件服务ID
	 * @param request
	 * @return
	 */
	public String getServiceId(HttpServletRequest request) {
		// Keeps the text after the last slash, then cuts it at the first dot, so
		// "/app/list.tar.gz" gives "list".
		String strId = request.getRequestURI();
		int n = 0;
		if ((n = strId.lastIndexOf('/')) != -1)
			strId = strId.substring(n + 1);
		if ((n = strId.indexOf('.')) != -1)
			strId = strId.substring(0, n);
		return strId;
	}
}
