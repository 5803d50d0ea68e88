package jex.enums;

/**
 * Kind of a JexData container.
 */
public enum JexDataType
{
	SVC, WSVC, BCS, IDO, IMO
}
