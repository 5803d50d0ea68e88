package jex.exception;

import java.io.Serializable;

/**
 * One sub-error (code and message) carried by a business exception.
 */
public class JexSubException implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String _strCode = null;

	private String _strMessage = null;

	public String getCode()
	{
		return _strCode;
	}

	public void setCode(String code)
	{
		_strCode = code;
	}

	public String getMessage()
	{
		return _strMessage;
	}

	public void setMessage(String message)
	{
		_strMessage = message;
	}
}
