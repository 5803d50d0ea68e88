package jex.exception;

/**
 * Extended exception information: user messages, error kind and sub-errors.
 */
public interface IJexExceptionInfo2 extends IJexExceptionInfo
{
	String[] getUserMessage();

	boolean isBIZException();

	/** true when the error rolls back the transaction */
	boolean isErrorTranaction();

	/** 0 system, 1 business, 3 rollback request */
	int getErrorType();

	JexSubException getSubException(int n);

	int getSubExceptionSize();
}
