package jex.data.rule;

import jex.data.rule.data.DataRuleIMO;

/**
 * Rule of a service (SVC/WSVC) service: input and output items from its definition.
 */
public class RuleSVC extends AbstractRule
{
	private static final long serialVersionUID = 136749994L;

	public RuleSVC(DataRuleIMO dataRule)
	{
		super(dataRule);
	}
}
