package jex.util.base64;

/**
 * Base64 decoding over java.util.Base64 (MIME decoder: line breaks and other non-alphabet characters are skipped).
 */
public class Base64
{
	public static byte[] decodeBuffer(String s)
	{
		return s == null ? null : java.util.Base64.getMimeDecoder().decode(s);
	}
}
