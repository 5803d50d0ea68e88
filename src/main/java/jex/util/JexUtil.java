package jex.util;

import java.io.Closeable;

import jex.JexContext;
import jex.enums.JexLANG;
import jex.sys.JexSystem;

/**
 * Static helpers: quiet close, user language, array test, tolerant boolean/int parsing.
 */
public class JexUtil
{
	/**
	 * Closes c if not null; errors are swallowed.
	 */
	public static void close(Closeable c)
	{
		if (c == null)
		{
			return;
		}
		try
		{
			c.close();
		}
		catch (Throwable t)
		{
			// nothing to do
		}
	}

	/**
	 * @return the language of the current context, else the system default
	 */
	public static JexLANG getUserLang()
	{
		if (JexContext.hasContext() && JexContext.getContext().getLang() != null)
		{
			return JexContext.getContext().getLang();
		}
		return JexSystem.getDefaultLang();
	}

	public static boolean isArray(Object obj)
	{
		return obj instanceof Object[];
	}

	/**
	 * A Boolean gives its value; anything else is read as text by StringUtil.toBoolean.
	 */
	public static boolean toBoolean(Object obj, boolean def)
	{
		if (obj instanceof Boolean)
		{
			return ((Boolean) obj).booleanValue();
		}
		return obj == null ? def : StringUtil.toBoolean(String.valueOf(obj), def);
	}

	public static int toInt(String str)
	{
		return StringUtil.toInt(str, 0);
	}

	public static int toInt(String str, int def)
	{
		return StringUtil.toInt(str, def);
	}
}
