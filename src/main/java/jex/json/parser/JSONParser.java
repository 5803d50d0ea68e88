package jex.json.parser;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jex.data.JexData;
import jex.data.JexDataList;
import jex.data.impl.JexDataRecordList;
import jex.data.item.DataItem;
import jex.enums.JexDataFieldType;
import jex.json.JSONArray;
import jex.json.JSONObject;
import jex.util.DomainUtil;

/**
 * Maps a JexData to and from JSON maps (no text parsing): parser fills a JexData from a Map, toJSONObject / toMap
 * copy its fields into a JSONObject. Record lists become arrays of objects and back; an optional IDataFormatter
 * converts each value, always with a non-null DataItem (a DATA item stands in for an undefined field).
 */
public class JSONParser
{
	private JSONParser()
	{
	}

	/** Fills data from values: see the three-argument form, without a formatter. */
	public static void parser(JexData data, Map<?, ?> values)
	{
		parser(null, data, values);
	}

	/**
	 * Fills data from values: null keys and values are skipped, an Object[] gives its first element, a List fills
	 * the records of a record item (one sub data per Map element, collected in a JexDataRecordList) and is skipped
	 * for any other field; other values are set when DomainUtil.hasField(data, key, true) allows it.
	 */
	public static void parser(IDataFormatter formatter, JexData data, Map<?, ?> values)
	{
		if (data == null || values == null)
			return;
		for (Map.Entry<?, ?> e : values.entrySet())
		{
			if (e.getKey() == null || e.getValue() == null)
				continue;
			String id = e.getKey().toString();
			Object value = e.getValue();
			if (value instanceof List)
			{
				parserList(formatter, data, id, (List<?>) value);
				continue;
			}
			if (value instanceof Object[])
			{
				Object[] array = (Object[]) value;
				if (array.length < 1 || array[0] == null)
					continue;
				value = array[0];
			}
			if (!DomainUtil.hasField(data, id, true))
				continue;
			if (formatter != null)
				value = formatter.toJexDataFormat(item(data, id), id, value);
			DomainUtil.setValue(data, id, value);
		}
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	private static void parserList(IDataFormatter formatter, JexData parent, String id, List<?> list)
	{
		DataItem item = parent._getDataItem(id);
		if (list.isEmpty() || item == null || item.getResource() == null || item.getResource().trim().length() == 0)
			return;
		JexDataRecordList records = new JexDataRecordList();
		for (Object o : list)
		{
			if (o instanceof Map)
			{
				JexData record = parent.createSubData(item.getId());
				parser(formatter, record, (Map<?, ?>) o);
				records.add(record);
			}
		}
		DomainUtil.setValue(parent, id, records);
	}

	/** Copies every field of data into json; a null field is written as "" (an empty array for a record item). */
	public static void toJSONObject(IDataFormatter formatter, JexData data, JSONObject json)
	{
		write(formatter, data, json, true);
	}

	/** Copies the non-null fields of data into json. */
	public static void toMap(IDataFormatter formatter, JexData data, JSONObject json)
	{
		write(formatter, data, json, false);
	}

	@SuppressWarnings("unchecked")
	private static void write(IDataFormatter formatter, JexData data, JSONObject json, boolean nulls)
	{
		if (data == null || json == null)
			return;
		Set<String> done = new HashSet<String>();
		for (int i = 0; i < data._getItemSize(); i++)
		{
			DataItem item = data._getDataItem(i);
			if (done.add(item.getId()))
				writeField(formatter, item, data.get(item.getId()), json, nulls);
		}
		for (Map.Entry<String, Object> e : data.entrySet())
		{
			if (done.add(e.getKey()))
				writeField(formatter, item(data, e.getKey()), e.getValue(), json, nulls);
		}
	}

	@SuppressWarnings("unchecked")
	private static void writeField(IDataFormatter formatter, DataItem item, Object value, JSONObject json, boolean nulls)
	{
		String id = item.getId();
		if (value instanceof JexData)
		{
			JSONObject sub = new JSONObject();
			write(formatter, (JexData) value, sub, nulls);
			value = sub;
		}
		else if (value instanceof JexDataList)
		{
			JSONArray array = new JSONArray();
			for (Object o : (JexDataList<?>) value)
			{
				if (o instanceof JexData)
				{
					JSONObject sub = new JSONObject();
					write(formatter, (JexData) o, sub, nulls);
					array.add(sub);
				}
				else
					array.add(o);
			}
			value = array;
		}
		else if (value != null && formatter != null)
			value = formatter.toJSONFormat(item, id, value);
		if (value != null)
			json.put(id, value);
		else if (nulls)
			json.put(id, item.getFieldType() == JexDataFieldType.RECORD ? new JSONArray() : "");
	}

	/** The field's item, or a DATA item for an undefined field. */
	private static DataItem item(JexData data, String id)
	{
		DataItem item = data._getDataItem(id);
		return item != null ? item : new DataItem(id, JexDataFieldType.DATA, false, null);
	}
}
