package jex.web.sys.plugin.listener;

/**
 * A plugin's servlet context listener as the plugin managers keep it; they only call contextDestroyed().
 * Nothing creates one yet: plugin servlets and listeners are not supported.
 */
public class PluginServletContextListenerInfo
{
	public void contextDestroyed()
	{
	}
}
