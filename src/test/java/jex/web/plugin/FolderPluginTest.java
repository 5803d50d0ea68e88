/*
 * Builds a demo/greet folder plugin next to the copied example plugin and checks the filter-chain
 * path under /plugins/<category>/<id>/. A page runs its action and then a JSP compiled into the
 * plugin folder. JSON runs checkAuth before the action, static files answer with their MIME type
 * or 404, and codes come from the plugin's own files. All tests share one server, started after
 * the plugin files are written.
 */
package jex.web.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import jex.test.WebAppServer;
import jex.test.WebAppServer.Response;

/** Folder plugins on the filter-chain path: pages, JSON, static files and codes (the example plugin and one built here). */
public class FolderPluginTest
{
	private static final String EXAMPLE = "/plugins/sample/hello/", DEMO = "/plugins/demo/greet/";

	private static Path home;
	private static WebAppServer server;

	@BeforeClass
	public static void start() throws Exception
	{
		// Also sets JEX.plugin.home; it must be in place before the server below is constructed.
		home = PluginFiles.home(true);
		Path root = home.resolve("demo/greet");
		PluginFiles.descriptor(root, "demo", "greet", "1.0.0", "");
		PluginFiles.action(root, "greet_0001", null, "\"Hello \" + in.get(\"NAME\")");
		PluginFiles.file(root, "demo/greet_0001_view.jsp", "<%@ page import=\"jex.web.util.WebCommonUtil\" %>"
				+ "<h1><%= WebCommonUtil.getInstace(request, response).getResultData().get(\"GREETING\") %></h1>");
		// A non-null checkAuth makes auth_0001 an IWebPlugin2 whose check throws DEMO0001 unless
		// TOKEN is "ok".
		PluginFiles.action(root, "auth_0001", "if (!\"ok\".equals(req.getParameter(\"TOKEN\")))"
				+ " throw new jex.web.exception.JexWebBIZException(\"DEMO0001\", \"No entry\");", "\"Welcome\"");
		server = new WebAppServer(null);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		server.stop();
	}

	@Test
	public void pageRunsTheActionThenTheCompiledView() throws Exception
	{
		assertEquals("<h1>Hello kim</h1>", server.get(DEMO + "greet_0001.act?NAME=kim").body.trim());
		// The JSP is compiled into a class under the plugin's own WEB-INF/classes/_jsp, following
		// the view's path.
		assertTrue(Files.isRegularFile(home.resolve("demo/greet/WEB-INF/classes/_jsp/demo/greet_0001_view.class")));
		// page_0001 comes from the copied example plugin.
		Response page = server.get(EXAMPLE + "page_0001.act");
		assertEquals(200, page.status);
		assertTrue(page.body, page.body.contains("<h1>Hello from the sample plugin</h1>"));
	}

	@Test
	public void jsonAnswersTheActionResultAfterCheckAuth() throws Exception
	{
		assertEquals("{\"COMMON_HEAD\":{\"ERROR\":false,\"CODE\":\"\",\"MESSAGE\":\"\"},\"GREETING\":\"Hello lee\"}",
				server.get(DEMO + "greet_0001.jct?NAME=lee").body);
		// Without TOKEN the check throws, so the answer carries the error head with DEMO0001.
		assertTrue(server.get(DEMO + "auth_0001.jct").body.contains("\"ERROR\":true,\"CODE\":\"DEMO0001\""));
		assertTrue(server.get(DEMO + "auth_0001.jct?TOKEN=ok").body.contains("\"GREETING\":\"Welcome\""));
	}

	@Test
	public void staticFilesAnswerWithTheirMimeTypeOr404() throws Exception
	{
		Response css = server.get(EXAMPLE + "css/hello.css");
		// The type is taken from the .css extension.
		assertEquals("text/css", css.header("Content-Type"));
		assertEquals("h1 { color: teal; }\n", css.body);
		// A missing file in a known plugin and an unknown plugin both answer 404.
		assertEquals(404, server.get(EXAMPLE + "css/none.css").status);
		assertEquals(404, server.get("/plugins/nosuch/plugin/hello.css").status);
	}

	@Test
	public void codesComeFromThePluginsOwnCodeFiles() throws Exception
	{
		assertTrue(server.get(EXAMPLE + "_code.jct?DV_CD=1&GROUP=FRUIT&KEY=A").body.contains("\"RESULT\":\"Apple\""));
		assertTrue(server.get(EXAMPLE + "_code.jct?DV_CD=2&GROUP=FRUIT&KEY=B").body.contains("\"RESULT\":\"BNN\""));
		// The root code lookup does not see codes that live only in a plugin.
		assertFalse(server.get("/_code.jct?DV_CD=1&GROUP=FRUIT&KEY=A").body.contains("Apple"));
	}
}
