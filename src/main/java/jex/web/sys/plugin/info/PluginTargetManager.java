/*
 * Loads forced targets once, when the class initialises, from system config under
 * web/plugin/target. Each data-type child key with non-blank values becomes an entry keyed
 * "dataType/id". getForceTarget looks up the string form of the data type plus "/" plus the
 * plugin's category, "_", and id.
 */
package jex.web.sys.plugin.info;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jex.enums.JexDataType;
import jex.sys.JexSystemConfig;
import jex.util.StringUtil;

/**
 * 插件目标管理器
 */
public class PluginTargetManager {
	private static final String KEY_ROOT_TAG = "web/plugin/target";
	private static PluginTargetManager _instance = new PluginTargetManager();

	public static PluginTargetManager getInstance() {
		return _instance;
	}

	private Map<String, String> _pool = null;

	private PluginTargetManager() {
		initiation();
	}

	private void initiation() {

		// 取得所有数据类型
		List<String> dataTypes = JexSystemConfig.keys(KEY_ROOT_TAG);

		if (dataTypes == null) {
			return;
		}

		List<String> ids = null;
		String strValue = null;
		Map<String, String> tempMap = new HashMap<String, String>();
		for (String dataType : dataTypes) {
			ids = JexSystemConfig.keys(KEY_ROOT_TAG + "/" + dataType);
			if (ids == null) {
				continue;
			}
			for (String id : ids) {
				strValue = JexSystemConfig.get(KEY_ROOT_TAG + "/" + dataType, id);
				// Blank values are skipped, so they never reach the map.
				if (StringUtil.isBlank(strValue)) {
					continue;
				}
				tempMap.put(dataType + "/" + id, strValue);
			}
		}
		// If no entries were found, the pool stays null, and every lookup then returns null.
		if (tempMap.size() > 0) {
			_pool = tempMap;
		}
	}

	protected Map<String, String> getPool() {
		return _pool;
	}

	/**
	 * 取强制跳转的Target
	 */
	public String getForceTarget(final JexDataType dataType, final IPluginInfo pluginInfo) {
		// For example, a data type whose string form is SVC, with plugin category core and id
		// user, looks up the key "SVC/core_user".
		return (getPool() != null) ? getPool().get(dataType + "/" + pluginInfo.getCategory() + "_" + pluginInfo.getId()) : null;
	}
}
