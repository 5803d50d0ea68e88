/*
 * Treats one entry of an outer ZipFile, the one named by getName(), as a nested archive and looks
 * resources up inside it. Each lookup reopens that entry as a fresh ZipInputStream and scans it
 * from the start. Only getInputStream leaves a stream open, and the caller then owns it.
 */
package jex.web.sys.plugin.loader.zip;

import java.io.IOException;
import java.io.InputStream;

import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ZipToJarLoader extends ZipToClassLoader {

	public ZipToJarLoader(ZipFile zipFile, String name) throws IOException {
		super(zipFile, name);
	}

	/**
	 * This costs a full scan of the nested archive on each call, because no index of its entries
	 * is kept.
	 */
	public boolean hasResource(String resourceName) {
		return getEntry(resourceName) != null;
	}

	protected ZipInputStream getRootZipInputStream() throws IOException {
		ZipEntry entry = getZipFile().getEntry(getName());
		return new ZipInputStream(getZipFile().getInputStream(entry));
	}

	/**
	 * Opens its own stream and always closes it, so the ZipEntry returned is only metadata and
	 * cannot be read from. Any failure, I/O included, comes out as an IllegalStateException.
	 */
	protected ZipEntry getEntry(String resourceName) {
		ZipInputStream zipInput = null;
		try {
			zipInput = getRootZipInputStream();
			return getEntry(zipInput, resourceName);
		} catch (Throwable 
		t) {
			throw new IllegalStateException(t);
		} finally {
			if (zipInput != null) {
				try {
					zipInput.close();
				} catch (Throwable 
				t) {
				}
			}
		}
	}

	/**
	 * This is a linear scan that returns the first non-directory entry whose name equals the
	 * converted name, leaving the stream positioned on that entry. It returns null once the stream
	 * runs out of entries.
	 */
	protected ZipEntry getEntry(ZipInputStream in, String resourceName) throws IOException {
		ZipEntry entry = null;
		String strName = replaceToEntryName(resourceName);
		while ((entry = in.getNextEntry()) != null) {
			if (entry.isDirectory()) {
				continue;
			}
			if (strName.equals(entry.getName())) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * @return InputStream instance
	 */
	public InputStream getInputStream(String resourceName) throws IOException {
		ZipEntry entry = null;
		ZipInputStream in = null;
		try {
			in = getRootZipInputStream();
			entry = getEntry(in, resourceName);
			if (entry != null) {
				// The wrapper takes over the open stream, which sits on the matching entry, so the
				// caller must close it.
				return new ZipToJarInputStream(entry, in);
			}
			// When nothing matches, the stream is closed here and null is returned.
			try {
				in.close();
			} catch (Throwable 
			t) {
			}
		} catch (Throwable 
		th) {
			// On any failure the stream is closed before the exception is rethrown, so no stream
			// is left open.
			if (in != null) {
				try {
					in.close();
				} catch (Throwable 
				t) {
				}
			}
			throw th;
		}
		return null;
	}
}
