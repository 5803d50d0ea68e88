package jex.util.function;

import jex.data.item.DataItemForIMO;

/**
 * A domain function converting an item's value to JSON and back.
 */
public interface IDomainFunction2 extends IDomainFunction
{
	Object toJSON(DataItemForIMO item, String id, Object value);

	Object toJexData(DataItemForIMO item, String id, Object value);
}
