/*
 * Callbacks a web plugin listener receives at initiation and at destroy.
 */
package jex.web.sys.plugin;

public interface IWebPluginListener {

	public void initiation();

	public void destroy();
}
