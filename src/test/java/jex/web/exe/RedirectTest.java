/*
 * Starts the execute path with the maintenance redirect turned on through system properties, then
 * checks that a page, a JSON service and a code lookup all answer 302 to the configured URL.
 */
package jex.web.exe;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import jex.test.WebAppServer;
import jex.test.WebAppServer.Response;

/** Maintenance redirect of the execute path: JEX.web.redirect=true answers every request with a 302. */
public class RedirectTest
{
	private static WebAppServer server;

	@BeforeClass
	public static void start() throws Exception
	{
		// Set before the server is built so that it starts with them; they are not cleared in
		// stop, so they stay set for the rest of the JVM.
		System.setProperty("JEX.web.redirect", "true");
		System.setProperty("JEX.web.redirect.url", "http://example.com/maintenance.html");
		server = new WebAppServer("jex-system.xml");
	}

	@AfterClass
	public static void stop() throws Exception
	{
		server.stop();
	}

	@Test
	public void everyRequestIsRedirectedToTheMaintenanceUrl() throws Exception
	{
		for (String path : new String[] { "/hello_0001.act?NAME=kim", "/hello_0002.jct", "/_code.jct?DV_CD=1" })
		{
			Response r = server.get(path);
			assertEquals(path, 302, r.status);
			assertEquals("http://example.com/maintenance.html", r.header("Location"));
		}
	}
}
