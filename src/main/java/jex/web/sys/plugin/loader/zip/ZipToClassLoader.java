/*
 * Resolves resource names to entries under one root directory of an open zip archive and hands
 * back streams for them. A dotted name is first turned into a path below the root, then looked up
 * in the archive; a null entry means the resource is absent.
 */
package jex.web.sys.plugin.loader.zip;

import java.io.IOException;
import java.io.InputStream;

import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipToClassLoader implements ILoader {

	/** root entry name */
	private String						_strName	= null;

	private ZipFile				_zipFile	= null;

	public ZipToClassLoader(ZipFile file, String rootTag) throws IOException {
		_zipFile = file;
		_strName = rootTag;
	}

	protected String getName() {
		return _strName;
	}

	protected ZipFile getZipFile() {
		return _zipFile;
	}

	public boolean hasResource(String resourceName) {
		return getEntry(resourceName) != null;
	}

	/**
	 * Any failure during lookup, including a missing or closed archive, is swallowed and reported
	 * as null, so hasResource then answers false.
	 */
	protected ZipEntry getEntry(String resourceName) {
		try {
			return getZipFile().getEntry(toEntryName(resourceName));
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Only dots before the last one become slashes, so the extension survives: "a.b.Foo.class"
	 * becomes "a/b/Foo.class", while "conf.xml" and a name with no dot stay unchanged.
	 */
	protected String replaceToEntryName(String name) {
		int nIndex = name.lastIndexOf('.');
		if (nIndex != -1) {
			return name.substring(0, nIndex).replace('.', '/')
					+ name.substring(nIndex);
		}
		return name;
	}

	protected String toEntryName(String name) {
		return getName() + "/" + replaceToEntryName(name);
	}

	/**
	 * @return InputStream instance
	 */
	public InputStream getInputStream(String resourceName) throws IOException {
		ZipEntry entry = getEntry(resourceName);
		if (entry == null) {
			return null;
		}
		return getZipFile().getInputStream(entry);
	}

	public void destroy() {
	}
}
