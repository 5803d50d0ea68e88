/*
 * Holds the plugins of one category in a concurrent map keyed by plugin id. A stored plugin is
 * replaced only when a strictly newer dotted version arrives. Callers add through addPlugin, look
 * up by id, or iterate ids and values. Calling destroy shuts every held plugin down and empties
 * the pool.
 */
package jex.web.sys.plugin.info;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import jex.util.JexUtil;

/**
 * 插件分类
 */
public class PluginCategory {
	private String _strId = null;
	private Map<String, IPluginInfo> _pool = new ConcurrentHashMap<String, IPluginInfo>();

	/**
	 * 构造函数
	 */
	public PluginCategory(final String strId) {
		_strId = strId;
	}

	/**
	 * 分类id
	 */
	public String getId() {
		return _strId;
	}

	/**
	 * 增加插件
	 */
	public void addPlugin(final IPluginInfo pluginInfo) {
		// A plugin already stored under the same id stays when it is the same object or when the
		// new version is not higher; otherwise the old one is destroyed before the new one takes
		// its place.
		IPluginInfo old = _pool.get(pluginInfo.getId());
		if (old != null) {
			if (old == pluginInfo) {
				return;
			}
			// Equal versions keep the old plugin, e.g. 1.2.0 against 1.2.0 ends the loop with
			// false.
			if (isNewVersion(pluginInfo.getVersion(), old.getVersion()) == false) {
				return;
			}
			old.destroy();
 		}
		_pool.put(pluginInfo.getId(), pluginInfo);
	}

	/**
	 * 取插件id的Iterator
	 */
	public Iterator<String> iterator() {
		return _pool.keySet().iterator();
	}

	/**
	 * 取单个插件信息
	 */
	public IPluginInfo get(final String id) {
		return _pool.get(id);
	}

	/**
	 * 是否有插件
	 */
	public boolean hasPlugin(final String id) {
		if (_pool.get(id) != null) {
			return true;
		}
		return false;
	}

	/**
	 * 取插件列表
	 */
	public Collection<IPluginInfo> values() {
		return _pool.values();
	}

	/**
	 * 中止
	 */
	public void destroy() {
		final Collection<IPluginInfo> plugins = this.values();

		if (plugins == null) {
			return;
		}

		for (final IPluginInfo plugin : plugins) {
			// A failure in one plugin's destroy is swallowed so the remaining plugins are still
			// destroyed before the pool is cleared.
			try {
				plugin.destroy();
			} catch (Throwable e) {
				// エラー時は何もしない
			}
		}
		_pool.clear();
	}

	/**
	 * 版本判断
	 */
	protected boolean isNewVersion(final String v1, final String v2) {
		if (v1 == null) {
			return false;
		}
		if (v2 == null) {
			return true;
		}

		StringTokenizer st1 = new StringTokenizer(v1, ".");
		StringTokenizer st2 = new StringTokenizer(v2, ".");

		// Only versions with exactly three dot-separated parts are compared. A malformed v1 loses
		// and a malformed v2 loses to any well-formed v1.
		if (st1 == null || st1.countTokens() != 3) {
			return false;
		}
		if (st2 == null || st2.countTokens() != 3) {
			return true;
		}

		while (st1.hasMoreElements()) {
			// Parts compare as integers, so 1.10.0 against 1.9.9 ties on 1, then 10 > 9 returns
			// true.
			int n1 = JexUtil.toInt(st1.nextToken());
			int n2 = JexUtil.toInt(st2.nextToken());
			if (n1 > n2) {
				return true;
			}
			if (n1 < n2) {
				return false;
			}
		}
		return false;
	}
}
