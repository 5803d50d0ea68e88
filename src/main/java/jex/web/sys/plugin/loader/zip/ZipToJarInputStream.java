/*
 * Exposes the current entry of a ZipInputStream as a plain InputStream: read() and available() go
 * straight to the zip stream, which the caller has already positioned on that entry, and closing
 * it closes the whole zip stream, ignoring errors.
 */
package jex.web.sys.plugin.loader.zip;

import java.io.IOException;
import java.io.InputStream;

import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipToJarInputStream extends InputStream {

	private ZipInputStream	_input	= null;

	private ZipEntry		_entry	= null;

	public ZipToJarInputStream(ZipEntry entry, ZipInputStream in) {
		_input = in;
		_entry = entry;
	}

	public ZipEntry getZipEntry() {
		return _entry;
	}

	public ZipInputStream getZipInputStream() {
		return _input;
	}

	/**
	 * ZipInputStream.read() only reads the current entry's data, so this returns -1 at the end of
	 * that entry, not at the end of the archive.
	 */
	public int read() throws IOException {
		return getZipInputStream().read();
	}

	public void close() throws IOException {
		if (_input != null) {
			try {
				_input.close();
			} catch (Throwable t) {
			}
		}
	}

	public int available() throws IOException {
		return getZipInputStream().available();
	}
}
