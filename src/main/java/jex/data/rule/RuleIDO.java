package jex.data.rule;

import jex.data.rule.data.DataRuleIMO;

/**
 * Rule of an IDO (database I/O) service: input and output items from its definition.
 */
public class RuleIDO extends AbstractRule
{
	private static final long serialVersionUID = 1683326130L;

	public RuleIDO(DataRuleIMO dataRule)
	{
		super(dataRule);
	}
}
