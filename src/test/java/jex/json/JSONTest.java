/*
 * Checks the JSON layer from two sides: JSONObject turns text into maps, lists, numbers, booleans
 * and nulls and writes them back as text, and JSONParser binds a JSONObject into a JexData by the
 * data's rule and writes that data out again. The first test round-trips parsed text and expects
 * IllegalArgumentException for malformed input. The second binds one object into an in-SVC data
 * and compares the two writers, which differ only in how they treat fields that never got a value.
 */
package jex.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

import jex.data.JexData;
import jex.data.impl.svc.JexDataInSVC;
import jex.data.rule.RuleSVC;
import jex.data.rule.data.DataRuleIMO;
import jex.json.parser.JSONParser;
import jex.util.config.impl.XMLConfig;

/** JSON text in and out (JSONObject) and JexData to JSON (JSONParser), which every JSON answer rests on. */
public class JSONTest
{
	@Test
	public void textParsesToMapsListsAndValuesAndWritesBack()
	{
		String text = "{\"s\":\"a\\\"b\\\\c\\n\\u00e9\",\"n\":-1.5e2,\"i\":7,\"t\":true,\"z\":null,\"o\":{\"k\":[1,\"x\",{}]}}";
		JSONObject json = JSONObject.fromObject(text);
		assertEquals("a\"b\\c\né", json.get("s"));
		// Values are compared through Number, so the test does not fix the concrete number class;
		// -1.5e2 must read as -150.0.
		assertEquals(-150.0, ((Number) json.get("n")).doubleValue(), 0);
		assertEquals(7L, ((Number) json.get("i")).longValue());
		assertEquals(Boolean.TRUE, json.get("t"));
		// containsKey tells a key present with a null value apart from an absent key.
		assertTrue(json.containsKey("z") && json.get("z") == null);
		assertEquals("x", json.getJSONObject("o").getJSONArray("k").get(1));
		// Missing keys answer null instead of throwing, and getString turns the number 7 into "7".
		assertNull(json.getJSONObject("missing"));
		assertNull(json.getString("missing"));
		assertEquals("7", json.getString("i"));

		JSONObject out = new JSONObject();
		out.put("list", Arrays.asList("a", "b"));
		out.put("ctl", "tab\there");
		out.put("none", null);
		// Keys are written in insertion order, a tab is written as the \t escape and a null value
		// as null.
		assertEquals("{\"list\":[\"a\",\"b\"],\"ctl\":\"tab\\there\",\"none\":null}", out.toString());
		assertEquals(json, JSONObject.fromObject(json.toString()));

		assertNull(JSONObject.fromObject("null"));
		// Each input must be refused: a missing value, a trailing comma, a top-level array and a
		// number with a leading zero.
		for (String bad : new String[] { "{\"a\":}", "{\"a\":1,}", "[1]", "{\"a\":01}" })
		{
			try
			{
				JSONObject.fromObject(bad);
				fail(bad);
			}
			catch (IllegalArgumentException expected)
			{
			}
		}
	}

	@Test
	public void dataToJsonWritesNullFieldsOnlyWhenAsked()
	{
		// The rule declares fields A and B and a RECORD ROWS whose rows hold field C.
		JexData data = new JexDataInSVC(new RuleSVC(new DataRuleIMO(null, new XMLConfig(
				"<jex><in><item id=\"A\"/><item id=\"B\"/><item id=\"ROWS\" type=\"RECORD\"><item id=\"C\"/></item></in></jex>"))));
		// NOT_DECLARED is not in the rule, so binding drops it.
		JSONParser.parser(data, JSONObject.fromObject("{\"A\":\"1\",\"ROWS\":[{\"C\":\"x\"}],\"NOT_DECLARED\":\"2\"}"));

		JSONObject withNull = new JSONObject();
		// toJSONObject writes every declared field, including B, which never got a value.
		JSONParser.toJSONObject(null, data, withNull);
		assertEquals("1", withNull.get("A"));
		assertTrue(withNull.containsKey("B"));
		assertEquals("x", ((JSONObject) withNull.getJSONArray("ROWS").get(0)).get("C"));
		assertTrue(!withNull.containsKey("NOT_DECLARED"));

		JSONObject withoutNull = new JSONObject();
		// toMap leaves out fields that have no value.
		JSONParser.toMap(null, data, withoutNull);
		assertTrue(!withoutNull.containsKey("B"));
	}
}
