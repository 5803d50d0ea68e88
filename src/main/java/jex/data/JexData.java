package jex.data;

import java.io.Serializable;
import java.util.Map;

import jex.data.item.DataItem;
import jex.enums.JexDataType;
import jex.enums.JexIOType;
import jex.json.JSONObject;

/**
 * Data handed to and returned by a service: a Map of field id → value, described by the DataItems of its rule
 * (none for dynamic data), with a separate attribute map (error information, request objects).
 */
public interface JexData extends Map<String, Object>, Serializable
{
	String _getId();

	JexDataType _getDataType();

	JexIOType _getIOType();

	/** Number of items of the rule (0 for dynamic data). */
	int _getItemSize();

	DataItem _getDataItem(int index);

	/** The item with this id, null if not defined. */
	DataItem _getDataItem(String id);

	/** Whether id is a defined item or a present key. */
	boolean hasField(String id);

	/** The output counterpart of an input (and back), with the same rule. */
	JexData createReverseData();

	/** A record of the record item id. */
	JexData createSubData(String id);

	/** The entries plus "attribute": the attributes that are JSON values. */
	JSONObject toJSON();

	String toJSONString();

	Object getAttribute(String key);

	void setAttribute(String key, Object value);
}
