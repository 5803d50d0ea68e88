/*
 * Turns a service definition Config into input and output DataItem arrays plus a target string,
 * all read once in the constructor into final fields. items() counts the entries at a path, builds
 * one DataItemForIMO per entry from its type, required and id attributes, and recurses into
 * "item/item" for RECORD items, so nested records form a tree. A null definition gives no items at
 * either path and a null target.
 */
package jex.data.rule.data;

import java.util.Locale;

import jex.data.item.DataItem;
import jex.data.item.DataItemForIMO;
import jex.data.rule.RuleType;
import jex.enums.JexDataFieldType;
import jex.enums.JexDataType;
import jex.sys.info.IServiceInfo;
import jex.util.DomainUtil;
import jex.util.config.Config;

/**
 * The data rule read from a service definition: &lt;in&gt; and &lt;out&gt; items (&lt;item id type required&gt;,
 * nested items under a RECORD item) and the IMO target (&lt;target&gt;).
 */
public class DataRuleIMO extends AbstractDataRule
{
	private static final long serialVersionUID = 1879153308921455208L;

	private final DataItem[] _inputItems;

	private final DataItem[] _outputItems;

	private final String _target;

	public DataRuleIMO(IServiceInfo service, Config definition)
	{
		// The data type is the JexDataType with the same name as the service type (IMO gives IMO);
		// both enums declare the same five names.
		super(service, service == null ? null : service.getId(),
				service == null || service.getServiceType() == null ? null : JexDataType.valueOf(service.getServiceType().name()),
				RuleType.RULE, null);
		_inputItems = items(definition, "jex/in/item");
		_outputItems = items(definition, "jex/out/item");
		_target = definition == null ? null : definition.get("jex", "target");
	}

	public DataItem[] getInputDataItems()
	{
		return _inputItems;
	}

	public DataItem[] getOutputDataItems()
	{
		return _outputItems;
	}

	public String getTarget()
	{
		return _target;
	}

	private static DataItem[] items(Config config, String path)
	{
		int count = config == null ? 0 : config.getCount(path);
		// A missing path (count 0) returns the shared DomainUtil.ZERO_ITEM rather than a new
		// array.
		if (count < 1)
			return DomainUtil.ZERO_ITEM;
		DataItem[] items = new DataItem[count];
		for (int i = 0; i < count; i++)
		{
			Config item = config.getSubConfig(path, i);
			String type = item.get("item", "type");
			// A blank type means DATA. Otherwise the name is trimmed and upper-cased in the
			// English locale, so " record " gives RECORD whatever the default locale is. An
			// unknown name throws IllegalArgumentException.
			JexDataFieldType fieldType = type == null || type.trim().length() == 0 ? JexDataFieldType.DATA
					: JexDataFieldType.valueOf(type.trim().toUpperCase(Locale.ENGLISH));
			String required = item.get("item", "required");
			required = required == null ? "" : required.trim();
			// Only "Y" or "true", in any case, mark an item required. Children are read from the
			// item's own sub config only for RECORD.
			items[i] = new DataItemForIMO(item.get("item", "id"), fieldType,
					"Y".equalsIgnoreCase(required) || "true".equalsIgnoreCase(required),
					fieldType == JexDataFieldType.RECORD ? items(item, "item/item") : null);
		}
		return items;
	}
}
