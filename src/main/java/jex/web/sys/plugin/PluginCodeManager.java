/*
 * Static facade for code lookups that sends each call to the code manager of the plugin serving
 * the current web context, or otherwise to the system-wide code manager. Each method resolves the
 * manager anew through getInstance, so the result follows whatever service info the context holds
 * at call time. The language overloads take the language first and pass it last to the manager.
 */
package jex.web.sys.plugin;

import java.util.Iterator;

import jex.enums.JexLANG;
import jex.sys.JexSystem;
import jex.util.code.ICodeManager;
import jex.web.JexContextWeb;
import jex.web.sys.plugin.info.PluginServiceInfo;

public class PluginCodeManager {

	public static ICodeManager getInstance() {
		JexContextWeb context = JexContextWeb.getContext();
		// Only a plugin service info carries its own code manager; any other service info falls
		// back to the system class manager.
		if (context.getServiceInfo() instanceof PluginServiceInfo) {
			return ((PluginServiceInfo) context.getServiceInfo())
					.getPluginInfo().getCodeManager();
		}
		return JexSystem.getClassManager().getCodeManager();
	}

	public static String getCode(JexLANG lang, String group, String key) {
		return getInstance().getCode(group, key, lang);
	}

	public static String getCode(String group, String key) {
		return getInstance().getCode(group, key);
	}

	public static String getCodeKey(String group, String code, String subCode) {
		return getInstance().getCodeKey(group, code, subCode);
	}

	public static String getSubCode(String group, String id) {
		return getInstance().getSubCode(group, id);
	}

	public static String getCodeKey(JexLANG lang, String group, String code,
			String subCode) {
		return getInstance().getCodeKey(group, code, subCode, lang);
	}

	public static Iterator<String> getKeys(String group) {
		return getInstance().getKeys(group);
	}

	public static String getSubCode(JexLANG lang, String group, String id) {
		return getInstance().getSubCode(group, id, lang);
	}
}
