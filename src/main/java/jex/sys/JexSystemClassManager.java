package jex.sys;

import java.lang.reflect.Constructor;

import jex.enums.JexServiceType;
import jex.util.StringUtil;

/**
 * Class-loading utilities of the core: the thread's context class loader first, then the core's own loader.
 */
public class JexSystemClassManager
{
	public static Class<?> getClass(String className) throws ClassNotFoundException
	{
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader != null)
		{
			try
			{
				return Class.forName(className, true, loader);
			}
			catch (ClassNotFoundException ignored)
			{
			}
		}
		return Class.forName(className);
	}

	@SuppressWarnings("unchecked")
	public static <T> Constructor<T> getConstructor(Class<?> c, Class<?>... params) throws NoSuchMethodException
	{
		return (Constructor<T>) c.getConstructor(params);
	}

	/** Parent of plugin class loaders: the context class loader, else the loader of the given class. */
	public static ClassLoader findParentClassLoader(Class<?> c)
	{
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		return loader != null ? loader : c.getClassLoader();
	}

	/** Class name of a service's action class: &lt;package&gt;.&lt;id&gt; plus _act (WSVC) or _bcs (BCS). */
	public static String getFullClassName(String id, String pkg, JexServiceType type)
	{
		String strSuffix = "";
		if (type == JexServiceType.WSVC)
		{
			strSuffix = "_act";
		}
		else if (type == JexServiceType.BCS)
		{
			strSuffix = "_bcs";
		}

		if (StringUtil.isBlank(pkg))
		{
			return id + strSuffix;
		}
		return pkg.trim() + "." + id + strSuffix;
	}
}
