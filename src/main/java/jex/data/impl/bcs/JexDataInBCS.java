package jex.data.impl.bcs;

import jex.data.AbstractJexData;
import jex.data.JexData;
import jex.data.JexDataMap;
import jex.data.item.DataItem;
import jex.data.rule.RuleBCS;
import jex.enums.JexDataType;
import jex.enums.JexIOType;
import jex.util.DomainUtil;

/**
 * Input of a BCS (business component) call: the input items of the BCS rule; its reverse is dynamic output data.
 */
public class JexDataInBCS extends AbstractJexData
{
	private static final long serialVersionUID = 3391590243402418816L;

	private final RuleBCS _rule;

	public JexDataInBCS(RuleBCS rule)
	{
		super(rule == null ? null : rule.getId(), JexDataType.BCS);
		_rule = rule;
	}

	protected DataItem[] _getDataItems()
	{
		return _rule == null ? DomainUtil.ZERO_ITEM : _rule.getInputDataItems();
	}

	public JexIOType _getIOType()
	{
		return JexIOType.INPUT;
	}

	protected JexData createReverseDataImpl()
	{
		return new JexDataMap(_getId(), JexIOType.OUTPUT, JexDataType.BCS);
	}
}
