/*
 * Drives three features of the example app over HTTP: code lookup on _code.jct, multipart upload
 * to an action, and an adapter monitor that either passes a request on or answers the adapter's
 * error. Each test reads the JSON body and checks its start or a fragment, led by the common head
 * when no error occurred.
 */
package jex.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import jex.test.WebAppServer;

/** Code lookup, file upload and the adapter monitor on the filter-chain path, through HTTP. */
public class CodeUploadAdapterTest
{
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

	/**
	 * Sends a code lookup with the given query string and returns the answer body.
	 */
	private static String code(String query) throws Exception
	{
		return server.get("/_code.jct?" + query).body;
	}

	@Test
	public void codeLookupAnswersCodesSubCodesAndOrderedGroups() throws Exception
	{
		// DV_CD picks the kind of lookup: 1 a code, 2 a sub code, 3 and 4 ordered lists of a
		// group; JEX_LANG picks the language.
		assertTrue(code("DV_CD=1&GROUP=ACCOUNT&KEY=01").startsWith("{\"RESULT\":\"보통예금\""));
		assertTrue(code("DV_CD=1&GROUP=ACCOUNT&KEY=01&JEX_LANG=EN").startsWith("{\"RESULT\":\"Savings\""));
		assertTrue(code("DV_CD=2&GROUP=ACCOUNT&KEY=01").startsWith("{\"RESULT\":\"SAV\""));
		// ORDER=DESC reverses the list, so R comes before G.
		assertTrue(code("DV_CD=3&GROUP=COLOR&ORDER=DESC&JEX_LANG=EN").startsWith("{\"RESULT\":[{\"CODE\":\"Red\",\"KEY\":\"R\"},{\"CODE\":\"Green\",\"KEY\":\"G\"}]"));
		// ORDER_BASE picks what the list is sorted on, so VALUE and USR give different orders.
		assertTrue(code("DV_CD=4&GROUP=ACCOUNT&ORDER_BASE=VALUE").startsWith("{\"RESULT\":[{\"CODE\":\"DEP\",\"KEY\":\"02\"},{\"CODE\":\"FX\",\"KEY\":\"03\"}"));
		assertTrue(code("DV_CD=3&GROUP=ACCOUNT&ORDER_BASE=USR").contains("\"KEY\":\"03\"},{\"CODE\":\"보통예금\""));
		// The whole request can also arrive as one URL-encoded JSON object in the _JSON_
		// parameter.
		assertTrue(code("_JSON_=" + URLEncoder.encode("{\"DV_CD\":\"1\",\"GROUP\":\"COLOR\",\"KEY\":\"G\"}", "UTF-8")).startsWith("{\"RESULT\":\"초록\""));
		// An unknown DV_CD answers an error whose message contains the value it was given.
		assertTrue(code("DV_CD=9").contains("\"MESSAGE\":\"요청 타입을 알수 없습니다.9].\",\"ERROR\":true"));
	}

	/**
	 * Builds one text/plain part for each name/content pair, all under the same field, then closes
	 * with the final boundary.
	 */
	private static byte[] multipart(String boundary, String field, String... nameAndContent) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < nameAndContent.length; i += 2)
		{
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"" + nameAndContent[i]
					+ "\"\r\nContent-Type: text/plain\r\n\r\n" + nameAndContent[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
		}
		out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return out.toByteArray();
	}

	private static String upload(String field, String[] files, String... headers) throws Exception
	{
		return server.send("POST", "/upload_0001.jct", "multipart/form-data; boundary=XyZ", multipart("XyZ", field, files), headers).body;
	}

	@Test
	public void uploadedFilesReachTheActionThroughTheirFileField() throws Exception
	{
		// Both files in PHOTO reach the action with their sizes, 5 and 3 bytes.
		assertEquals("{" + OK_HEAD + ",\"FILES\":\"a.txt (5), b.txt (3)\"}", upload("PHOTO", new String[] { "a.txt", "hello", "b.txt", "abc" }));
		// Files sent in TITLE end in an error answer.
		assertTrue(upload("TITLE", new String[] { "a.txt", "hello" }).contains("\"ERROR\":true"));

		String dataUrl = "data:text/plain;base64," + Base64.getEncoder().encodeToString("hello base64".getBytes(StandardCharsets.UTF_8));
		// With the JEX_AJAX header set to FILE, a base64 data URL as the part content is decoded,
		// so "hello base64" counts 12 bytes.
		assertTrue(upload("PHOTO", new String[] { "c.txt", dataUrl }, "JEX_AJAX", "FILE").contains("\"FILES\":\"c.txt (12)\""));
	}

	@Test
	public void adapterMonitorPassesWhileAvailableAndAnswersItsErrorWhileNot() throws Exception
	{
		assertEquals("{" + OK_HEAD + ",\"GREETING\":\"Hello kim\"}", server.get("/adapter-on/hello_0002.jct?NAME=kim").body);
		// Under the adapter-off prefix the answer carries the adapter's own error code and message
		// instead of the greeting.
		assertTrue(server.get("/adapter-off/hello_0002.jct?NAME=kim").body.contains("\"CODE\":\"SAMPLE0002\",\"MESSAGE\":\"The sample adapter is down\""));
	}
}
