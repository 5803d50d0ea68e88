package jex.exception;

import jex.sys.ErrorManager;

/**
 * Checked JEX exception: an error code whose message comes from the ErrorManager's table.
 */
public class JexException extends Exception implements IJexExceptionInfo
{
	private static final long serialVersionUID = 1L;

	private String _strCode = null;

	private String[] _straArgs = null;

	/** message taken over from a JEX cause; null = resolve the code */
	private String _strMessage = null;

	public JexException(String code, String... args)
	{
		super(code);
		_strCode = code;
		_straArgs = args;
	}

	public JexException(String code, Throwable cause)
	{
		super(code, cause);
		_strCode = code;
	}

	/**
	 * Takes code and message of a JEX cause; any other cause becomes JEXS0000000 with its text.
	 */
	public JexException(Throwable cause)
	{
		super(cause);
		if (cause instanceof IJexExceptionInfo)
		{
			_strCode = ((IJexExceptionInfo) cause).getCode();
			_strMessage = ((IJexExceptionInfo) cause).getMessage();
		}
		else
		{
			_strCode = "JEXS0000000";
			_straArgs = new String[] { String.valueOf(cause) };
		}
	}

	public String getCode()
	{
		return _strCode;
	}

	@Override
	public String getMessage()
	{
		return _strMessage != null ? _strMessage : ErrorManager.getErrorMessage(_strCode, null, _straArgs);
	}
}
