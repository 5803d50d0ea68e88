package jex.enums;

/**
 * Life-cycle state of a JexData or connection.
 */
public enum JexState
{
	/**
	 * Declared in life-cycle order; reordering changes ordinal() and compareTo().
	 */
	INIT, RUNNABLE, SHUTDOWN, TERMINATED
}
