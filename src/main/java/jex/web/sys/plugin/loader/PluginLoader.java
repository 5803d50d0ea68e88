package jex.web.sys.plugin.loader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jex.enums.JexServiceType;
import jex.exception.JexRuntimeException;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.util.JexUtil;
import jex.util.StringUtil;
import jex.util.config.impl.XMLConfig;
import jex.web.sys.plugin.IWebPluginListener;
import jex.web.sys.plugin.extension.ExtRuleInfo;
import jex.web.sys.plugin.extension.ExtensionInfo;
import jex.web.sys.plugin.extension.ExtensionPointInfo;
import jex.web.sys.plugin.info.IPluginInfo;
import jex.web.sys.plugin.info.PluginServiceInfo;

/**
 * Reads a plugin's WSVC services and the listeners, extension points and extensions of its descriptor
 * (META-INF/plugin.xml):
 * <pre>
 * &lt;plugin&gt;
 *   &lt;info id="hello" category="demo" version="1.0.0"/&gt;
 *   &lt;listener class="demo.HelloListener"/&gt;
 *   &lt;extension-point id="demo.greet" class="demo.Greeter" method="greet"&gt;
 *     &lt;in&gt;NAME,LANG&lt;record id="ITEMS"&gt;CODE,QTY&lt;/record&gt;&lt;/in&gt;
 *     &lt;out&gt;GREETING&lt;/out&gt;
 *   &lt;/extension-point&gt;
 *   &lt;extension point="demo.greet" class="demo.GreetLog" method="onGreet"/&gt;
 * &lt;/plugin&gt;
 * </pre>
 * in/out: comma lists of fields; a &lt;record id&gt; is a list of maps with the fields it lists (records nest).
 * An extension point's class/method answer outbound calls; the extensions of a point get its inbound calls.
 */
public class PluginLoader
{
	private static final JexLogger LOG = JexLogFactory.getLogger(PluginLoader.class);

	/**
	 * @return every WSVC of the plugin by id; a service that fails to load is logged and left out
	 */
	public static Map<String, PluginServiceInfo> loadPlugins(IPluginInfo info, IPluginFileLoader loader)
	{
		Map<String, PluginServiceInfo> result = new HashMap<String, PluginServiceInfo>();
		String strPrefix = JexServiceType.WSVC + ".";
		for (String strFile : loader.getServiceFiles(JexServiceType.WSVC))
		{
			String strId = strFile.substring(strFile.lastIndexOf('/') + 1);
			if (!strId.startsWith(strPrefix) || !strId.endsWith(".xml"))
			{
				continue;
			}
			strId = strId.substring(strPrefix.length(), strId.length() - 4);
			try
			{
				PluginServiceInfo service = loadServiceInfo(info, loader, strId);
				if (service != null)
				{
					result.put(strId, service);
				}
			}
			catch (RuntimeException e)
			{
				if (LOG.isError())
				{
					LOG.error("Plugin ", info.getPluginPath(), " service ", strId, ": ", e);
				}
			}
		}
		return result;
	}

	/**
	 * @return the WSVC id of the plugin, null if the plugin has no such definition
	 */
	public static PluginServiceInfo loadServiceInfo(IPluginInfo info, IPluginFileLoader loader, String id)
	{
		if (id == null || !loader.hasService(JexServiceType.WSVC, id))
		{
			return null;
		}
		InputStream in = null;
		try
		{
			in = loader.getServiceInputStream(JexServiceType.WSVC, id);
			PluginServiceInfo service = new PluginServiceInfo(info);
			service.initiation(new XMLConfig(in));
			return service;
		}
		catch (IOException e)
		{
			throw new JexRuntimeException(e);
		}
		finally
		{
			JexUtil.close(in);
		}
	}

	/**
	 * @return one ExtensionInfo per &lt;extension point class method/&gt;
	 */
	public static List<ExtensionInfo> getExtension(IPluginInfo info, IPluginFileLoader loader)
	{
		List<ExtensionInfo> result = new ArrayList<ExtensionInfo>();
		for (XMLConfig ext : entries(info, "extension"))
		{
			String strPoint = ext.get("extension", "point");
			if (StringUtil.null2void(strPoint).length() > 0)
			{
				result.add(new ExtensionInfo(info, strPoint, ext.get("extension", "class"), ext.get("extension", "method")));
			}
		}
		return result;
	}

	/**
	 * @return one ExtensionPointInfo per &lt;extension-point id class method&gt;, each with the rule of its in/out lists
	 */
	public static List<ExtensionPointInfo> getExtensionPoint(IPluginInfo info, IPluginFileLoader loader)
	{
		List<ExtensionPointInfo> result = new ArrayList<ExtensionPointInfo>();
		for (XMLConfig point : entries(info, "extension-point"))
		{
			String strId = point.get("extension-point", "id");
			if (StringUtil.null2void(strId).length() == 0)
			{
				continue;
			}
			ExtRuleInfo rule = new ExtRuleInfo(strId, false);
			addRule(rule, point, "extension-point", "in", true);
			addRule(rule, point, "extension-point", "out", false);
			result.add(new ExtensionPointInfo(info, strId, point.get("extension-point", "class"),
					point.get("extension-point", "method"), rule));
		}
		return result;
	}

	/**
	 * @return a new instance of each &lt;listener class/&gt;, loaded by the plugin
	 */
	public static List<IWebPluginListener> getWebPluginListener(IPluginInfo info, IPluginFileLoader loader) throws Exception
	{
		List<IWebPluginListener> result = new ArrayList<IWebPluginListener>();
		for (XMLConfig listener : entries(info, "listener"))
		{
			String strClass = listener.get("listener", "class");
			if (StringUtil.null2void(strClass).length() > 0)
			{
				result.add((IWebPluginListener) loader.loadPluginClass(strClass.trim()).getConstructor().newInstance());
			}
		}
		return result;
	}

	/** the &lt;plugin&gt;/&lt;tag&gt; elements of the descriptor, each rooted at itself */
	private static List<XMLConfig> entries(IPluginInfo info, String tag)
	{
		List<XMLConfig> result = new ArrayList<XMLConfig>();
		XMLConfig config = info.getConfig();
		int nCount = config == null ? 0 : config.getCount("plugin/" + tag);
		for (int i = 0; i < nCount; i++)
		{
			result.add(config.getSubConfig("plugin/" + tag, i));
		}
		return result;
	}

	/** adds the comma list of &lt;tag&gt; below path (own text, or attribute tag) and its &lt;record id&gt; children to rule */
	private static void addRule(ExtRuleInfo rule, XMLConfig config, String path, String tag, boolean in)
	{
		for (String strField : StringUtil.null2void(config.get(path, tag)).split(","))
		{
			if (strField.trim().length() > 0)
			{
				rule.add(strField.trim(), in);
			}
		}
		String strRecords = (path.length() > 0 ? path + "/" : "") + tag + "/record";
		for (int i = 0; i < config.getCount(strRecords); i++)
		{
			XMLConfig record = config.getSubConfig(strRecords, i);
			ExtRuleInfo sub = new ExtRuleInfo(record.get("record", "id"), true);
			addRule(sub, record, "", "record", true);
			rule.add(sub, in);
		}
	}
}
