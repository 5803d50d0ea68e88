/*
 * Pins the addressing rules of XMLConfig on one sample document. get(path, name) reads an
 * attribute or else a child's own text, getCount and getSubConfig walk repeated elements, and each
 * sub-config is rooted at its match, so its paths begin with that element's own tag. Further tests
 * cover child names, parameter maps, attribute maps and namespace removal.
 */
package jex.util.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import jex.util.config.impl.XMLConfig;

/** The addressing rules of XMLConfig that the filters, loaders and JexSystemConfig rest on. */
public class XMLConfigTest
{
	/**
	 * The sample holds an attribute, padded text, nested parameters and two filter-mapping
	 * elements, the first with two filter-chains.
	 */
	private static final String XML = "<jex a=\"1\"><web view_prefix=\"/v/\"><error-page><default> /e.jsp </default></error-page>"
			+ "<filters><webInit class=\"x.Init\"><parameters><p1>v1</p1><p2>v2</p2></parameters></webInit></filters>"
			+ "<execute><filter-mapping pattern=\"/*.act\" onError=\"html\"><filter-chains pattern=\"/**\">init,action</filter-chains>"
			+ "<filter-chains>json</filter-chains></filter-mapping><filter-mapping pattern=\"/*.jct\"/></execute></web></jex>";

	private final XMLConfig config = new XMLConfig(XML);

	@Test
	public void attributeElseChildText()
	{
		// get answers the attribute when one is present and otherwise the trimmed text of the
		// named child, so " /e.jsp " reads as "/e.jsp".
		assertEquals("/v/", config.get("jex/web", "view_prefix"));
		assertEquals("/e.jsp", config.get("jex/web/error-page", "default"));
		assertEquals("x.Init", config.get("jex/web/filters/webInit", "class"));
		// An element that holds only child elements reads as "", a missing name as null, and the
		// three-argument form falls back to its default.
		assertEquals("descendant text is not own text", "", config.get("jex/web/filters", "webInit"));
		assertNull(config.get("jex/web", "missing"));
		assertEquals("def", config.get("jex/nothing", "x", "def"));
	}

	@Test
	public void countAndSubConfigAreRootedAtTheMatch()
	{
		// Two filter-mapping elements match, so indexes 0 and 1 are valid.
		assertEquals(2, config.getCount("jex/web/execute/filter-mapping"));
		XMLConfig mapping = config.getSubConfig("jex/web/execute/filter-mapping", 0);
		assertEquals("/*.act", mapping.get("filter-mapping", "pattern"));
		assertEquals("html", mapping.get("filter-mapping", "onError"));
		assertEquals(2, mapping.getCount("filter-mapping/filter-chains"));
		XMLConfig chain = mapping.getSubConfig("filter-mapping/filter-chains", 0);
		assertEquals("/**", chain.get("filter-chains", "pattern"));
		// An empty path with the root's tag reads the root element's own text.
		assertEquals("init,action", chain.get("", "filter-chains"));
		// An index past the count answers null rather than throwing.
		assertNull(config.getSubConfig("jex/web/execute/filter-mapping", 2));
	}

	@Test
	public void keysParametersAndAttributes() throws Exception
	{
		// keys lists child element names in document order.
		assertEquals(Arrays.asList("error-page", "filters", "execute"), config.keys("jex/web"));
		Map<String, String> params = config.getParameters("jex/web/filters/webInit");
		assertEquals("v1", params.get("p1"));
		assertEquals("v2", params.get("p2"));
		// The parameter map accepts puts, and a missing path yields an empty map, while
		// getAttributes yields null for the same path.
		params.put("added", "ok");
		assertTrue(config.getParameters("jex/web/nothing").isEmpty());
		assertEquals("x.Init", config.getAttributes("jex/web/filters/webInit").get("class"));
		assertNull(config.getAttributes("jex/web/nothing"));

		XMLConfig ns = new XMLConfig("<jex><web-app xmlns=\"http://java.sun.com/xml/ns/javaee\"><servlet><servlet-name>s</servlet-name></servlet></web-app></jex>"
				.getBytes(StandardCharsets.UTF_8));
		// removeNameSpace is called before addressing, so plain element names reach elements under
		// the default xmlns.
		ns.removeNameSpace();
		assertEquals("s", ns.getSubConfig("jex/web-app/servlet", 0).get("servlet", "servlet-name"));
	}
}
