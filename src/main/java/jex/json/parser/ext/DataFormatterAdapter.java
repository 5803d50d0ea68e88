package jex.json.parser.ext;

import jex.data.item.DataItem;
import jex.json.parser.IDataFormatter;

/**
 * IDataFormatter that leaves every value as it is; formatters extend it and override what they convert.
 */
public class DataFormatterAdapter implements IDataFormatter
{
	public DataFormatterAdapter()
	{
	}

	public Object toJSONFormat(DataItem item, String id, Object value)
	{
		return value;
	}

	public Object toJexDataFormat(DataItem item, String id, Object value)
	{
		return value;
	}
}
