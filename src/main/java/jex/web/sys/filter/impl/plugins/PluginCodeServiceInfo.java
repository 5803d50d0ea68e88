/*
 * A plugin service entry whose constructor builds the parent from the plugin info, then sets its
 * id to the fixed code key.
 */
package jex.web.sys.filter.impl.plugins;

import jex.web.sys.plugin.info.IPluginInfo;
import jex.web.sys.plugin.info.PluginServiceInfo;

public class PluginCodeServiceInfo extends PluginServiceInfo {
	private static final long serialVersionUID = 7315997063290103645L;
	public static final String KEY_CODE_SVC = "_code";
	
	public PluginCodeServiceInfo(IPluginInfo info) {
		super(info);
		setId(KEY_CODE_SVC);
	}
}
