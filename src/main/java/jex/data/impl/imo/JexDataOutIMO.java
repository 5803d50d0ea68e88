/*
 * Output data of an IMO call, described by the rule's output items. Its reverse is a new
 * JexDataInIMO on the same rule, so input and output can be turned into each other repeatedly.
 */
package jex.data.impl.imo;

import jex.data.AbstractJexData;
import jex.data.JexData;
import jex.data.item.DataItem;
import jex.data.rule.RuleIMO;
import jex.enums.JexDataType;
import jex.enums.JexIOType;
import jex.util.DomainUtil;

/**
 * Result of an IMO call: the output items of the IMO rule.
 */
public class JexDataOutIMO extends AbstractJexData
{
	private static final long serialVersionUID = -1734640931263717004L;

	private final RuleIMO _rule;

	public JexDataOutIMO(RuleIMO rule)
	{
		super(rule == null ? null : rule.getId(), JexDataType.IMO);
		_rule = rule;
	}

	protected DataItem[] _getDataItems()
	{
		// A null rule gives the empty item array, so _getItemSize returns 0.
		return _rule == null ? DomainUtil.ZERO_ITEM : _rule.getOutputDataItems();
	}

	public JexIOType _getIOType()
	{
		return JexIOType.OUTPUT;
	}

	protected JexData createReverseDataImpl()
	{
		return new JexDataInIMO(_rule);
	}
}
