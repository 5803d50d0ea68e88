/*
 * Plugin manager contract: resolves service info for a request, reports plugin reload and unzip
 * settings, and supplies extension plugin service infos and the servlet context.
 */
package jex.web.sys.plugin;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import jex.sys.info.impl.ServiceInfo;
import jex.web.sys.plugin.info.IPluginInfo;
import jex.web.sys.plugin.info.PluginServiceInfo;

public interface IPluginManager {

	/**
	 * Values that getUnZipPluginType returns: off, on or auto.
	 */
	final int VALUE_UNZIP_OFF = 0;

	final int VALUE_UNZIP_ON = 1;

	final int VALUE_UNZIP_AUTO = 2;

	public ServiceInfo getServiceInfo(HttpServletRequest request);

	public boolean isReloadPlugins();

	public int getUnZipPluginType();

	public PluginServiceInfo[] getExtPluginServiceInfo(IPluginInfo info);

	public ServletContext getServletContext();
}
