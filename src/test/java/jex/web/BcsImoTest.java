/*
 * Drives two action paths of the running example app over HTTP: one starts a BCS that runs
 * asynchronously, and one makes an IMO call that includes another page. Both compare the JSON
 * answer, led by a common head without error.
 */
package jex.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import jex.test.WebAppServer;

/** An asynchronous BCS and an IMO call started from actions, through HTTP. */
public class BcsImoTest
{
	/**
	 * The common head of every answer that ends without error.
	 */
	private static final String OK_HEAD = "\"COMMON_HEAD\":{\"ERROR\":false,\"CODE\":\"\",\"MESSAGE\":\"\"}";

	private static WebAppServer server;

	@BeforeClass
	public static void start() throws Exception
	{
		server = new WebAppServer(null);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		server.stop();
	}

	@Test
	public void asyncBcsRunsItsPageOnAWorkerThread() throws Exception
	{
		// The start page answers at once, before the BCS has done its work.
		assertEquals("{" + OK_HEAD + ",\"GREETING\":\"BCS started\"}", server.get("/async_0001.jct?NAME=kim").body);
		String body = "";
		// Polls up to 100 times at 100 ms, about ten seconds, until the result page reports
		// "Processed".
		for (int i = 0; i < 100 && !body.contains("Processed"); i++)
		{
			Thread.sleep(100);
			body = server.get("/async_0002.jct").body;
		}
		// The greeting names the thread it ran on, which shows the BCS ran on a worker thread
		// named after its id.
		assertTrue(body, body.contains("\"GREETING\":\"Processed kim on JEX-ASYNC-BCS-bcs_0001\""));
	}

	@Test
	public void imoCallIncludesItsTargetPage() throws Exception
	{
		assertEquals("{" + OK_HEAD + ",\"GREETING\":\"IMO answers kim\"}", server.get("/imo_call_0001.jct?NAME=kim").body);
	}
}
