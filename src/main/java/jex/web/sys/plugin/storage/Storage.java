/*
 * Keeps the settings of one menu of one project as keys and values, persisted to a properties
 * file. The defaults map is written into the properties first, then an existing file is loaded
 * over it. Only keys present in the defaults may be read or changed, and each change is stored at
 * once. Read values have ${...} placeholders expanded.
 */
package jex.web.sys.plugin.storage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jex.JexConst;
import jex.exception.JexRuntimeException;
import jex.util.JexProperties;
import jex.util.StringUtil;
import jex.util.crypto.CryptoUtil;
import jex.util.date.DateTime;

public class Storage {

	/** menu id */
	private String _strId = null;

	private String _strPrjId = null;

	private File _file = null;

	private JexProperties _prop = new JexProperties(true);

	private Map<String, String> _defaultValue = null;

	/**
	 * Calls init before any file is loaded, so saved values override the defaults rather than the
	 * reverse.
	 */
	protected Storage(String prjId, String id, Map<String, String> defaultValue) {
		_strId = id;
		_strPrjId = prjId;
		init(defaultValue);
	}

	public Storage(String prjId, File file, String id, Map<String, String> defaultValue)
			throws IOException {
		this(prjId, id, defaultValue);
		_file = file;
		if (_file != null && _file.exists()) {
			_prop.setUpdateMode(true);
			_prop.load(_file);
		}
	}

	/**
	 * Default values are trimmed on the way in; keeping the map lets clear reset to it and lets
	 * hasField check keys.
	 */
	private void init(Map<String, String> defaultValue) {
		_prop.clear();
		_defaultValue = defaultValue;
		if (defaultValue == null) {
			return;
		}
		String strKey = null;
		String strValue = null;
		for (Iterator<String> ite = defaultValue.keySet().iterator(); ite != null
				&& ite.hasNext();) {
			strKey = ite.next();
			strValue = defaultValue.get(strKey);
			_prop.setGroupValue(strKey, StringUtil.null2void(strValue).trim());
		}
	}

	/**
	 * Built lazily as <storage path>/<project id>/<id>.prop, creating missing parent directories
	 * so the first store can succeed.
	 */
	protected File getFile() {
		if (_file == null) {
			_file = new File(StorageManager.getInstance().getStoragePath(), getProjectId()
					+ File.separator + getId() + ".prop");
			File path = _file.getParentFile();
			if (!path.exists()) {
				path.mkdirs();
			}
		}
		return _file;
	}

	public String getProjectId() {
		return _strPrjId;
	}

	public String getId() {
		return _strId;
	}

	private void checkField(String id) {
		if (!hasField(id)) {
			throw new JexRuntimeException("JEXU3000005", new String[] { "menu " + getId() + " key "
					+ id.toUpperCase() + " undefind" });
		}
	}

	/**
	 * The key is upper-cased before lookup, so defaults must use upper-case keys; a key mapped to
	 * null counts as undefined.
	 */
	private boolean hasField(String id) {
		String strValue = _defaultValue != null ? _defaultValue.get(id.toUpperCase()) : null;
		if (strValue == null) {
			return false;
		}
		return true;
	}

	public String get(String id) {
		return makeValue(getUIValue(id));
	}

	public String getUIValue(String id) {
		checkField(id);
		return _prop.getGroupValue(id);
	}

	/**
	 * Keeps the key but blanks its value, then rewrites the file.
	 */
	public void remove(String id) throws IOException {
		checkField(id);
		_prop.setGroupValue(id, "");
		_prop.store(getFile());
	}

	/**
	 * Drops every saved value, restores the defaults and overwrites the file with them.
	 */
	public void clear() throws IOException {
		init(_defaultValue);
		_prop.store(getFile());
	}

	/**
	 * Keys not in the defaults are left out, and values come through get, so placeholders appear
	 * expanded.
	 */
	public Map<String, String> toMap() {
		Map<String, String> result = new HashMap<String, String>();
		if (_prop == null) {
			return result;
		}
		String strKey = null;
		for (Iterator<String> ite = _prop.getGroupKey(); ite != null && ite.hasNext();) {
			strKey = ite.next();
			if (hasField(strKey)) {
				result.put(strKey, StringUtil.null2void(get(strKey)));
			}
		}
		return result;
	}

	public void put(String id, String value) throws IOException {
		checkField(id);
		_prop.setGroupValue(id, StringUtil.null2void(value));
		_prop.store(getFile());
	}

	/**
	 * Each ${key} is resolved by prefix: ENC: is decrypted, DATE: formats the current date with
	 * the rest as pattern, others come from JexConst properties. A placeholder that resolves to
	 * null stays literal. For "a${X}b${DATE:yyyy}", X is handled, the scan moves past "X}" to
	 * "b${DATE:yyyy}", then DATE:yyyy is handled.
	 */
	private String makeValue(String value) {
		if (value == null || value.indexOf("${") == -1) {
			return value;
		}
		String strExtKey = null;
		String strValue = null;
		String strKey = value;
		String strResult = value;
		while ((strExtKey = getExtendKey(strKey)) != null) {
			if (strExtKey.startsWith("ENC:")) {
				try {
					strValue = CryptoUtil.getInstance().decryptConfig(strExtKey);
				} catch (Throwable t) {
					// A decryption failure is rethrown as a runtime error, so get fails rather
					// than returning the encrypted text.
					throw new JexRuntimeException("JEXS3000005", t);
				}
			} else if (strExtKey.startsWith("DATE:")) {
				strValue = DateTime.getInstance().getDate(strExtKey.substring("DATE:".length()));
			} else {
				strValue = JexConst.getProperty(strExtKey, null);
			}
			if (strValue != null) {
				strResult = StringUtil.replace(strResult, "${" + strExtKey + "}", strValue);
			}
			strKey = strKey.substring(strKey.indexOf(strExtKey) + strExtKey.length() + 1);
		}
		return strResult;
	}

	/**
	 * An opening "${" without a later "}" yields null, which ends the expansion loop.
	 */
	private String getExtendKey(String text) {
		if (text == null) {
			return null;
		}
		int nBeginIndex = text.indexOf("${");
		if (nBeginIndex == -1) {
			return null;
		}

		int nEndIndex = text.indexOf("}", nBeginIndex);
		if (nEndIndex == -1) {
			return null;
		}

		return text.substring(nBeginIndex + 2, nEndIndex);
	}
}
