/*
 * Keeps a resource id and its own copy of the attributes, so later changes to the caller's map
 * don't reach it; a null map means every lookup returns null.
 */
package jex.resource;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Definition of a resource: id and attributes.
 */
public class ResourceSpec implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String _strId;

	private final Map<String, String> _attributes = new HashMap<String, String>();

	public ResourceSpec(String id, Map<String, String> attributes)
	{
		_strId = id;
		if (attributes != null)
		{
			_attributes.putAll(attributes);
		}
	}

	public String getId()
	{
		return _strId;
	}

	public String getAttribute(String key)
	{
		return _attributes.get(key);
	}
}
