package jex.data.item;

import java.io.Serializable;

import jex.enums.JexDataFieldType;

/**
 * One field of a data rule, from an &lt;item id type required&gt; of the service definition; a RECORD item
 * holds the nested items that describe its records.
 */
public class DataItem implements Serializable
{
	private static final long serialVersionUID = -3650451541713839101L;

	private final String _id;

	private final JexDataFieldType _fieldType;

	private final boolean _required;

	private final DataItem[] _subItems;

	public DataItem(String id, JexDataFieldType fieldType, boolean required, DataItem[] subItems)
	{
		_id = id;
		_fieldType = fieldType == null ? JexDataFieldType.DATA : fieldType;
		_required = required;
		_subItems = subItems;
	}

	public String getId()
	{
		return _id;
	}

	public JexDataFieldType getFieldType()
	{
		return _fieldType;
	}

	public boolean isRequired()
	{
		return _required;
	}

	/** Non-blank (the item id) for a RECORD item, whose value is a record list; null otherwise. */
	public String getResource()
	{
		return _fieldType == JexDataFieldType.RECORD ? _id : null;
	}

	/** The nested items of a RECORD item (null if none). */
	public DataItem[] getSubItems()
	{
		return _subItems;
	}

	/** The service definition has no encryption attribute: never encrypted. */
	public boolean isEncrypt()
	{
		return false;
	}

	public String getEncryptId()
	{
		return null;
	}
}
