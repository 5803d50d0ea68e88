/*
 * Feeds fake HTTP requests into one input whose items come from inline XML config, then reads the
 * bound values back from that input. Each test fills the shared FakeRequest first and then calls
 * bind. bind builds a request from the fake and initiates a DefaultWebDataFormatter on it before
 * WebUtil.toMap turns the request into a map. JSONParser then writes that map into the input.
 */
package jex.web.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import jex.data.JexData;
import jex.data.impl.JexDataFile;
import jex.data.impl.svc.JexDataInSVC;
import jex.data.rule.RuleSVC;
import jex.data.rule.data.DataRuleIMO;
import jex.json.parser.JSONParser;
import jex.test.FakeRequest;
import jex.util.config.impl.XMLConfig;
import jex.web.sys.formatter.DefaultWebDataFormatter;

/** Request → input binding: WebUtil.toMap, JSONParser and DefaultWebDataFormatter over a defined input. */
public class InputBindingTest
{
	/**
	 * NAME is a plain item, PHOTO is FILE, RAW is BYTE and ROWS is a RECORD holding CODE; request
	 * names outside this list, such as UNDECLARED, should not reach the input.
	 */
	private final JexData input = new JexDataInSVC(new RuleSVC(new DataRuleIMO(null, new XMLConfig(
			"<jex><in><item id=\"NAME\"/><item id=\"PHOTO\" type=\"FILE\"/><item id=\"RAW\" type=\"BYTE\"/>"
			+ "<item id=\"ROWS\" type=\"RECORD\"><item id=\"CODE\"/></item></in></jex>"))));

	private final FakeRequest fake = new FakeRequest();

	private void bind() throws Exception
	{
		HttpServletRequest request = fake.create();
		DefaultWebDataFormatter formatter = new DefaultWebDataFormatter();
		formatter.initiation(request, null);
		JSONParser.parser(formatter, input, WebUtil.toMap(input, request));
	}

	@Test
	public void parametersBindDeclaredFieldsRecordsFilesAndBytes() throws Exception
	{
		JexDataFile photo = new JexDataFile("me.png", new File("me.tmp"));
		Map<String, JexDataFile> files = new ConcurrentHashMap<String, JexDataFile>();
		// Uploaded files sit in the __FILES__ request attribute keyed by UUID, so the PHOTO
		// parameter carries only that UUID and the bound value must be the very same object.
		files.put(photo.getUUId(), photo);
		fake.attributes.put("__FILES__", files);
		// Of the two NAME values, only the first, kim, should bind.
		fake.parameters.put("NAME", new String[] { "kim", "ignored" });
		fake.parameters.put("UNDECLARED", new String[] { "x" });
		// The RECORD:ITEM form spreads values over rows: A and B give two rows, and row index 1
		// holds B.
		fake.parameters.put("ROWS:CODE", new String[] { "A", "B" });
		fake.parameters.put("PHOTO", new String[] { photo.getUUId() });
		// BYTE items arrive Base64 encoded and must come back as the decoded bytes.
		fake.parameters.put("RAW", new String[] { Base64.getEncoder().encodeToString("hi".getBytes(StandardCharsets.UTF_8)) });
		bind();

		assertEquals("kim", input.get("NAME"));
		assertFalse(input.containsKey("UNDECLARED"));
		List<?> rows = (List<?>) input.get("ROWS");
		assertEquals(2, rows.size());
		assertEquals("B", ((JexData) rows.get(1)).get("CODE"));
		assertSame(photo, input.get("PHOTO"));
		assertArrayEquals("hi".getBytes(StandardCharsets.UTF_8), (byte[]) input.get("RAW"));
	}

	@Test
	public void jsonComesFromTheBodyOrAnEncodedJsonParameter() throws Exception
	{
		fake.contentType = "application/json; charset=UTF-8";
		// The JSON body is read because of the content type set above; NULL is not declared and
		// carries a null value.
		fake.body = "{\"NAME\":\"kim\",\"ROWS\":[{\"CODE\":\"A\"}],\"NULL\":null}".getBytes(StandardCharsets.UTF_8);
		bind();
		assertEquals("kim", input.get("NAME"));
		assertEquals("A", ((JexData) ((List<?>) input.get("ROWS")).get(0)).get("CODE"));

		FakeRequest encoded = new FakeRequest();
		// The _JSON_ parameter holds URL-encoded JSON that toMap must decode; ROWS is absent from
		// it, so the map has no value for it.
		encoded.parameters.put("_JSON_", new String[] { URLEncoder.encode("{\"NAME\":\"lee\"}", "UTF-8") });
		Map<Object, Object> map = WebUtil.toMap(input, encoded.create());
		assertEquals("lee", map.get("NAME"));
		assertNull(map.get("ROWS"));
	}
}
