package jex.sys.plugin;

import jex.data.JexData;

/**
 * A business plugin run directly on the input data.
 */
public interface IBizPlugin
{
	public JexData execute(JexData data) throws Throwable;
}
