/*
 * Fills a ServiceInfo from a definition whose root is <jex>. It reads id, name, package and
 * logLevel, then copies every other root child into the attribute map, and lastly builds the
 * in/out rule for the info's service type.
 */
package jex.sys.info.impl;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import jex.data.rule.AbstractRule;
import jex.data.rule.RuleBCS;
import jex.data.rule.RuleIDO;
import jex.data.rule.RuleIMO;
import jex.data.rule.RuleSVC;
import jex.data.rule.data.DataRuleIMO;
import jex.enums.JexServiceType;
import jex.util.StringUtil;
import jex.util.config.Config;

/**
 * Reads a service definition (root &lt;jex&gt;: id, name, package, logLevel, in/out items, other children as attributes).
 */
public class _ServiceInfoParser
{
	private static final String ROOT = "jex";

	/**
	 * in and out are read by DataRuleIMO from the config, not copied as attributes.
	 */
	private static final List<String> KNOWN = Arrays.asList("id", "name", "package", "logLevel", "in", "out");

	protected _ServiceInfoParser()
	{
	}

	/** Null-safe for a null config. */
	protected void loadConfig(ServiceInfo info, Config config)
	{
		if (config == null)
		{
			return;
		}

		info.setId(trim(config.get(ROOT, "id")));
		info.setName(trim(config.get(ROOT, "name")));
		info._strPackage = StringUtil.null2void(trim(config.get(ROOT, "package")));

		String strLevel = trim(config.get(ROOT, "logLevel"));
		if (!StringUtil.isBlank(strLevel))
		{
			try
			{
				// For example, "fine" parses to Level.FINE, and a number such as "500" is also
				// accepted. An unknown name leaves the level null, meaning the default.
				info._logLevel = Level.parse(strLevel.toUpperCase());
			}
			catch (IllegalArgumentException ignored)
			{
			}
		}

		List<String> keys = config.keys(ROOT);
		if (keys != null)
		{
			for (String key : keys)
			{
				if (!KNOWN.contains(key))
				{
					// Attribute values are stored untrimmed, unlike the fixed fields.
					info._attributes.put(key, config.get(ROOT, key));
				}
			}
		}

		// Built after the fields above are set; DataRuleIMO receives both the info and the config.
		info._rule = createRule(info, config);
	}

	private AbstractRule createRule(ServiceInfo info, Config config)
	{
		DataRuleIMO dataRule = new DataRuleIMO(info, config);
		JexServiceType type = info.getServiceType();
		if (type == JexServiceType.BCS)
		{
			return new RuleBCS(dataRule);
		}
		else if (type == JexServiceType.IMO)
		{
			return new RuleIMO(dataRule);
		}
		else if (type == JexServiceType.IDO)
		{
			return new RuleIDO(dataRule);
		}
		// Every type other than BCS, IMO and IDO gets RuleSVC. This matches the JexDataInSVC
		// fallback in ServiceInfo.createInputData.
		return new RuleSVC(dataRule);
	}

	private static String trim(String value)
	{
		return value != null ? value.trim() : null;
	}
}
