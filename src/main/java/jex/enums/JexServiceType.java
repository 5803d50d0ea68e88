package jex.enums;

/**
 * Kind of a service; the names are the folder/file prefixes of the service definitions.
 */
public enum JexServiceType
{
	SVC, WSVC, BCS, IDO, IMO
}
