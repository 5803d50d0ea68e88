package jex.sys.info.impl;

import jex.enums.JexServiceType;

/**
 * Definition of a BCS service.
 */
public class BCSInfo extends ServiceInfo
{
	private static final long serialVersionUID = 1L;

	public BCSInfo()
	{
		super(JexServiceType.BCS);
	}
}
