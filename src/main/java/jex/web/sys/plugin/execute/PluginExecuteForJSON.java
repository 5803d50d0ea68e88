/*
 * Re-exposes the PluginExecuteForJSON from the exe package here without adding members.
 */
package jex.web.sys.plugin.execute;

public class PluginExecuteForJSON
   extends jex.web.sys.exe.plugin.execute.PluginExecuteForJSON {
}
