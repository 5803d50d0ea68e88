/*
 * An ArrayList of records that also carries a separate attribute map; the attributes are not
 * elements, so size and iteration see only the records.
 */
package jex.data.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jex.data.JexDataList;

/**
 * The records of a record item, stored as that field's value.
 */
public class JexDataRecordList<T> extends ArrayList<T> implements JexDataList<T>
{
	private static final long serialVersionUID = 7391857614223460951L;

	private final Map<String, Object> _attributes = new HashMap<String, Object>();

	public JexDataRecordList()
	{
	}

	public Object getAttribute(String key)
	{
		return _attributes.get(key);
	}

	public void setAttribute(String key, Object value)
	{
		_attributes.put(key, value);
	}
}
