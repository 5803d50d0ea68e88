package jex.data.crypt;

import jex.data.item.DataItem;

/**
 * Encryption of a whole message body (String form) or of one field value (item form).
 */
public interface IDataCrypt
{
	String encrypt(String text);

	String decrypt(String text);

	Object encrypt(DataItem item, Object value);

	Object decrypt(DataItem item, Object value);
}
