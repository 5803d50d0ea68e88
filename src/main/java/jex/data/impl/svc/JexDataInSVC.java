package jex.data.impl.svc;

import jex.data.AbstractJexData;
import jex.data.JexData;
import jex.data.item.DataItem;
import jex.data.rule.RuleSVC;
import jex.enums.JexDataType;
import jex.enums.JexIOType;
import jex.util.DomainUtil;

/**
 * Input of a service (SVC/WSVC): the input items of its rule; without a rule dynamic.
 */
public class JexDataInSVC extends AbstractJexData
{
	private static final long serialVersionUID = -5315806384929470373L;

	private final RuleSVC _rule;

	public JexDataInSVC(RuleSVC rule)
	{
		this(rule, rule == null ? null : rule.getId());
	}

	/** Rule-less input of the service id. */
	public JexDataInSVC(String id)
	{
		this(null, id);
	}

	JexDataInSVC(RuleSVC rule, String id)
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
		return _rule == null ? DomainUtil.ZERO_ITEM : _rule.getInputDataItems();
	}

	public JexIOType _getIOType()
	{
		return JexIOType.INPUT;
	}

	protected JexData createReverseDataImpl()
	{
		return new JexDataOutSVC(_rule, _getId());
	}

	/** A fresh empty input with the same rule. */
	public JexDataInSVC createNewData()
	{
		return new JexDataInSVC(_rule, _getId());
	}
}
