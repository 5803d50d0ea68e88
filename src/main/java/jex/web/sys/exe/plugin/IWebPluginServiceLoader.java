/*
 * A web service loader that can be given a plugin manager through a setter.
 */
package jex.web.sys.exe.plugin;

import jex.web.sys.exe.IWebServiceLoader;
import jex.web.sys.plugin.IPluginManager;

public interface IWebPluginServiceLoader extends IWebServiceLoader {
	
	/**
	 * 设置插件管理器
	 * @param manager 插件管理器
	 */
	void setPluginManager(IPluginManager manager);

}
