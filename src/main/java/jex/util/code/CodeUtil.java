package jex.util.code;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Helpers for code files: a file per language, {@code <GROUP>/<LANG>.xml} (or {@code <GROUP>/<LANG>}),
 * shaped {@code <codes><code key="01" code="Savings" subCode="SAV"/></codes>}.
 * Parsed codes go into maps codeKey -> (language name -> {code, subCode}).
 */
public class CodeUtil
{
	/**
	 * A mutable copy keeping the order of the given map.
	 */
	public static Map<String, Map<String, String[]>> toSortMap(Map<String, Map<String, String[]>> map)
	{
		Map<String, Map<String, String[]>> result = new LinkedHashMap<String, Map<String, String[]>>();
		if (map != null)
			result.putAll(map);
		return result;
	}

	/**
	 * Parses one code file into target (codeKey -> language -> {code, subCode}). The language is the
	 * file name up to its first dot ("KO.xml" and "KO" both give KO). isResponseCode and the last flag
	 * are taken for the caller's form; all groups parse alike. The caller closes in.
	 */
	public static void loadCode(Map<String, Map<String, String[]>> target, String fileName, InputStream in, boolean isResponseCode, boolean flag) throws IOException
	{
		String lang = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
		if (lang.indexOf('.') != -1)
			lang = lang.substring(0, lang.indexOf('.'));
		lang = lang.toUpperCase();

		NodeList nodes;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setExpandEntityReferences(false);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			nodes = factory.newDocumentBuilder().parse(in).getElementsByTagName("code");
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new IOException(fileName + ": " + e.getMessage(), e);
		}

		for (int i = 0; i < nodes.getLength(); i++)
		{
			Element e = (Element) nodes.item(i);
			String key = e.getAttribute("key");
			if (key.length() == 0)
				continue;
			Map<String, String[]> langs = target.get(key);
			if (langs == null)
			{
				langs = new LinkedHashMap<String, String[]>();
				target.put(key, langs);
			}
			langs.put(lang, new String[] { attr(e, "code"), attr(e, "subCode") });
		}
	}

	private static String attr(Element e, String name)
	{
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}
}
