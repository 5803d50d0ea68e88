package jex.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The bytes of one zip entry. available() gives the uncompressed bytes left (used as a Content-Length);
 * close() closes the entry only, the ZipFile stays open.
 */
public class FileInputStreamForZip extends InputStream
{
	private final InputStream _in;
	private final long _size;
	private long _read = 0;

	public FileInputStreamForZip(ZipFile zip, ZipEntry entry) throws IOException
	{
		_in = zip.getInputStream(entry);
		if (_in == null)
			throw new IOException("No zip entry: " + entry.getName());
		_size = entry.getSize();
	}

	public int read() throws IOException
	{
		int n = _in.read();
		if (n != -1)
			_read++;
		return n;
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		int n = _in.read(b, off, len);
		if (n > 0)
			_read += n;
		return n;
	}

	public long skip(long n) throws IOException
	{
		long skipped = _in.skip(n);
		_read += skipped;
		return skipped;
	}

	public int available() throws IOException
	{
		if (_size < 0)
			return _in.available();
		return (int) Math.min(Integer.MAX_VALUE, Math.max(0, _size - _read));
	}

	public void close() throws IOException
	{
		_in.close();
	}
}
