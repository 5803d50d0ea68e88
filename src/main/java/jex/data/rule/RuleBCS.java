package jex.data.rule;

import jex.data.rule.data.DataRuleIMO;

/**
 * Rule of a BCS (business component) service: input and output items from its definition.
 */
public class RuleBCS extends AbstractRule
{
	private static final long serialVersionUID = 11378359L;

	public RuleBCS(DataRuleIMO dataRule)
	{
		super(dataRule);
	}
}
