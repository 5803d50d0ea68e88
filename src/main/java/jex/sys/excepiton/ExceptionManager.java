/*
 * Converts throwables to JexException or JexRuntimeException. An instance already of the target
 * type is returned as it is, so it is not wrapped twice. The code-based variants always build a
 * new exception.
 */
package jex.sys.excepiton;

import jex.exception.JexException;
import jex.exception.JexRuntimeException;

/**
 * Static factory of JEX exceptions.
 */
public class ExceptionManager
{
	public static JexException toJexException(String code, String... args)
	{
		return new JexException(code, args);
	}

	public static JexException toJexException(Throwable t)
	{
		return t instanceof JexException ? (JexException) t : new JexException(t);
	}

	public static JexRuntimeException toJexRuntimeException(Throwable t)
	{
		return t instanceof JexRuntimeException ? (JexRuntimeException) t : new JexRuntimeException(t);
	}

	public static JexRuntimeException toJexRuntimeException(String code, Throwable t)
	{
		return new JexRuntimeException(code, t);
	}

	public static JexRuntimeException toJexRuntimeException(String code, String... args)
	{
		return new JexRuntimeException(code, args);
	}
}
