package jex.json.parser;

import jex.data.item.DataItem;

/**
 * Converts one field value between its JexData form and its JSON form; JSONParser calls it for every field.
 */
public interface IDataFormatter
{
	/** Field value → JSON value. */
	Object toJSONFormat(DataItem item, String id, Object value);

	/** JSON value → field value. */
	Object toJexDataFormat(DataItem item, String id, Object value);
}
