/*
 * Builds a demo/greet folder plugin in a temp plugin home that also holds the copied example
 * plugins, then starts the execute path and checks that plugin pages, JSON, static files and code
 * lookups answer under /plugins/<category>/<id>/. The plugin files must exist before the server is
 * constructed.
 */
package jex.web.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import jex.test.WebAppServer;

/** Plugins on the execute path (SystemFilter with jex-system.xml): page, JSON, static file and codes. */
public class ExecutePathPluginTest
{
	private static final String EXAMPLE = "/plugins/sample/hello/", DEMO = "/plugins/demo/greet/";

	private static WebAppServer server;

	@BeforeClass
	public static void start() throws Exception
	{
		// home(true) sets JEX.plugin.home and copies the example plugins, so sample/hello is there
		// as well as the plugin built here.
		Path root = PluginFiles.home(true).resolve("demo/greet");
		PluginFiles.descriptor(root, "demo", "greet", "1.0.0", "");
		PluginFiles.action(root, "greet_0001", null, "\"Hello \" + in.get(\"NAME\")");
		// The view reads GREETING from the result data that greet_0001's action sets.
		PluginFiles.file(root, "demo/greet_0001_view.jsp", "<%@ page import=\"jex.web.util.WebCommonUtil\" %>"
				+ "<h1><%= WebCommonUtil.getInstace(request, response).getResultData().get(\"GREETING\") %></h1>");
		server = new WebAppServer("jex-system.xml");
	}

	@AfterClass
	public static void stop() throws Exception
	{
		server.stop();
	}

	@Test
	public void pluginRequestsAnswerThroughThePluginExecutes() throws Exception
	{
		assertEquals("<h1>Hello kim</h1>", server.get(DEMO + "greet_0001.act?NAME=kim").body.trim());
		assertTrue(server.get(DEMO + "greet_0001.jct?NAME=lee").body.contains("\"GREETING\":\"Hello lee\""));
		assertEquals("h1 { color: teal; }\n", server.get(EXAMPLE + "css/hello.css").body);
		// An unknown category and id answers 404.
		assertEquals(404, server.get("/plugins/nosuch/plugin/hello.css").status);
		// The code lookup under the plugin path answers from that plugin's codes.
		assertTrue(server.get(EXAMPLE + "_code.jct?DV_CD=1&GROUP=FRUIT&KEY=A").body.contains("\"RESULT\":\"Apple\""));
	}
}
