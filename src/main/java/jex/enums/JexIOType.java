package jex.enums;

/**
 * Direction of a JexData: input, output or both.
 */
public enum JexIOType
{
	INPUT, OUTPUT, HYBRID;

	/**
	 * INPUT and OUTPUT swap; HYBRID stays.
	 */
	public JexIOType getReverseIOType()
	{
		switch (this)
		{
			case INPUT:
				return OUTPUT;
			case OUTPUT:
				return INPUT;
			default:
				return HYBRID;
		}
	}
}
