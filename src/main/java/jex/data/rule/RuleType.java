package jex.data.rule;

/**
 * Kind of a data rule.
 */
public enum RuleType
{
	RULE
}
