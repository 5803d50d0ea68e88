/*
 * Singleton plugin manager for the filter layer: for each plugin info it is asked about, it
 * supplies one extra service entry keyed by the code id.
 */
package jex.web.sys.filter.impl.plugins;

import jex.web.sys.plugin.PluginManager;
import jex.web.sys.plugin.info.IPluginInfo;
import jex.web.sys.plugin.info.PluginServiceInfo;

public class FilterPluginManager extends PluginManager {
	private static FilterPluginManager _instance = new FilterPluginManager();
	
	public static FilterPluginManager getInstance() {
		return _instance;
	}
	
	private FilterPluginManager() {}
	
	/**
	 * Every call builds a new one-element array holding a fresh PluginCodeServiceInfo for the
	 * given plugin info.
	 */
	public PluginServiceInfo[] getExtPluginServiceInfo(IPluginInfo pluginInfo) {
		return new PluginServiceInfo[] {new PluginCodeServiceInfo(pluginInfo)};
	}
}
