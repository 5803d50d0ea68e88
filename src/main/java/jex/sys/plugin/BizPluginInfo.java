package jex.sys.plugin;

/**
 * A service info whose service is a business plugin (tested by the JSON executor).
 */
public interface BizPluginInfo
{
	public IBizPlugin getBizPlugin() throws Throwable;
}
