package jex.enums;

/**
 * Languages known to the framework (messages, codes).
 */
public enum JexLANG
{
	/**
	 * Adding or reordering constants changes their ordinal() values.
	 */
	KO, EN, JA, ZH
}
