/*
 * Re-exposes the PluginExecuteForCode from the exe package here without adding members.
 */
package jex.web.sys.plugin.execute;

public class PluginExecuteForCode
   extends jex.web.sys.exe.plugin.execute.PluginExecuteForCode {
}
