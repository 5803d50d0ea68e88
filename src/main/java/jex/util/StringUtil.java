package jex.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Null-safe string helpers: blank checks, defaults, literal replace, boolean/int parsing.
 */
public class StringUtil
{
	/**
	 * @return true if null or empty after trim
	 */
	public static boolean isBlank(String str)
	{
		return str == null || str.trim().length() == 0;
	}

	/**
	 * @return true if null or empty
	 */
	public static boolean isNull(String str)
	{
		return str == null || str.length() == 0;
	}

	public static String null2void(String str)
	{
		return str == null ? "" : str;
	}

	public static String null2void(String str, String def)
	{
		return str == null ? def : str;
	}

	/**
	 * Replaces every occurrence of from, literally.
	 */
	public static String replace(String src, String from, String to)
	{
		return replace(src, from, to, true);
	}

	/**
	 * Replaces from literally: every occurrence if all, else the first.
	 */
	public static String replace(String src, String from, String to, boolean all)
	{
		if (src == null || isNull(from))
		{
			return src;
		}
		String strTo = null2void(to);
		StringBuilder sb = new StringBuilder(src.length());
		int nStart = 0;
		int nPos = 0;
		while ((nPos = src.indexOf(from, nStart)) >= 0)
		{
			sb.append(src, nStart, nPos).append(strTo);
			nStart = nPos + from.length();
			if (!all)
			{
				break;
			}
		}
		return sb.append(src, nStart, src.length()).toString();
	}

	public static boolean toBoolean(String str)
	{
		return toBoolean(str, false);
	}

	/**
	 * Reads Y/N, true/false, yes/no, 1/0, on/off in any case; anything else gives def.
	 */
	public static boolean toBoolean(String str, boolean def)
	{
		if (str == null)
		{
			return def;
		}
		String strTmp = str.trim();
		if ("Y".equalsIgnoreCase(strTmp) || "true".equalsIgnoreCase(strTmp) || "yes".equalsIgnoreCase(strTmp)
				|| "1".equals(strTmp) || "on".equalsIgnoreCase(strTmp))
		{
			return true;
		}
		if ("N".equalsIgnoreCase(strTmp) || "false".equalsIgnoreCase(strTmp) || "no".equalsIgnoreCase(strTmp)
				|| "0".equals(strTmp) || "off".equalsIgnoreCase(strTmp))
		{
			return false;
		}
		return def;
	}

	/**
	 * @return the trimmed number, def on null or invalid input
	 */
	public static int toInt(String str, int def)
	{
		if (str == null)
		{
			return def;
		}
		try
		{
			return Integer.parseInt(str.trim());
		}
		catch (NumberFormatException e)
		{
			return def;
		}
	}

	/**
	 * @return the stack trace of t as text ("" for null)
	 */
	public static String toString(Throwable t)
	{
		if (t == null)
		{
			return "";
		}
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw, true));
		return sw.toString();
	}
}
