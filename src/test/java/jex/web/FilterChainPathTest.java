/*
 * Drives the example web app over HTTP on its default configuration and checks what comes back:
 * HTML views, JSON bodies that open with a COMMON_HEAD block, error pages, forwards, a download,
 * the language cookie and a login bound to the session. One server starts before all tests and
 * stops after them, so every test here shares it. Only the login test carries a session cookie
 * from one request to the next. Several JSON answers are compared as exact text, so key order and
 * spacing in those bodies matter.
 */
package jex.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import jex.test.WebAppServer;
import jex.test.WebAppServer.Response;

/** The jobs of the filter-chain path (JexMainFilter with jex.xml), through HTTP against the example web app. */
public class FilterChainPathTest
{
	/**
	 * The success head that JSON answers start with; exact-text assertions rely on its key order
	 * ERROR, CODE, MESSAGE.
	 */
	private static final String OK_HEAD = "\"COMMON_HEAD\":{\"ERROR\":false,\"CODE\":\"\",\"MESSAGE\":\"\"}";

	private static WebAppServer server;

	@BeforeClass
	public static void start() throws Exception
	{
		// null starts the server without a named config file, unlike the execute-path tests, which
		// pass jex-system.xml.
		server = new WebAppServer(null);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		server.stop();
	}

	@Test
	public void htmlPageShowsTheActionResultInItsView() throws Exception
	{
		Response r = server.get("/hello_0001.act?NAME=kim");
		assertEquals(200, r.status);
		assertTrue(r.body, r.body.contains("<h1>Hello kim</h1>"));
	}

	@Test
	public void jsonServiceTakesItsInputAsParameterJsonParameterOrBody() throws Exception
	{
		String expected = "{" + OK_HEAD + ",\"GREETING\":\"Hello kim\"}";
		// The same input reaches the service three ways, as a plain parameter, as a _JSON_
		// parameter and as a JSON POST body, and each must give the same answer.
		assertEquals(expected, server.get("/hello_0002.jct?NAME=kim").body);
		// The _JSON_ value is URL-encoded because braces and quotes cannot go raw into a query
		// string.
		assertEquals(expected, server.get("/hello_0002.jct?_JSON_=" + URLEncoder.encode("{\"NAME\":\"kim\"}", "UTF-8")).body);
		assertEquals(expected, server.post("/hello_0002.jct", "application/json", "{\"NAME\":\"kim\"}").body);
	}

	@Test
	public void errorsGoToTheErrorPageOrTheJsonHead() throws Exception
	{
		String page = server.get("/nosuch.act").body;
		// The HTML error page shows its fields as KEY=value text, while the .jct path puts the
		// same code into COMMON_HEAD.
		assertTrue(page, page.contains("ERROR=true") && page.contains("CODE=JEXS3000001"));
		assertTrue(server.get("/nosuch.jct").body.contains("\"ERROR\":true,\"CODE\":\"JEXS3000001\""));

		page = server.get("/hello_0003.act").body;
		assertTrue(page, page.contains("CODE=SAMPLE0001") && page.contains("MESSAGE=Sample business error"));
		assertTrue(server.get("/hello_0003.jct").body.contains("\"CODE\":\"SAMPLE0001\",\"MESSAGE\":\"Sample business error\""));

		// hello_0002 without NAME must fail with this code; the language test sends the same
		// request and expects the English text of that error.
		assertTrue(server.get("/hello_0002.jct").body.contains("\"ERROR\":true,\"CODE\":\"JEXU3000007\""));
	}

	@Test
	public void resultsSteerTheOutput() throws Exception
	{
		assertTrue(server.get("/hello_0004.act").body.contains("<h1>Forwarded page</h1>"));
		assertTrue(server.get("/hello_0005.act?NAME=lee").body.contains("<h1>Hello lee</h1>"));

		Response download = server.get("/hello_0006.jct");
		// String.valueOf turns a missing header into "null", so the assertion fails with a message
		// instead of throwing.
		assertTrue(download.body, String.valueOf(download.header("Content-Disposition")).startsWith("attachment; filename=hello.txt"));
		assertEquals("Hello from jex-web\n", download.body);
	}

	@Test
	public void jexLangSetsTheContextLanguageAndTheCookie() throws Exception
	{
		Response r = server.get("/hello_0002.jct?JEX_LANG=EN");
		assertTrue(r.header("Set-Cookie"), r.header("Set-Cookie").contains("JEX_LANG=EN"));
		assertTrue(r.body, r.body.contains("Required input item [NAME] is missing."));
	}

	@Test
	public void loginServiceAnswersOnlyAfterALoginInTheSameSession() throws Exception
	{
		Response refused = server.get("/secure_0001.jct");
		assertTrue(refused.body, refused.body.contains("\"ERROR\":true,\"CODE\":\"JEXU3000002\""));

		Response login = server.get("/login_0001.jct?USER_ID=kim");
		assertTrue(login.body.contains("Welcome kim"));
		// The first name=value pair of Set-Cookie is the session cookie; sending it back ties the
		// next requests to the logged-in session.
		String session = login.header("Set-Cookie").split(";")[0];
		assertEquals("{" + OK_HEAD + ",\"GREETING\":\"Only for logged-in users\"}", server.get("/secure_0001.jct", "Cookie", session).body);

		assertTrue(server.get("/logout_0001.jct", "Cookie", session).body.contains("Goodbye"));
		// After logout the same cookie is refused again, so the login lives in the session and not
		// in the cookie alone.
		refused = server.get("/secure_0001.jct", "Cookie", session);
		assertTrue(refused.body, refused.body.contains("\"ERROR\":true,\"CODE\":\"JEXU3000002\""));
	}
}
