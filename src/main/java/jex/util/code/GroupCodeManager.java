package jex.util.code;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;
import java.util.concurrent.CopyOnWriteArrayList;

import jex.enums.JexLANG;

/**
 * Code manager chaining others (e.g. a plugin's, then the system's): each call answers with the first
 * non-null answer of the managers in the order they were added; getKeys with the first non-empty one.
 */
public class GroupCodeManager implements ICodeManager
{
	private final List<ICodeManager> _managers = new CopyOnWriteArrayList<ICodeManager>();

	public GroupCodeManager()
	{
	}

	public void addCodeManager(ICodeManager manager)
	{
		if (manager != null)
			_managers.add(manager);
	}

	public String getCode(String group, String key)
	{
		return first(m -> m.getCode(group, key));
	}

	public String getCode(String group, String key, JexLANG lang)
	{
		return first(m -> m.getCode(group, key, lang));
	}

	public String getSubCode(String group, String key)
	{
		return first(m -> m.getSubCode(group, key));
	}

	public String getSubCode(String group, String key, JexLANG lang)
	{
		return first(m -> m.getSubCode(group, key, lang));
	}

	public String getCodeKey(String group, String code, String subCode)
	{
		return first(m -> m.getCodeKey(group, code, subCode));
	}

	public String getCodeKey(String group, String code, String subCode, JexLANG lang)
	{
		return first(m -> m.getCodeKey(group, code, subCode, lang));
	}

	/** The first non-null answer of the managers, in order. */
	private String first(Function<ICodeManager, String> lookup)
	{
		for (ICodeManager m : _managers)
		{
			String s = lookup.apply(m);
			if (s != null)
				return s;
		}
		return null;
	}

	public Iterator<String> getKeys(String group)
	{
		for (ICodeManager m : _managers)
		{
			Iterator<String> it = m.getKeys(group);
			if (it != null && it.hasNext())
				return it;
		}
		return Collections.<String>emptyList().iterator();
	}
}
