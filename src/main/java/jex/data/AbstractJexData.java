package jex.data;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import jex.data.item.DataItem;
import jex.enums.JexDataType;
import jex.enums.JexIOType;
import jex.json.JSONObject;

/**
 * Base of every JexData: an ordered map of fields with id, data type and an attribute map; subclasses give the
 * items, the I/O direction and the reverse data.
 */
public abstract class AbstractJexData extends LinkedHashMap<String, Object> implements JexData
{
	private static final long serialVersionUID = -2811953962372546740L;

	private final Map<String, Object> _attributes = new HashMap<String, Object>();

	private String _id;

	private JexDataType _dataType;

	protected AbstractJexData()
	{
	}

	protected AbstractJexData(String id, JexDataType dataType)
	{
		_id = id;
		_dataType = dataType;
	}

	protected abstract DataItem[] _getDataItems();

	public abstract JexIOType _getIOType();

	protected abstract JexData createReverseDataImpl();

	public String _getId()
	{
		return _id;
	}

	public JexDataType _getDataType()
	{
		return _dataType;
	}

	public int _getItemSize()
	{
		DataItem[] items = _getDataItems();
		return items == null ? 0 : items.length;
	}

	public DataItem _getDataItem(int index)
	{
		return _getDataItems()[index];
	}

	public DataItem _getDataItem(String id)
	{
		DataItem[] items = _getDataItems();
		if (items == null || id == null)
			return null;
		for (DataItem item : items)
		{
			if (id.equals(item.getId()))
				return item;
		}
		return null;
	}

	public boolean hasField(String id)
	{
		return _getDataItem(id) != null || containsKey(id);
	}

	public JexData createReverseData()
	{
		return createReverseDataImpl();
	}

	/** A record of the record item id: dynamic data described by that item's nested items. */
	public JexData createSubData(String id)
	{
		DataItem item = _getDataItem(id);
		DataItem[] items = item == null ? null : item.getSubItems();
		return new JexDataMap(id, JexIOType.HYBRID, _dataType, items);
	}

	@SuppressWarnings("unchecked")
	public JSONObject toJSON()
	{
		JSONObject json = new JSONObject();
		json.putAll(this);
		JSONObject attributes = new JSONObject();
		for (Map.Entry<String, Object> e : _attributes.entrySet())
		{
			if (isJSONValue(e.getValue()))
				attributes.put(e.getKey(), e.getValue());
		}
		json.put("attribute", attributes);
		return json;
	}

	public String toJSONString()
	{
		return toJSON().toString();
	}

	public Object getAttribute(String key)
	{
		return _attributes.get(key);
	}

	public void setAttribute(String key, Object value)
	{
		_attributes.put(key, value);
	}

	/** Values kept in the JSON form of the attributes (servlet objects and the like are left out). */
	private static boolean isJSONValue(Object value)
	{
		return value == null || value instanceof String || value instanceof Number || value instanceof Boolean
				|| value instanceof Map || value instanceof Collection || value instanceof Throwable
				|| value.getClass().isArray();
	}
}
