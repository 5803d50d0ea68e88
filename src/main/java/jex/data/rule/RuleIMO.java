package jex.data.rule;

import jex.data.rule.data.DataRuleIMO;

/**
 * Rule of an IMO service: input and output items and the target (page folder) from its definition.
 */
public class RuleIMO extends AbstractRule
{
	private static final long serialVersionUID = -2489617735140945325L;

	private final String _target;

	public RuleIMO(DataRuleIMO dataRule)
	{
		super(dataRule);
		_target = dataRule == null ? null : dataRule.getTarget();
	}

	public String getTarget()
	{
		return _target;
	}
}
