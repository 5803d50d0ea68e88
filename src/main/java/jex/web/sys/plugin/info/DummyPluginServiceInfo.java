/*
 * A PluginServiceInfo subclass that only forwards the plugin to its parent constructor.
 */
package jex.web.sys.plugin.info;

/**
 * 虚拟的插件服务信息
 */
public class DummyPluginServiceInfo extends PluginServiceInfo {
	private static final long serialVersionUID = 5516731335316446718L;

	public DummyPluginServiceInfo(IPluginInfo pluginInfo) {
		super(pluginInfo);
	}
}
