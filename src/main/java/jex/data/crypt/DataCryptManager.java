package jex.data.crypt;

import jex.exception.JexRuntimeException;

/**
 * Looks up IDataCrypt by id. No cipher is configured, so no id is known.
 */
public class DataCryptManager
{
	private static final DataCryptManager INSTANCE = new DataCryptManager();

	private DataCryptManager()
	{
	}

	public static DataCryptManager getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The crypt of id: when required an unknown id throws JexRuntimeException, else gives null.
	 * (The third flag has no known meaning and is ignored.)
	 */
	public IDataCrypt getDataCrypt(String id, boolean required, boolean flag)
	{
		if (required)
			throw new JexRuntimeException("JEXS0000000", "Unknown data crypt [" + id + "]");
		return null;
	}
}
