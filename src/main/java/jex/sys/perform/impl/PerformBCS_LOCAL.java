package jex.sys.perform.impl;

import jex.data.JexData;
import jex.sys.info.impl.ServiceInfo;

/**
 * Performer of BCS calls: performService runs invokeBCSService (the BCS as a Java class here, as a JSP in PerformBCS_WEB).
 */
public class PerformBCS_LOCAL extends Perform_LOCAL
{
	public PerformBCS_LOCAL()
	{
		super();
	}

	@Override
	protected JexData invokeSyncService(ServiceInfo service, JexData input) throws Throwable
	{
		return invokeBCSService(service, input);
	}

	protected JexData invokeBCSService(ServiceInfo service, JexData input) throws Throwable
	{
		return super.invokeSyncService(service, input);
	}

	/** True: BCS services are Java classes. */
	public boolean isClassTypeBCS()
	{
		return true;
	}
}
