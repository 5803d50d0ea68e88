package jex.web.impl;

import jex.enums.JexTransactionType;
import jex.resource.ResourceManager;

/**
 * Per-request resource manager of a JexContextWeb (spelling "Resouce" as in the product).
 */
public class DefaultWebResouceManager extends ResourceManager
{
	public DefaultWebResouceManager(JexTransactionType type)
	{
		super(type);
	}
}
