package jex.web.sys.plugin.info;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import jex.enums.JexServiceType;
import jex.util.code.ICodeManager;
import jex.util.config.impl.XMLConfig;
import jex.web.sys.WebServiceInfo;
import jex.web.sys.plugin.IPluginManager;
import jex.web.sys.plugin.extension.ExtensionInfo;
import jex.web.sys.plugin.extension.ExtensionPointInfo;

/**
 * 插件
 */
public interface IPluginInfo {
	/**
	 * 初始化
	 */
	void initiation();

	/**
	 * 取插件管理对象
	 */
	IPluginManager getPluginManager();

	/**
	 * 取代码管理器
	 */
	ICodeManager getCodeManager();

	/**
	 * 是否有处理器类
	 */
	boolean hasAction(final String serviceName);

	/**
	 * 是否有处理器类
	 */
	boolean hasAction(final WebServiceInfo service);

	/**
	 * 是否有显示层
	 */
	boolean hasView(final String serviceName);

	/**
	 * 是否有显示层
	 */
	boolean hasView(final WebServiceInfo service);

	/**
	 * 取插件中的资源文件
	 */
	InputStream getResouce(final String strFileName) throws IOException;

	/**
	 * 取插件中资源服务文件
	 */
	InputStream getServiceInputStream(final JexServiceType type, final String strId) throws IOException;

	/**
	 * 取插件中是否包含该服务
	 */
	boolean hasService(final JexServiceType type, final String strId);

	/**
	 * 取插件的处理器类
	 */
	Class<?> loadPluginActionClass(final WebServiceInfo service) throws ClassNotFoundException;

	/**
	 * 取插件的层对应的Servlet
	 */
	Class<?> loadPluginViewClass(final WebServiceInfo service) throws ClassNotFoundException;

	/**
	 * 取插件对应的类
	 */
	Class<?> loadPluginClass(final String strClassName) throws ClassNotFoundException;

	/**
	 * 取插件的大分类名
	 */
	String getCategory();

	/**
	 * 取插件分类名
	 */
	String getId();

	/**
	 * 取插件文件夹
	 */
	File getPluginPath();

	/**
	 * 取插件中的服务
	 */
	PluginServiceInfo getServiceInfo(final String serviceName);

	/**
	 * 取扩展列表
	 */
	List<ExtensionInfo> getExtensionList();

	/**
	 * 扩展点列表
	 */
	List<ExtensionPointInfo> getExtensionPointList();

	/**
	 * 取全局配置
	 */
	XMLConfig getConfig();

	/**
	 * 取插件中jex-config配置文件
	 */
	XMLConfig getJexConfig();

	/**
	 * 取起动序列号(可强制改层顺序)
	 */
	int getLoadOnStartup();

	/**
	 * 取版本信息
	 */
	String getVersion();

	/**
	 * 中止
	 */
	void destroy();
}
