package jex.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Stream reading and copying; a negative length means "to the end of the stream". Streams stay open.
 */
public class StreamUtil
{
	/**
	 * @return length bytes of in, fewer if it ends first; all of it if length < 0
	 */
	public static byte[] loadStream(InputStream in, int length) throws IOException
	{
		if (length < 0)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copyStream(in, out, -1);
			return out.toByteArray();
		}
		byte[] buff = new byte[length];
		int nRead = 0;
		int n = 0;
		while (nRead < length && (n = in.read(buff, nRead, length - nRead)) != -1)
		{
			nRead += n;
		}
		return nRead == length ? buff : Arrays.copyOf(buff, nRead);
	}

	public static byte[] loadByte(InputStream in, int length) throws IOException
	{
		return loadStream(in, length);
	}

	public static void copyStream(OutputStream out, InputStream in, int length) throws IOException
	{
		copyStream(in, out, length);
	}

	/**
	 * Copies length bytes (all if length < 0) from in to out.
	 */
	public static void copyStream(InputStream in, OutputStream out, int length) throws IOException
	{
		byte[] buff = new byte[8192];
		long nLeft = length < 0 ? Long.MAX_VALUE : length;
		int n = 0;
		while (nLeft > 0 && (n = in.read(buff, 0, (int) Math.min(buff.length, nLeft))) != -1)
		{
			out.write(buff, 0, n);
			nLeft -= n;
		}
	}
}
