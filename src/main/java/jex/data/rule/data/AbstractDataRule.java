package jex.data.rule.data;

import java.io.Serializable;

import jex.data.rule.RuleType;
import jex.enums.JexDataType;
import jex.sys.info.IServiceInfo;

/**
 * A data structure of a service, named by the service id (the other constructor arguments, the service, data
 * type, rule type and parent rule, are not kept).
 */
public abstract class AbstractDataRule implements Serializable
{
	private static final long serialVersionUID = -6412760945013826731L;

	private final String _id;

	protected AbstractDataRule(IServiceInfo service, String id, JexDataType dataType, RuleType ruleType, AbstractDataRule parent)
	{
		_id = id;
	}

	public String getId()
	{
		return _id;
	}
}
