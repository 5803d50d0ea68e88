/*
 * Takes the id and item arrays once from a definition. A null definition gives a null id and empty
 * arrays. The getters return the held arrays themselves, so changing their elements changes the
 * rule.
 */
package jex.data.rule;

import java.io.Serializable;

import jex.data.item.DataItem;
import jex.data.rule.data.DataRuleIMO;
import jex.util.DomainUtil;

/**
 * Rule of a service: its id and the input / output items of its definition (from a DataRuleIMO).
 */
public abstract class AbstractRule implements Serializable
{
	private static final long serialVersionUID = 4046416745186941853L;

	private final String _id;

	private final DataItem[] _inputItems;

	private final DataItem[] _outputItems;

	protected AbstractRule(DataRuleIMO dataRule)
	{
		_id = dataRule == null ? null : dataRule.getId();
		_inputItems = dataRule == null ? DomainUtil.ZERO_ITEM : dataRule.getInputDataItems();
		_outputItems = dataRule == null ? DomainUtil.ZERO_ITEM : dataRule.getOutputDataItems();
	}

	public String getId()
	{
		return _id;
	}

	public DataItem[] getInputDataItems()
	{
		return _inputItems;
	}

	public DataItem[] getOutputDataItems()
	{
		return _outputItems;
	}
}
