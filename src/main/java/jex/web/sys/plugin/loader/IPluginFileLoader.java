package jex.web.sys.plugin.loader;

import java.io.IOException;
import java.io.InputStream;

import jex.enums.JexServiceType;
import jex.web.sys.WebServiceInfo;

/**
 * Access to one plugin's files and classes (folder, unzipped copy or zip read in place):
 * the members the plugin info classes and PluginLoader use.
 */
public interface IPluginFileLoader
{
	/** META-INF/plugin.xml, null if absent */
	InputStream getPluginXML() throws IOException;

	/** WEB-INF/jex/config/jex.xml, null if absent */
	InputStream getConfigXML() throws IOException;

	/** true when the plugin file changed and must be reloaded */
	boolean isChange();

	void destroy();

	boolean hasAction(WebServiceInfo info);

	boolean hasView(WebServiceInfo info);

	boolean hasService(JexServiceType type, String id);

	/** service definition names of a type, "&lt;TYPE&gt;.&lt;id&gt;.xml" */
	String[] getServiceFiles(JexServiceType type);

	/** a file below the plugin root, null if absent */
	InputStream getFileStream(String path) throws IOException;

	InputStream getServiceInputStream(JexServiceType type, String id) throws IOException;

	Class<?> loadPluginActionClass(WebServiceInfo service) throws ClassNotFoundException;

	Class<?> loadPluginViewClass(WebServiceInfo service) throws ClassNotFoundException;

	Class<?> loadPluginClass(String name) throws ClassNotFoundException;

	/** code file names below WEB-INF/jex/xml/code */
	String[] getCodeFiles();

	InputStream getCodeInputStream(String fileName) throws IOException;
}
