package jex.util.base64.sauronsoftware;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream Base64 decoding over java.util.Base64 (MIME decoder).
 */
public class Base64
{
	/**
	 * Decodes in until its end into out; the caller flushes and closes both.
	 */
	public static void decode(InputStream in, OutputStream out) throws IOException
	{
		InputStream decoded = java.util.Base64.getMimeDecoder().wrap(in);
		byte[] buf = new byte[8192];
		for (int n; (n = decoded.read(buf)) != -1;)
			out.write(buf, 0, n);
	}
}
