package jex.data.impl.svc;

import jex.data.AbstractJexData;
import jex.data.JexData;
import jex.data.item.DataItem;
import jex.data.rule.RuleSVC;
import jex.enums.JexDataType;
import jex.enums.JexIOType;
import jex.util.DomainUtil;

/**
 * Output of a service (SVC/WSVC): the output items of its rule; without a rule dynamic.
 */
public class JexDataOutSVC extends AbstractJexData
{
	private static final long serialVersionUID = 2270962811563620370L;

	private final RuleSVC _rule;

	public JexDataOutSVC(RuleSVC rule)
	{
		this(rule, rule == null ? null : rule.getId());
	}

	JexDataOutSVC(RuleSVC rule, String id)
	{
		super(id, JexDataType.SVC);
		_rule = rule;
	}

	protected RuleSVC _getRule()
	{
		return _rule;
	}

	protected DataItem[] _getDataItems()
	{
		return _rule == null ? DomainUtil.ZERO_ITEM : _rule.getOutputDataItems();
	}

	public JexIOType _getIOType()
	{
		return JexIOType.OUTPUT;
	}

	protected JexData createReverseDataImpl()
	{
		return new JexDataInSVC(_rule, _getId());
	}

	/** A fresh empty output with the same rule. */
	public JexDataOutSVC createNewData()
	{
		return new JexDataOutSVC(_rule, _getId());
	}
}
