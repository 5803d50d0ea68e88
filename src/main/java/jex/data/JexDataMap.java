package jex.data;

import jex.data.item.DataItem;
import jex.enums.JexDataType;
import jex.enums.JexIOType;
import jex.util.DomainUtil;

/**
 * Dynamic data without a rule: any key may be put (also used for the records of a record item, then described
 * by that item's nested items).
 */
public class JexDataMap extends AbstractJexData
{
	private static final long serialVersionUID = 4630164957371612906L;

	private final JexIOType _ioType;

	private final DataItem[] _items;

	/** HYBRID data of type WSVC. */
	public JexDataMap(String id)
	{
		this(id, JexIOType.HYBRID, JexDataType.WSVC);
	}

	public JexDataMap(String id, JexIOType ioType, JexDataType dataType)
	{
		this(id, ioType, dataType, null);
	}

	JexDataMap(String id, JexIOType ioType, JexDataType dataType, DataItem[] items)
	{
		super(id, dataType);
		_ioType = ioType;
		_items = items == null ? DomainUtil.ZERO_ITEM : items;
	}

	protected DataItem[] _getDataItems()
	{
		return _items;
	}

	public JexIOType _getIOType()
	{
		return _ioType;
	}

	protected JexData createReverseDataImpl()
	{
		return new JexDataMap(_getId(), _ioType == null ? null : _ioType.getReverseIOType(), _getDataType(), _items);
	}

	/** Stores value under key as it is (there is no item conversion to apply, whatever convert says). */
	protected void _put(String key, Object value, boolean convert)
	{
		super.put(key, value);
	}
}
