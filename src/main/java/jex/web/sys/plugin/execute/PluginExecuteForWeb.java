/*
 * Re-exposes the PluginExecuteForWeb from the exe package here without adding members.
 */
package jex.web.sys.plugin.execute;

public class PluginExecuteForWeb
   extends jex.web.sys.exe.plugin.execute.PluginExecuteForWeb {

}
