package jex.enums;

/**
 * Kind of a data field of a service definition item (`type` attribute).
 */
public enum JexDataFieldType
{
	DATA, COMMON, RECORD, FILE, BYTE
}
