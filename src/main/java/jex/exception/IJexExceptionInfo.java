package jex.exception;

/**
 * Error code and resolved message of a JEX exception.
 */
public interface IJexExceptionInfo
{
	String getCode();

	String getMessage();
}
