package jex.util.config.impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import jex.util.config.Config;
import jex.util.xml.XMLReader;

/**
 * Configuration read from an XML document; addressing as XMLReader (paths start with the root's name).
 */
public class XMLConfig extends XMLReader implements Config
{
	public XMLConfig(InputStream in) throws IOException
	{
		this(in, false);
	}

	/**
	 * @param namespaceAware parse with namespaces (see removeNameSpace)
	 */
	public XMLConfig(InputStream in, boolean namespaceAware) throws IOException
	{
		super(parse(new InputSource(in), namespaceAware));
	}

	public XMLConfig(byte[] xml) throws IOException
	{
		this(new ByteArrayInputStream(xml));
	}

	/**
	 * @param xmlText the XML text; a parse error is thrown as a RuntimeException
	 */
	public XMLConfig(String xmlText)
	{
		super(parseText(xmlText));
	}

	/**
	 * A configuration over doc (sub-configurations of XMLReader.getSubConfig).
	 */
	public XMLConfig(Document doc)
	{
		super(doc);
	}

	private static Document parseText(String xmlText)
	{
		try
		{
			return parse(new InputSource(new StringReader(xmlText)), false);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Renames every element and attribute to its local name without namespace and drops the
	 * namespace declarations, so that paths use plain names (a web.xml has a default namespace).
	 */
	public void removeNameSpace() throws IOException
	{
		removeNameSpace(_doc.getDocumentElement());
	}

	private void removeNameSpace(Element element)
	{
		Element renamed = (Element) _doc.renameNode(element, null, localName(element));
		NamedNodeMap attrs = renamed.getAttributes();
		for (int i = attrs.getLength() - 1; i >= 0; i--)
		{
			Attr attr = (Attr) attrs.item(i);
			String strName = attr.getName();
			if (strName.equals("xmlns") || strName.startsWith("xmlns:"))
			{
				renamed.removeAttributeNode(attr);
			}
			else if (attr.getNamespaceURI() != null || strName.indexOf(':') >= 0)
			{
				_doc.renameNode(attr, null, localName(attr));
			}
		}
		for (Node child = renamed.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child instanceof Element)
			{
				removeNameSpace((Element) child);
			}
		}
	}

	private static String localName(Node node)
	{
		String strName = node.getNodeName();
		return strName.substring(strName.indexOf(':') + 1);
	}
}
