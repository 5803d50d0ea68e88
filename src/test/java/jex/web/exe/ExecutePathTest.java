/*
 * Runs the same HTTP scenarios as the filter-chain tests, but against a server started with
 * jex-system.xml, and adds record parameters, an IMO call, code lookups and the security-view
 * redirect. Most JSON answers go through assertJson, which parses both sides so key order does not
 * matter. The code lookups instead compare exact text, and there the head order is CODE, MESSAGE,
 * ERROR. One server is shared by every test and stopped after the last.
 */
package jex.web.exe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import jex.json.JSONObject;
import jex.test.WebAppServer;
import jex.test.WebAppServer.Response;

/** The jobs of the execute path (SystemFilter with jex-system.xml), through HTTP against the example web app. */
public class ExecutePathTest
{
	private static WebAppServer server;

	@BeforeClass
	public static void start() throws Exception
	{
		server = new WebAppServer("jex-system.xml");
	}

	@AfterClass
	public static void stop() throws Exception
	{
		server.stop();
	}

	private static void assertJson(String expected, String body)
	{
		// Comparing parsed JSONObjects makes the check independent of key order; the raw body is
		// the failure message.
		assertEquals(body, JSONObject.fromObject(expected), JSONObject.fromObject(body));
	}

	@Test
	public void htmlPageAndJsonServiceAnswerAsOnTheFilterChainPath() throws Exception
	{
		assertTrue(server.get("/hello_0001.act?NAME=kim").body.contains("<h1>Hello kim</h1>"));

		String expected = "{\"COMMON_HEAD\":{\"ERROR\":false,\"CODE\":\"\",\"MESSAGE\":\"\"},\"GREETING\":\"Hello kim\"}";
		assertJson(expected, server.get("/hello_0002.jct?NAME=kim").body);
		assertJson(expected, server.get("/hello_0002.jct?_JSON_=" + URLEncoder.encode("{\"NAME\":\"kim\"}", "UTF-8")).body);
		assertJson(expected, server.post("/hello_0002.jct", "application/json", "{\"NAME\":\"kim\"}").body);
	}

	@Test
	public void recordParametersAndTheImoCallAnswerAsOnTheFilterChainPath() throws Exception
	{
		// Repeated ROWS:CODE and ROWS:QTY values pair up by position into rows (A, 2) and (B, 5);
		// the expected SUM is "AB=7", the codes joined and 2 + 5.
		assertTrue(server.get("/rec_0001.jct?ROWS:CODE=A&ROWS:QTY=2&ROWS:CODE=B&ROWS:QTY=5").body.contains("\"SUM\":\"AB=7\""));
		assertTrue(server.get("/imo_call_0001.jct?NAME=kim").body.contains("\"GREETING\":\"IMO answers kim\""));
	}

	@Test
	public void codeLookupAnswersAsOnTheFilterChainPath() throws Exception
	{
		// The tail of every code-lookup answer, compared as text, so its key order CODE, MESSAGE,
		// ERROR must match exactly.
		String ok = ",\"COMMON_HEAD\":{\"CODE\":\"\",\"MESSAGE\":\"\",\"ERROR\":false}}";
		assertEquals("{\"RESULT\":\"보통예금\"" + ok, server.get("/_code.jct?DV_CD=1&GROUP=ACCOUNT&KEY=01").body);
		assertEquals("{\"RESULT\":\"SAV\"" + ok, server.get("/_code.jct?DV_CD=2&GROUP=ACCOUNT&KEY=01").body);
		// ORDER=DESC returns R before G, and JEX_LANG=EN picks the English names.
		assertEquals("{\"RESULT\":[{\"CODE\":\"Red\",\"KEY\":\"R\"},{\"CODE\":\"Green\",\"KEY\":\"G\"}]" + ok,
				server.get("/_code.jct?DV_CD=3&GROUP=COLOR&ORDER=DESC&JEX_LANG=EN").body);
		// ORDER_BASE=VALUE sorts by code text, giving DEP, FX, SAV rather than key order 01, 02,
		// 03.
		assertEquals("{\"RESULT\":[{\"CODE\":\"DEP\",\"KEY\":\"02\"},{\"CODE\":\"FX\",\"KEY\":\"03\"},{\"CODE\":\"SAV\",\"KEY\":\"01\"}]" + ok,
				server.get("/_code.jct?DV_CD=4&GROUP=ACCOUNT&ORDER_BASE=VALUE").body);
		// The lookup also takes its input as one _JSON_ parameter.
		assertEquals("{\"RESULT\":\"초록\"" + ok, server.get("/_code.jct?_JSON_=" + URLEncoder.encode("{\"DV_CD\":\"1\",\"GROUP\":\"COLOR\",\"KEY\":\"G\"}", "UTF-8")).body);
	}

	@Test
	public void errorsGoToTheErrorPageOrTheJsonHead() throws Exception
	{
		Response r = server.get("/nosuch.act");
		// On this path an unknown service answers with status 404 as well as the error page.
		assertEquals(404, r.status);
		assertTrue(r.body, r.body.contains("CODE=JEXS3000001"));
		assertEquals(404, server.get("/nosuch.jct").status);

		assertTrue(server.get("/hello_0003.act").body.contains("CODE=SAMPLE0001"));
		assertTrue(server.get("/hello_0003.jct").body.contains("{\"ERROR\":true,\"CODE\":\"SAMPLE0001\",\"MESSAGE\":\"Sample business error\""));
	}

	@Test
	public void securityViewRedirectsThenShowsThePageWithTheFirstInput() throws Exception
	{
		Response first = server.get("/hello_0007.act?NAME=kim");
		assertEquals(302, first.status);
		String location = first.header("Location");
		// The redirect inserts an @uuid parameter ahead of the original input NAME=kim.
		assertTrue(location, location.matches(".*/hello_0007\\.act\\?@uuid=[-0-9a-f]+&NAME=kim"));

		String session = first.header("Set-Cookie").split(";")[0];
		// Keeps only the path and @uuid and drops &NAME=kim, so the greeting on the second request
		// can only come from the input kept in the session by the first.
		String page = location.substring(location.indexOf("/hello_0007"), location.indexOf('&'));
		assertTrue(server.get(page, "Cookie", session).body.contains("<h1>Hello kim</h1>"));
	}
}
