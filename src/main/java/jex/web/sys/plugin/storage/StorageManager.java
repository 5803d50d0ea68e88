/*
 * Eagerly builds a single instance that loads everything at once. It first reads each plugin's
 * storage descriptor into per-menu default values and a list of StorageUI objects. It then scans
 * the storage directory, where each subdirectory is a project and each .prop file inside it
 * becomes a Storage in a pool keyed by project id, then storage id. Defaults must be loaded before
 * the .prop files, because each Storage receives its menu's defaults when it is built. Later
 * requests reuse pooled storages or create missing ones on demand.
 */
package jex.web.sys.plugin.storage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jex.exception.JexException;
import jex.exception.JexRuntimeException;
import jex.json.JSONArray;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.sys.JexSystem;
import jex.util.JexUtil;
import jex.util.StringUtil;
import jex.util.xml.XMLReader;
import jex.web.sys.plugin.PluginManager;
import jex.web.sys.plugin.info.IPluginInfo;
import jex.web.sys.plugin.info.PluginCategory;

public class StorageManager {

	/** menu description config file */
	private static final String VALUE_FILE_TEMPLET = "META-INF/storage.xml";

	/** menu description config file(language resource) */
	private static final String VALUE_FILE_LANG = "META-INF/storage_desc.xml";

	/**
	 * Creating this runs load(), so a bad plugin descriptor makes the first use of the class fail.
	 */
	private static StorageManager _instance = new StorageManager();

	protected static StorageManager getInstance() {
		return _instance;
	}

	public static Storage getStorage(String prjId, String id) {
		return getInstance().getStorageImpl(prjId, id);
	}

	public static JSONArray getStorageUI(String prjId, String id, String lang) {
		return getInstance().getStorageUIImpl(prjId, id, lang);
	}

	private JexLogger LOG = JexLogFactory.getLogger(StorageManager.class);

	private File _path = null;

	/**
	 * The outer key is the project id, which is the directory name, and the inner key is the
	 * storage id. The inner maps are Hashtables too.
	 */
	private Map<String, Map<String, Storage>> _pool = new Hashtable<String, Map<String, Storage>>();

	private List<StorageUI> _listUI = new LinkedList<StorageUI>();

	/**
	 * Maps a menu id to its upper-cased key and default value. It is shared by all plugins, so a
	 * menu id used in two plugins merges into one map, and any key that appears twice throws.
	 */
	private Map<String, Map<String, String>> _mapDefaultValue = new HashMap<String, Map<String, String>>();

	private StorageManager() {
		load();
	}

	/**
	 * The directory is created whenever it is missing, even after the path has been cached.
	 */
	protected File getStoragePath() {
		if (_path == null) {
			_path = new File(PluginManager.getInstance().getHome(), ".storage");
		}
		if (!_path.exists()) {
			_path.mkdirs();
		}
		return _path;
	}

	private void load() {
		Iterator<String> ite = PluginManager.getInstance().getPluginCategorys();
		String strId = null;
		PluginCategory category = null;
		IPluginInfo pluginInfo = null;
		InputStream in = null, in2 = null;
		while (ite != null && ite.hasNext()) {
			strId = ite.next();
			category = PluginManager.getInstance().getPluginCategory(strId);
			// strId is reused here to hold the plugin id within the category.
			for (Iterator<String> ite2 = category.iterator(); ite2 != null && ite2.hasNext();) {
				strId = ite2.next();
				pluginInfo = category.get(strId);
				try {
					in = pluginInfo.getResouce(VALUE_FILE_TEMPLET);
					// A plugin with no storage descriptor is skipped, and the finally block still
					// runs for it.
					if (in == null) {
						continue;
					}
					XMLReader readerUI = new XMLReader(in);
					List<String> listMenuIds = loadDefaultValue(readerUI);
					if (listMenuIds == null || listMenuIds.size() <= 0) {
						continue;
					}
					XMLReader readerLang = null;
					in2 = pluginInfo.getResouce(VALUE_FILE_LANG);
					if (in2 != null) {
						readerLang = new XMLReader(in2);
					}
					StorageUI newUI = new StorageUI(readerUI, readerLang, listMenuIds);
					// 检查是否重复menu id
					for (StorageUI ui : _listUI) {
						ui.checkDupMenu(newUI);
					}
					_listUI.add(newUI);
				} catch (Throwable 
				e) {
					if (LOG.isError()) {
						LOG.error(e);
					}
					// A failure in any one plugin aborts the whole load, so no manager is built.
					throw new JexRuntimeException(e);
				} finally {
					JexUtil.close(in);
					JexUtil.close(in2);
				}
			}
		}
		// listFiles() returns null if the path is not a readable directory, and then no stored
		// values are loaded.
		File[] files = getStoragePath().listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				load(file);
			}
		}
	}

	/**
	 * Returns the menu ids under jex/storage, or null when that tag has no children. It records
	 * defaults for each menu as it goes.
	 */
	private List<String> loadDefaultValue(XMLReader reader) throws JexException {
		List<String> listMenuId = reader.keys("jex/storage");
		if (listMenuId == null) {
			return null;
		}
		List<String> result = new LinkedList<String>();
		Map<String, String> mapDefault = null;
		for (String menuId : listMenuId) {
			result.add(menuId);
			loadDefaultValue(reader, menuId, "jex/storage/" + menuId);
		}
		return result;
	}

	/**
	 * Recursive. Every key under tag is stored, upper-cased, in the menu's single flat map. For
	 * each sub child, the recursion then stores that child's own children, so for a/sub/b/c the
	 * key C is added to the same map.
	 */
	private void loadDefaultValue(XMLReader reader, String menuId, String tag)
			throws JexException {
		List<String> listKey = reader.keys(tag);
		if (listKey == null || listKey.size() < 1) {
			return;
		}
		String strValue = null;
		List<String> listSubKey = null;
		for (String key : listKey) {
			strValue = StringUtil.null2void(reader.get(tag + "/" + key, "defaultValue"));
			Map<String, String> mapDefault = _mapDefaultValue.get(menuId);
			if (mapDefault == null) {
				mapDefault = new HashMap<String, String>();
				_mapDefaultValue.put(menuId, mapDefault);
			}
			// Because keys are upper-cased, "name" and "NAME" clash, and so do nested keys that
			// share a name with any other key in the same menu.
			if (mapDefault.get(key.toUpperCase()) != null) {
				throw new JexException("JEXS0000000", new String[] { "menu " + menuId + " key "
						+ key + " duplicated." });
			}
			mapDefault.put(key.toUpperCase(), strValue);
			listSubKey = reader.keys(tag + "/" + key + "/sub");
			if (listSubKey == null || listSubKey.size() < 1) {
				continue;
			}
			for (String subKey : listSubKey) {
				loadDefaultValue(reader, menuId, tag + "/" + key + "/sub/" + subKey);
			}
		}
	}

	protected Map<String, String> getDefaultValue(String id) {
		return _mapDefaultValue.get(id);
	}

	private void load(File prj) {
		Storage storage = null;
		for (File file : prj.listFiles()) {
			Map<String, Storage> mapProject = null;
			if (file.isFile() && file.getName().endsWith(".prop")) {
				try {
					// For example, "menu1.prop" in the directory "p1" becomes storage "menu1" of
					// project "p1", built with the defaults of menu "menu1", if there are any.
					String strId = file.getName().substring(0,
							file.getName().length() - ".prop".length());
					storage = new Storage(prj.getName(), file, strId, getDefaultValue(strId));
					mapProject = _pool.get(prj.getName());
					if (mapProject == null) {
						mapProject = new Hashtable<String, Storage>();
						_pool.put(prj.getName(), mapProject);
					}
					mapProject.put(storage.getId(), storage);
				} catch (IOException e) {
					if (LOG.isError()) {
						LOG.error(e);
					}
				}
			}
		}
	}

	/**
	 * This never returns null. An unknown project or id gets a new Storage that is pooled, so
	 * repeated calls return the same object.
	 */
	protected synchronized Storage getStorageImpl(String prjId, String id) {
		Map<String, Storage> map = _pool.get(prjId);
		if (map == null) {
			map = new Hashtable<String, Storage>();
			_pool.put(prjId, map);
		}
		Storage result = map.get(id);
		if (result == null) {
			result = new Storage(prjId, id, getDefaultValue(id));
			map.put(id, result);
		}
		return result;
	}

	/**
	 * The first registered UI that owns the menu builds the result, and an empty array comes back
	 * when none does. The storage is fetched, or created, before the UI is searched.
	 */
	protected synchronized JSONArray getStorageUIImpl(String prjId, String id, String lang) {
		if (_listUI == null || _listUI.size() < 1) {
			return new JSONArray();
		}

		Storage storage = getStorageImpl(prjId, id);
		for (StorageUI ui : _listUI) {
			if (ui.hasMenu(id)) {
				return ui.getUI(storage, id, lang);
			}
		}
		return new JSONArray();
	}
}
