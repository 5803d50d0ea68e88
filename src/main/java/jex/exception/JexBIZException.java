/*
 * Business error that adds an ordered list of sub-errors to JexException's code and message;
 * sub-errors are appended in call order and read back by index.
 */
package jex.exception;

import java.util.ArrayList;
import java.util.List;

/**
 * Business error: a JexException that may carry sub-errors.
 */
public class JexBIZException extends JexException
{
	private static final long serialVersionUID = 1L;

	private List<JexSubException> _listSubException = new ArrayList<JexSubException>();

	public JexBIZException(String code, String... args)
	{
		super(code, args);
	}

	public JexBIZException(String code, Throwable cause)
	{
		super(code, cause);
	}

	public JexBIZException(Throwable cause)
	{
		super(cause);
	}

	public void addSubExcepion(JexSubException subException)
	{
		// ArrayList accepts null, so a null sub-error is stored and counted.
		_listSubException.add(subException);
	}

	/**
	 * @return the n-th sub-error, null out of range
	 */
	public JexSubException getSubException(int n)
	{
		// An index of -1 or size() gives null instead of throwing.
		return n >= 0 && n < _listSubException.size() ? _listSubException.get(n) : null;
	}

	public int getSubExceptionSize()
	{
		return _listSubException.size();
	}
}
