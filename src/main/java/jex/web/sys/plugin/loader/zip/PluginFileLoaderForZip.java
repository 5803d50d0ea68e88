/*
 * Serves a plugin straight from a zip archive without extracting it: a ClassLoader that defines
 * classes from bytes read through ILoader instances, one per jar entry under WEB-INF/lib followed
 * by one for WEB-INF/classes. The constructor opens the archive and records its timestamp before
 * init builds that loader list, since init and every getter read entries through getZipFile.
 * Resource getters find entries by fixed paths and wrap them in FileInputStreamForZip, while
 * listing methods scan all entries by prefix. No JSP compiler is offered, so view classes must
 * already be compiled inside the archive. destroy closes the archive and each ILoader.
 */
package jex.web.sys.plugin.loader.zip;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import jex.enums.JexServiceType;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.sys.JexSystemClassManager;
import jex.util.JexUtil;
import jex.util.StreamUtil;
import jex.util.StringUtil;
import jex.util.config.impl.XMLConfig;
import jex.util.io.FileInputStreamForZip;
import jex.web.sys.WebServiceInfo;
import jex.web.sys.plugin.jsp.IJSPCompiler;
import jex.web.sys.plugin.loader.IPluginFileLoader;
import jex.web.sys.plugin.loader.folder.PluginFileLoaderForFolder;

import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * 功能:Plugin文件读取管理
 */
public class PluginFileLoaderForZip extends ClassLoader implements
		IPluginFileLoader {
	private static final String[] STRING_ZERO = new String[0];
	/**
	 * Logs under the folder loader's class name.
	 */
	private static JexLogger LOG = JexLogFactory
			.getLogger(PluginFileLoaderForFolder.class);
	private long _lZipFileTime = -1;
	private File _file = null;
	private ZipFile _zipFile = null;
	/**
	 * Jar loaders come first and the classes loader last; findClass searches in this order, so a
	 * class in a lib jar wins over one in WEB-INF/classes.
	 */
	private List<ILoader> _listLoader = null;

	/**
	 * Creates a new instance of PluginFileLoaderForZip
	 */
	public PluginFileLoaderForZip(File file) throws IOException {
		super(JexSystemClassManager
				.findParentClassLoader(PluginFileLoaderForZip.class));
		setFile(file);
		init();
	}

	/**
	 * JSP compilation is not offered for archives.
	 */
	public IJSPCompiler getJSPCompiler() {
		return null;
	}

	protected ZipFile getZipFile() {
		return _zipFile;
	}

	protected File getFile() {
		return _file;
	}

	public boolean isChange() {
		if (_lZipFileTime != -1 && _file != null) {
			if (_lZipFileTime < _file.lastModified()) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	protected Enumeration<ZipEntry> getEnumeration() {
		return (Enumeration<ZipEntry>) getZipFile().entries();
	}

	private void init() {
		try {
			String strFileName = null;
			ZipEntry zentry = null;
			List<ILoader> listTmp = new LinkedList<ILoader>();
			Enumeration<ZipEntry> enu = getEnumeration();
			while (enu != null && enu.hasMoreElements()) {
				zentry = enu.nextElement();
				strFileName = zentry.getName();
				if (zentry.isDirectory()) {
					continue;
				} else if (!strFileName.startsWith("WEB-INF/lib")) {
					continue;
				}else if (!strFileName.endsWith(".jar")) {
					continue;
				}
				listTmp.add(new ZipToJarLoader(getZipFile(), zentry.getName()));
			}//end while
			if (listTmp.size() > 0) {
				// Sized for every jar loader plus the classes loader.
				_listLoader = new ArrayList<ILoader>(listTmp.size() + 1);
				_listLoader.addAll(listTmp);
				_listLoader.add(new ZipToClassLoader(getZipFile(), "WEB-INF/classes"));
				listTmp.clear();
			} else {
				_listLoader = new ArrayList<ILoader>(1);
				_listLoader.add(new ZipToClassLoader(getZipFile(), "WEB-INF/classes"));
			}
		} catch (Exception mue) {
			if (LOG.isError()) {
				LOG.error(mue.getMessage(), mue);
			}
		}
	}

	protected void setFile(File f) throws IOException {
		if (f != null) {
			_lZipFileTime = f.lastModified();
		}
		_file = f;
		_zipFile = new ZipFile(getFile());
	}

	public InputStream getPluginXML() throws IOException {
		return getFileStream("META-INF/plugin.xml");
	}

	public InputStream getConfigXML() throws IOException {
		return getFileStream("WEB-INF/jex/config/jex.xml");
	}

	public InputStream getFileStream(String f) throws IOException {
		ZipEntry entry = getFileEntry(f);
		if (entry != null) {
			return new FileInputStreamForZip(getZipFile(), entry);
		}
		return null;
	}

	/**
	 * Backslashes become slashes, then the name is tried as given and with its leading slash
	 * toggled, so "/META-INF/plugin.xml" also finds "META-INF/plugin.xml".
	 */
	private ZipEntry getFileEntry(String f) {
		String strName = f.replace('\\', '/');
		ZipEntry entry = getZipFile().getEntry(strName);
		if (entry == null) {
			if (strName.startsWith("/")) {
				entry = getZipFile().getEntry(strName.substring(1));
			} else {
				entry = getZipFile().getEntry("/" + strName);
			}
		}
		return entry;
	}

	public String[] getServiceFiles(JexServiceType serviceType) {
		return getFileList("WEB-INF/jex/xml/service/" + serviceType, ".xml");
	}

	public String[] getCodeFiles() {
		return getFileList("WEB-INF/jex/xml/code", ".xml");
	}

	/**
	 * Strips the prefix and one leading slash, including nested entries: path
	 * "WEB-INF/jex/xml/code" and entry "WEB-INF/jex/xml/code/sys/a.xml" give "sys/a.xml", the same
	 * "dir/name.xml" form the folder loader returns.
	 */
	protected String[] getFileList(String path, String fileExt) {
		List<String> result = new LinkedList<String>();
		try {
			int nLength = path.length();
			String strFileName = null;
			ZipEntry zentry = null;
			Enumeration<ZipEntry> enu = getEnumeration();
			if (enu != null) {
				while (enu.hasMoreElements()) {
					zentry = enu.nextElement();
					if (zentry.isDirectory()) {
						continue;
					}
					strFileName = zentry.getName();
					if (strFileName.startsWith(path)
							&& strFileName.endsWith(fileExt)) {
						strFileName = strFileName.substring(nLength);
						if (strFileName.charAt(0) == '/') {
							result.add(strFileName.substring(1));
						} else {
							result.add(strFileName);
						}
					}

				}
			}
		} catch (Exception mue) {
			if (LOG.isError()) {
				LOG.error(mue.getMessage(), mue);
			}
		}
		return result.toArray(STRING_ZERO);
	}

	public InputStream getServiceInputStream(JexServiceType type, String id)
			throws IOException {
		String strName = null;
		// Same naming rule as the folder loader: an id ending in .xml is used as is, otherwise
		// type T and id "order" give T/T.order.xml.
		if (id.endsWith(".xml")) {
			strName = "WEB-INF/jex/xml/service/" + type + "/" + id;
		} else {
			strName = "WEB-INF/jex/xml/service/" + type + "/" + type + "." + id
					+ ".xml";
		}
		return getFileStream(strName);
	}

	public boolean hasActionClass(String fullName) {
		String strFileName = "WEB-INF/classes/"
				+ fullName.replace('.', '/') + ".class";
		// Exact entry lookup with no leading-slash fallback.
		ZipEntry entry = getZipFile().getEntry(strFileName);
		if (entry != null) {
			return true;
		}
		return false;
	}

	protected boolean hasViewClass(String fullName) {
		String strFileName = fullName.replace('.', '/') + ".class";
		if (strFileName.charAt(0) == '/') {
			strFileName = "WEB-INF/classes" + strFileName;
		} else {
			strFileName = "WEB-INF/classes/" + strFileName;
		}
		ZipEntry entry = getZipFile().getEntry(strFileName);
		if (entry != null) {
			return true;
		}
		return false;
	}

	public boolean hasService(JexServiceType type, String id) {
		// Builds only the "<type>.<id>.xml" form.
		String strName = "WEB-INF/jex/xml/service/" + type + "/" + type + "."
				+ id + ".xml";
		ZipEntry entry = getZipFile().getEntry(strName);
		if (entry != null) {
			return true;
		}
		return false;
	}

	public InputStream getCodeInputStream(String fileName) throws IOException {
		if (fileName.charAt(0) == '/') {
			return getFileStream("WEB-INF/jex/xml/code" + fileName);
		} else {
			return getFileStream("WEB-INF/jex/xml/code/" + fileName);
		}
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		// Called by loadClass after the parent fails; the key is the dotted name plus ".class",
		// e.g. "a.b.C" becomes "a.b.C.class", passed to each ILoader as is. Any failure becomes a
		// ClassNotFoundException, and when no loader has the class the base findClass throws one.
		if (_listLoader != null) {
			try {
				String strClassName = name + ".class";
				ILoader loader = null;
				for (Iterator iterator = _listLoader.iterator(); iterator
						.hasNext();) {
					loader = (ILoader) iterator.next();
					if (loader.hasResource(strClassName)) {
						return defineClass(name, strClassName, loader);
					}
				}
			} catch (Throwable t) {
				if (LOG.isError()) {
					LOG.error(t);
				}
				throw new ClassNotFoundException(name, t);
			}
		}
		return super.findClass(name);
	}
	
	private Class<?> defineClass(String name,String resouceName,ILoader loader) throws IOException{
		InputStream in = null;
		try {
			in = loader.getInputStream(resouceName);
			// Reads the whole class file into memory before defining it.
			byte[] buff = StreamUtil.loadByte(in, -1);
			
			return super.defineClass(name, buff, 0, buff.length);
		} finally {
			if(in!=null){
				JexUtil.close(in);
			}
		}
	}
	
	public void initiation() {
	}

	public void destroy() {
		// The archive is closed before the ILoaders are destroyed; the list is detached first so
		// later findClass calls go straight to the base behaviour.
		if (_zipFile != null) {
			try {
				_zipFile.close();
			} catch (Throwable e) {
			}
			_zipFile = null;
		}
		if (_listLoader != null && _listLoader.size() > 0) {
			ILoader[] loaders = new ILoader[_listLoader.size()];
			_listLoader.toArray(loaders);
			_listLoader.clear();
			_listLoader = null;
			for (ILoader loader : loaders) {
				try {
					loader.destroy();
				} catch (Throwable e) {
				}
			}
		}
	}

	/**
	 * Reads the version attribute of plugin/info from plugin.xml and falls back to "0.0.0" when
	 * reading or parsing fails.
	 */
	public String getVersion() {
		InputStream in = null;
		try {
			in = getPluginXML();

			XMLConfig config = new XMLConfig(in);
			return StringUtil.null2void(config.get("plugin/info", "version"),
					"0.0.0");
		} catch (Throwable t) {
			if (LOG.isError()) {
				LOG.error(t);
			}
			return "0.0.0";
		} finally {
			JexUtil.close(in);
		}
	}
	
	
	@Override
	public InputStream getResourceAsStream(String name) {
		// The parent is searched first, then the archive by the given name, then under
		// WEB-INF/classes: "conf/a.properties" next tries "WEB-INF/classes/conf/a.properties". An
		// IOException while opening yields null.
		InputStream result = super.getResourceAsStream(name);
		if(result==null){
			ZipEntry entry = getFileEntry(name);
			if (entry == null) {
				if (name.charAt(0) == '/') {
					entry = getFileEntry("WEB-INF/classes"+name);
				} else {
					entry = getFileEntry("WEB-INF/classes/" + name);
				}
			}
			if (entry != null) {
				try {
					return new FileInputStreamForZip(getZipFile(), entry);
				} catch (IOException e) {
				}
			}
		}
		return result;
	}

	public String getViewName(WebServiceInfo info) {
		return "_jsp." + StringUtil.null2void(info.getPakage()) + "."
				+ info.getId() + "_view";
	}

	public String getActionName(WebServiceInfo info) {

		return JexSystemClassManager.getFullClassName(info.getId(), info
				.getPakage(), info.getServiceType());
	}

	public boolean hasView(WebServiceInfo info) {
		String strViewClass = getViewName(info);
		return hasViewClass(strViewClass);
	}

	public boolean hasAction(WebServiceInfo info) {
		String strActionClass = getActionName(info);
		return hasActionClass(strActionClass);

	}

	public Class<?> loadPluginActionClass(WebServiceInfo service)
			throws ClassNotFoundException {
		return loadPluginClass(getActionName(service));
	}

	public Class<?> loadPluginViewClass(WebServiceInfo service)
			throws ClassNotFoundException {

		// Unlike the folder loader there is no existence check; loadClass throws when the class is
		// absent.
		return loadPluginClass(getViewName(service));
	}

	public Class<?> loadPluginClass(String fullClass)
			throws ClassNotFoundException {
		// Standard delegation tries the parent first and then findClass over the ILoaders.
		return loadClass(fullClass);
	}
}
