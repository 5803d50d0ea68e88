package jex.util.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import jex.util.config.impl.XMLConfig;

/**
 * Reads an XML document (JDK DOM) by paths of element names that start with the root element's name;
 * "" is the document node. A value is an attribute of the element, else the trimmed own text
 * (direct text and CDATA, not descendants) of its first child element of that name.
 */
public class XMLReader
{
	/** the parsed document; readers walk it by first-child/next-sibling only, so shared reads are safe */
	protected final Document _doc;

	public XMLReader(InputStream in) throws IOException
	{
		this(parse(new InputSource(in), false));
	}

	protected XMLReader(Document doc)
	{
		_doc = doc;
	}

	/**
	 * Parses with the node tree built at once (thread-safe reads); external DTDs and entities
	 * (e.g. the DOCTYPE of an old web.xml) are read as empty, never fetched; errors are thrown, not printed.
	 */
	protected static Document parse(InputSource source, boolean namespaceAware) throws IOException
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(namespaceAware);
			try
			{
				factory.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
			}
			catch (ParserConfigurationException e)
			{
				// not a Xerces parser: its DOM is built at once anyway
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			builder.setErrorHandler(new DefaultHandler());
			return builder.parse(source);
		}
		catch (ParserConfigurationException | SAXException e)
		{
			throw new IOException(e.getMessage(), e);
		}
	}

	public String get(String path, String key)
	{
		Node node = first(path);
		if (node == null)
		{
			return null;
		}
		if (node instanceof Element && ((Element) node).hasAttribute(key))
		{
			return ((Element) node).getAttribute(key);
		}
		Element child = firstChild(node, key);
		return child == null ? null : ownText(child).trim();
	}

	public String get(String path, String key, String def)
	{
		String strValue = get(path, key);
		return strValue == null ? def : strValue;
	}

	public int getCount(String path)
	{
		return find(path).size();
	}

	/**
	 * @return the index-th element at path as a new XMLConfig rooted at it, null out of range
	 */
	public XMLConfig getSubConfig(String path, int index)
	{
		List<Node> list = find(path);
		if (index < 0 || index >= list.size())
		{
			return null;
		}
		Node node = list.get(index);
		if (node instanceof Document)
		{
			node = ((Document) node).getDocumentElement();
		}
		Document doc = _doc.getImplementation().createDocument(null, null, null);
		doc.appendChild(doc.importNode(node, true));
		return new XMLConfig(doc);
	}

	public List<String> keys(String path)
	{
		List<String> result = new ArrayList<String>();
		Node node = first(path);
		for (Node child = node == null ? null : node.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child instanceof Element)
			{
				result.add(child.getNodeName());
			}
		}
		return result;
	}

	public Map<String, String> getAttributes(String path)
	{
		Node node = first(path);
		if (node == null)
		{
			return null;
		}
		Map<String, String> result = new LinkedHashMap<String, String>();
		NamedNodeMap attrs = node.getAttributes();
		for (int i = 0; attrs != null && i < attrs.getLength(); i++)
		{
			Attr attr = (Attr) attrs.item(i);
			result.put(attr.getName(), attr.getValue());
		}
		return result;
	}

	public Map<String, String> getParameters(String path)
	{
		Map<String, String> result = new LinkedHashMap<String, String>();
		Node node = first(path);
		Element params = node == null ? null : firstChild(node, "parameters");
		for (Node child = params == null ? null : params.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child instanceof Element)
			{
				result.put(child.getNodeName(), ownText(child).trim());
			}
		}
		return result;
	}

	/**
	 * @return every node at path in document order; "" gives the document node
	 */
	private List<Node> find(String path)
	{
		List<Node> result = new ArrayList<Node>();
		result.add(_doc);
		for (String strName : (path == null ? "" : path).split("/"))
		{
			if (strName.length() == 0)
			{
				continue;
			}
			List<Node> next = new ArrayList<Node>();
			for (Node node : result)
			{
				for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
				{
					if (child instanceof Element && strName.equals(child.getNodeName()))
					{
						next.add(child);
					}
				}
			}
			result = next;
		}
		return result;
	}

	private Node first(String path)
	{
		List<Node> list = find(path);
		return list.isEmpty() ? null : list.get(0);
	}

	private static Element firstChild(Node node, String name)
	{
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child instanceof Element && child.getNodeName().equals(name))
			{
				return (Element) child;
			}
		}
		return null;
	}

	/**
	 * @return the direct text and CDATA children of node, joined
	 */
	private static String ownText(Node node)
	{
		StringBuilder sb = new StringBuilder();
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
			{
				sb.append(child.getNodeValue());
			}
		}
		return sb.toString();
	}
}
