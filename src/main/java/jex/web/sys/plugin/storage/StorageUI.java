/*
 * Builds the JSON that describes a storage menu's fields for a settings screen, reading field
 * definitions from an XML reader and current values from a Storage. getUI starts at
 * jex/storage/<menuId>, getUIJSON describes each field, and it adds option items and sub-field
 * groups, the latter by calling getUIJSON again for each sub-field. Labels written as #id# are
 * looked up by language in the separate language reader first, then in the main reader, each time
 * falling back to the system default language.
 */
package jex.web.sys.plugin.storage;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import jex.exception.JexException;
import jex.json.JSONArray;
import jex.json.JSONObject;
import jex.sys.JexSystem;
import jex.util.StringUtil;
import jex.util.config.impl.XMLConfig;
import jex.util.xml.XMLReader;

public class StorageUI {

	private XMLReader _reader;

	private XMLReader _lang;

	private List<String> _listMenuId;

	public StorageUI(XMLReader reader, XMLReader lang, List<String> menuList) {
		_reader = reader;
		_lang = lang;
		_listMenuId = menuList;
	}

	protected XMLReader getXMLReader() {
		return _reader;
	}

	protected XMLReader getLangXMLReader() {
		return _lang;
	}

	protected List<String> getMenuList() {
		return _listMenuId;
	}

	/**
	 * Throws on the first menu id this UI shares with the other one.
	 */
	protected void checkDupMenu(StorageUI ui) throws JexException {
		if (ui == null) {
			return;
		}
		for (String id : getMenuList()) {
			if (ui.getMenuList().indexOf(id) != -1) {
				throw new JexException("JEXS0000000", new String[] { id + " duplicated." });
			}
		}
	}

	/**
	 * Returns an iterator over a copy, so removing through it leaves the menu list unchanged.
	 */
	public Iterator<String> getMenuIds() {
		List<String> result = new LinkedList<String>();
		result.addAll(getMenuList());
		return result.iterator();
	}

	public boolean hasMenu(String id) {
		return getMenuList() == null ? false : getMenuList().indexOf(id) != -1;
	}

	public JSONArray getUI(Storage storage, String menuId, String lang) {
		return getUIArray(storage, lang, "jex/storage/" + menuId);
	}

	/**
	 * One JSON object per child key of the tag, in the order the reader returns them; a tag with
	 * no keys gives an empty array.
	 */
	public JSONArray getUIArray(Storage storage, String lang, String tag) {
		JSONArray result = new JSONArray();
		List<String> listKey = getXMLReader().keys(tag);
		if (listKey == null) {
			return result;
		}
		JSONObject ui = null;
		for (String key : listKey) {
			ui = getUIJSON(storage, key, lang, tag + "/" + key);
			if (ui != null) {
				result.add(ui);
			}
		}
		return result;
	}

	/**
	 * REQD_YN is "Y" only when the required attribute reads as true; missing or unparsable text
	 * gives "N". VALUE comes from getUIValue, which throws if the field id is not a key in the
	 * storage defaults. FLD_ITEM and SUB_FILED_LIST appear only when items or sub-fields exist.
	 */
	protected JSONObject getUIJSON(Storage storage, String fieldId, String lang, String tag) {
		JSONObject result = new JSONObject();
		result.put("FLD_ID", fieldId);
		result.put("FLD_NM", getValue(tag, "name", lang));
		result.put("DESC", getValue(tag, "desc", lang));
		result.put("FLD_TP", getValue(tag, "type", lang));
		result.put("JEX_TP", getValue(tag, "jexType", lang));
		result.put("REQD_YN", StringUtil.toBoolean(getValue(tag, "required", lang), false) ? "Y"
				: "N");
		result.put("VALUE", StringUtil.null2void(storage.getUIValue(fieldId)));
		JSONArray items = getFieldItems(storage, tag, lang);
		if (items != null) {
			result.put("FLD_ITEM", items);
		}
		JSONObject subField = getSubField(storage, tag, lang);
		if (subField != null) {
			result.put("SUB_FILED_LIST", subField);
		}
		return result;
	}

	/**
	 * Each item becomes a one-key object mapping its label to its value; items with a blank label
	 * are skipped. Null is returned when no value elements exist, so the caller omits FLD_ITEM.
	 */
	protected JSONArray getFieldItems(Storage storage, String tag, String lang) {
		String strTag = tag + "/values/value";
		int nCount = getXMLReader().getCount(strTag);
		if (nCount < 1) {
			return null;
		}
		JSONArray result = new JSONArray();
		String strName = null;
		String strValue = null;
		XMLConfig sub = null;
		JSONObject json = null;
		for (int i = 0; i < nCount; i++) {
			sub = getXMLReader().getSubConfig(strTag, i);
			strName = getLang(sub.get("value", "name"), lang);
			if (StringUtil.isBlank(strName)) {
				continue;
			}
			strValue = getLang(sub.get("value", "value"), lang);
			json = new JSONObject();
			json.put(strName, strValue);
			result.add(json);
		}
		return result;
	}

	/**
	 * Every child of the sub tag is a group whose children are full fields, described the same way
	 * as top-level fields.
	 */
	protected JSONObject getSubField(Storage storage, String tag, String lang) {
		String strTag = tag + "/sub";
		List<String> listSubs = getXMLReader().keys(strTag);
		if (listSubs == null || listSubs.size() < 1) {
			return null;
		}
		JSONObject result = new JSONObject();
		String strGroupid = null;
		JSONArray array = null;
		List<String> listSubFields = getXMLReader().keys(strTag);
		JSONObject jsonSubField = null;
		for (String subId : listSubs) {
			// The group key is the sub id without its first two characters; an id of exactly two
			// characters gives an empty key.
			strGroupid = subId.substring(2);
			listSubFields = getXMLReader().keys(strTag + "/" + subId);
			// Groups without fields are skipped, so they get no empty array in the result.
			if (listSubFields == null || listSubFields.size() < 1) {
				continue;
			}
			array = new JSONArray();
			result.put(strGroupid, array);
			for (String subField : listSubFields) {
				jsonSubField = getUIJSON(storage, subField, lang, strTag + "/" + subId + "/"
						+ subField);
				if (jsonSubField != null) {
					array.add(jsonSubField);
				}
			}
		}
		return result;
	}

	protected String getValue(String tag, String id, String lang) {
		String result = getXMLReader().get(tag, id);
		return getLang(result, lang);
	}

	/**
	 * Text not wrapped in # on both ends is returned as is, with null passed through null2void.
	 * For "#title#" the key "title" is searched in the order description/<lang> and
	 * description/<default> of the language reader, then jex/description/<lang> and
	 * jex/description/<default> of the main reader. The result is null if none of these has the
	 * key.
	 */
	protected String getLang(String id, String lang) {
		if (id == null || !id.startsWith("#") || !id.endsWith("#")) {
			return StringUtil.null2void(id);
		}
		String strId = id.substring(1, id.length() - 1);
		String result = null;
		if (getLangXMLReader() != null) {
			result = getLangXMLReader().get("description/" + lang, strId);
			if (result == null) {
				result = getLangXMLReader().get("description/" + JexSystem.getDefaultLang(), strId);
			}
		}
		if (result == null) {
			result = getXMLReader().get("jex/description/" + lang, strId);
			if (result == null) {
				result = getXMLReader().get("jex/description/" + JexSystem.getDefaultLang(), strId);
			}
		}
		return result;
	}
}
