package jex.util.function;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of domain functions by name. Nothing in this tree registers one, so every lookup gives null.
 */
public class DomainFunctionManager
{
	private static final Map<String, IDomainFunction> _functions = new ConcurrentHashMap<String, IDomainFunction>();

	public static IDomainFunction getFunction(String name)
	{
		return name == null ? null : _functions.get(name);
	}
}
