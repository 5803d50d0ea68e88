/*
 * Builds two plugins in an empty plugin home. ext/point declares a listener and the extension
 * point demo.greet, and ext/log adds two extensions to that point. The action call_0001 calls the
 * point outbound and then inbound, and joins both results into GREETING. Listener and inbound
 * extensions report through system properties, which the test reads before and after stopping the
 * server.
 */
package jex.web.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;

import org.junit.Test;

import jex.test.WebAppServer;

/**
 * Plugin listeners (initiation at start, destroy at shutdown) and ExtensionManager joining the extension point
 * of one plugin with the extensions of another.
 */
public class ExtensionTest
{
	@Test
	public void listenersRunAtStartAndShutdownAndExtensionsAreJoined() throws Exception
	{
		// home(false) starts from an empty plugin home, so only these two plugins load.
		Path home = PluginFiles.home(false), point = home.resolve("ext/point"), log = home.resolve("ext/log");
		PluginFiles.descriptor(point, "ext", "point", "1.0.0", "<listener class=\"demo.Life\"/>"
				+ "<extension-point id=\"demo.greet\" class=\"demo.Greeter\" method=\"greet\"><in>NAME</in><out>GREETING</out></extension-point>");
		PluginFiles.java(point, "Life", "public class Life implements jex.web.sys.plugin.IWebPluginListener {\n"
				+ "public void initiation() { System.setProperty(\"demo.life\", System.getProperty(\"demo.life\", \"\") + \"started \"); }\n"
				+ "public void destroy() { System.setProperty(\"demo.life\", System.getProperty(\"demo.life\") + \"destroyed \"); } }");
		PluginFiles.java(point, "Greeter", "public class Greeter { public java.util.Map<String, Object> greet(java.util.Map<String, Object> in) {\n"
				+ "java.util.Map<String, Object> out = new java.util.HashMap<>(); out.put(\"GREETING\", \"Hi \" + in);\n"
				+ "out.put(\"SECRET\", \"x\"); return out; } }");
		// Input map with AGE 3 and NAME from the request, built fresh for each of the two calls.
		String data = "new java.util.HashMap<String, Object>(java.util.Collections.singletonMap(\"AGE\", 3)) {{ put(\"NAME\", in.get(\"NAME\")); }}";
		// GREETING is the outbound result, a space, then the demo.inbound property as the inbound
		// extensions leave it.
		PluginFiles.action(point, "call_0001", "", "util.performOutboundExtendsion(\"demo.greet\", " + data + ") + \" \""
				+ " + new Object() { String run() { util.performInboundExtendsion(\"demo.greet\", " + data + ");"
				+ " return System.getProperty(\"demo.inbound\"); } }.run()");
		// Two extensions on one class, first and second; the expected text shows them running in
		// that order.
		PluginFiles.descriptor(log, "ext", "log", "1.0.0", "<extension point=\"demo.greet\" class=\"demo.GreetLog\" method=\"first\"/>"
				+ "<extension point=\"demo.greet\" class=\"demo.GreetLog\" method=\"second\"/>");
		PluginFiles.java(log, "GreetLog", "public class GreetLog {\n"
				+ "public void first(java.util.Map<String, Object> in) { System.setProperty(\"demo.inbound\", \"first\" + in); }\n"
				+ "public void second(java.util.Map<String, Object> in) { System.setProperty(\"demo.inbound\", System.getProperty(\"demo.inbound\") + \" second\" + in); } }");

		WebAppServer server = new WebAppServer(null); // both filters of web.xml start: each plugin starts once
		// The listener appends "started " once per start, so a single "started " shows the plugin
		// started only once even with both filters running.
		assertEquals("started ", System.getProperty("demo.life"));
		String body = server.get("/plugins/ext/point/call_0001.jct?NAME=kim").body;
		server.stop();
		// Worked text: outbound gives {GREETING=Hi {NAME=kim}}; inbound first sets
		// "first{NAME=kim}", and second appends " second{NAME=kim}".
		assertTrue(body, body.contains("\"GREETING\":\"{GREETING=Hi {NAME=kim}} first{NAME=kim} second{NAME=kim}\""));
		// destroy ran once, during stop.
		assertEquals("started destroyed ", System.getProperty("demo.life"));
	}
}
