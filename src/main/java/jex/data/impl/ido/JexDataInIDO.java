package jex.data.impl.ido;

import jex.data.AbstractJexData;
import jex.data.JexData;
import jex.data.JexDataMap;
import jex.data.item.DataItem;
import jex.data.rule.RuleIDO;
import jex.enums.JexDataType;
import jex.enums.JexIOType;
import jex.util.DomainUtil;

/**
 * Input of an IDO (database I/O) call: the input items of the IDO rule; its reverse is dynamic output data.
 */
public class JexDataInIDO extends AbstractJexData
{
	private static final long serialVersionUID = -8027460452284412155L;

	private final RuleIDO _rule;

	public JexDataInIDO(RuleIDO rule)
	{
		super(rule == null ? null : rule.getId(), JexDataType.IDO);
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
		return new JexDataMap(_getId(), JexIOType.OUTPUT, JexDataType.IDO);
	}
}
