package jex.enums;

/**
 * Transaction kind of a resource manager.
 */
public enum JexTransactionType
{
	/**
	 * USER is the only kind; valueOf with any other name throws IllegalArgumentException.
	 */
	USER
}
