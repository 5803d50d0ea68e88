package jex.data.item;

import jex.enums.JexDataFieldType;

/**
 * An item read from a service definition (the items of DataRuleIMO); the definition names no domain function.
 */
public class DataItemForIMO extends DataItem
{
	private static final long serialVersionUID = 8830012771915934637L;

	public DataItemForIMO(String id, JexDataFieldType fieldType, boolean required, DataItem[] subItems)
	{
		super(id, fieldType, required, subItems);
	}

	/** Name of the IDomainFunction converting the value: none. */
	public String getFunctionName()
	{
		return null;
	}
}
