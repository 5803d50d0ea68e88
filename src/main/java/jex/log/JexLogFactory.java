package jex.log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Hands out cached JexLoggers; the name is the java.util.logging category.
 */
public class JexLogFactory
{
	private static final Map<String, JexLogger> _mapLogger = new ConcurrentHashMap<String, JexLogger>();

	public static JexLogger getLogger(Class<?> cls)
	{
		return getLogger(cls == null ? "jex" : cls.getName(), cls);
	}

	public static JexLogger getLogger(String name, Class<?> cls)
	{
		String strSource = cls == null ? name : cls.getName();
		String strKey = name + '|' + strSource;
		JexLogger logger = _mapLogger.get(strKey);
		if (logger == null)
		{
			logger = new JexLogger(Logger.getLogger(name), strSource);
			_mapLogger.put(strKey, logger);
		}
		return logger;
	}

	/**
	 * The flag has no known meaning and is ignored.
	 */
	public static JexLogger getLogger(String name, Class<?> cls, boolean flag)
	{
		return getLogger(name, cls);
	}
}
