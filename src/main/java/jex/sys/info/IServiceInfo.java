package jex.sys.info;

import java.io.Serializable;

import jex.data.rule.AbstractRule;
import jex.enums.JexServiceType;

/**
 * A service definition: id, service type and the in/out data rule.
 */
public interface IServiceInfo extends Serializable
{
	public String getId();

	public JexServiceType getServiceType();

	public AbstractRule getRule();
}
