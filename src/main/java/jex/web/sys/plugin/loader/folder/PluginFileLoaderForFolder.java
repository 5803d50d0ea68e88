/*
 * Serves a plugin laid out as an unpacked web directory, acting as a URLClassLoader whose search
 * path is filled from the root's WEB-INF/lib archives and WEB-INF/classes each time a non-null
 * root is set. Resource getters resolve fixed paths under the root and return a stream, or null
 * when the file is missing. Action and view checks turn dotted class names into .class files under
 * WEB-INF/classes. A view check may first compile a matching JSP through the optional compiler
 * when its class is missing or older, so view loading can trigger compilation.
 */
package jex.web.sys.plugin.loader.folder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.LinkedList;
import java.util.List;

import jex.enums.JexServiceType;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.sys.JexSystemClassManager;
import jex.util.JexUtil;
import jex.util.StringUtil;
import jex.util.config.impl.XMLConfig;
import jex.util.file.FileUtil;
import jex.util.io.FileInputStream;
import jex.web.sys.WebServiceInfo;
import jex.web.sys.plugin.jsp.IJSPCompiler;
import jex.web.sys.plugin.jsp.JSPCompilerCreator;
import jex.web.sys.plugin.loader.IPluginFileLoader;

/**
 * 功能:Plugin文件读取管理
 */
public class PluginFileLoaderForFolder extends URLClassLoader implements IPluginFileLoader {
    /**
     * Shared empty array passed to toArray so each result array is sized by its list.
     */
    private final static String[] STRING_ZERO = new String[0];
    protected static JexLogger LOG = JexLogFactory.getLogger(PluginFileLoaderForFolder.class);
    private File _fileRoot = null;
    private IJSPCompiler _compiler = null;

    /**
     * Creates a new instance of PluginFileLoaderForFolder
     */
    public PluginFileLoaderForFolder(File file) {
        // Starts with no URLs; init appends the lib archives and the classes directory through
        // addURL.
        super(new URL[0], JexSystemClassManager.findParentClassLoader(PluginFileLoaderForFolder.class));
        // With a null file init is skipped and the loader has no URLs until setWebRoot is called
        // again with a real root.
        setWebRoot(file);
    }

    public boolean isChange() {
        return false;
    }

    public IJSPCompiler getJSPCompiler() {
        return _compiler;
    }

    private void init() {
        try {
            try {
                // Cleared first so a failed creation on a repeated init leaves null rather than
                // the previous root's compiler.
                _compiler = null;
                // The "_jsp" package prefix matches the one getViewName puts in front of view
                // class names, and compiled output lands in the classes directory that is added to
                // the search path below.
                _compiler = JSPCompilerCreator.createJSPCompiler(getWebRoot().getAbsolutePath(), getClassesRoot().getAbsolutePath(), "_jsp");
            } catch (Throwable t) {
                // the JSP compiler is optional
            }
            if (getLibRoot().exists()) {
                // Recursive search, so archives in subdirectories of WEB-INF/lib are also added.
                File[] jars = FileUtil.getFiles(getLibRoot(), true, new String[]{".jar", ".zip"});
                if (jars != null) {
                    for (int i = 0; i < jars.length; i++) {
                        if (jars[i] != null && jars[i].isFile()) {
                            // Builds a jar URL such as jar:file:/root/WEB-INF/lib/a.jar!/ so the
                            // class loader reads inside the archive.
                            String jarFileUri = jars[i].toURI().toString() + "!/";
                            addURL(new URL("jar", "", -1, jarFileUri));
                        }
                    }

                }
            }
            // The classes directory is created only when a compiler exists, so compiled JSP
            // classes have somewhere to go; otherwise it is added only if already present.
            if (getClassesRoot().exists() || (_compiler != null && getClassesRoot().mkdirs())) {
                addURL(getClassesRoot().toURI().toURL());
            }
        } catch (MalformedURLException mue) {
            if (LOG.isError()) {
                LOG.error(mue.getMessage(), mue);
            }
        }
    }

    /**
     * Each call reruns init; URLs added for an earlier root stay on the search path because addURL
     * only appends.
     */
    protected void setWebRoot(File f) {
        _fileRoot = f;
        if (_fileRoot != null) {
            init();
        }
    }

    public File getWebRoot() {
        return _fileRoot;
    }

    /**
     * Paths are derived from the current root on every call; with a null root the File is resolved
     * relative to the working directory.
     */
    public File getClassesRoot() {
        return new File(getWebRoot(), "WEB-INF/classes");
    }

    public File getServiceRoot() {
        return new File(getWebRoot(), "WEB-INF/jex/xml/service");
    }

    public File getCodeRoot() {
        return new File(getWebRoot(), "WEB-INF/jex/xml/code");
    }

    public File getLibRoot() {
        return new File(getWebRoot(), "WEB-INF/lib");
    }

    public File getPluginXMLFile() {
        return new File(getWebRoot(), "META-INF/plugin.xml");
    }

    public File getConfigXMLFile() {
        return new File(getWebRoot(), "WEB-INF/jex/config/jex.xml");
    }

    /**
     * Callers must handle null when META-INF/plugin.xml does not exist.
     */
    public InputStream getPluginXML() throws IOException {
        if (getPluginXMLFile().exists()) {
            return new FileInputStream(getPluginXMLFile());
        }
        return null;
    }

    public InputStream getConfigXML() throws IOException {
        File file = getConfigXMLFile();
        if (file.exists()) {
            return new FileInputStream(file);
        }
        return null;
    }

    public InputStream getFileStream(String f) throws IOException {
        File file = new File(getWebRoot(), f);
        if (file.exists()) {
            return new FileInputStream(file);
        }
        return null;
    }

    /**
     * Returns bare file names of .xml files directly inside service/<type>, without
     * subdirectories; a missing directory yields an empty array and a debug log.
     */
    public String[] getServiceFiles(JexServiceType serviceType) {
        File[] fileLib = new File(getServiceRoot(), serviceType.toString()).listFiles();
        List<String> result = new LinkedList<String>();
        if (fileLib != null) {
            for (File file : fileLib) {
                if (file.isFile() && file.getName().endsWith(".xml")) {
                    result.add(file.getName());
                }
            }
        } else if (LOG.isDebug()) {
            LOG.debug(new Object[]{"Plugin ServiceId ", getServiceRoot(), "  TYPE", serviceType.toString(), " Size 0"});
        }

        return result.toArray(STRING_ZERO);
    }

    public InputStream getServiceInputStream(JexServiceType type, String id) throws IOException {
        // Resolves the name through getServiceFile, the same rule hasService uses.
        File fileSvc = getServiceFile(type, id);
        return new FileInputStream(fileSvc);
    }

    protected boolean hasActionClass(String actionName) {
        // For example "a.b.Act" maps to a/b/Act.class under WEB-INF/classes.
        String strFileName = actionName.replace('.', File.separatorChar) + ".class";
        File file = new File(getClassesRoot(), strFileName);
        if (file.exists() && file.isFile()) {
            return true;
        }
        return false;
    }

    /**
     * Example: "_jsp.pkg.order_view" checks _jsp/pkg/order_view.class, and the JSP path
     * _jsp/pkg/order_view.jsp loses its first four characters to become /pkg/order_view.jsp under
     * the web root.
     */
    protected boolean hasViewClass(String viewName) {
        String strFileName = viewName.replace('.', File.separatorChar) + ".class";
        File fileClass = new File(getClassesRoot(), strFileName);
        if (getJSPCompiler() != null) {
            strFileName = viewName.replace('.', File.separatorChar) + ".jsp";
            if (strFileName.startsWith("_jsp")) {
                strFileName = strFileName.substring(4);
            }
            File fileJSP = new File(getWebRoot(), strFileName);
            // Compiles only when the JSP exists and the class is absent or older than the JSP; a
            // compile failure is logged and rethrown as a RuntimeException.
            if (fileJSP.exists() && (!fileClass.exists() || (fileClass.exists() && fileClass.lastModified() < fileJSP.lastModified()))) {
                if (fileJSP.exists()) {
                    try {
                        getJSPCompiler().comple(fileJSP, true, true);
                    } catch (Throwable t) {
                        if (LOG.isError()) {
                            LOG.error(t);
                        }
                        throw new RuntimeException(t);
                    }
                }
            }
        }
        // Checked after any compilation, so a freshly compiled class counts as present.
        if (fileClass.exists() && fileClass.isFile()) {
            return true;
        }
        return false;
    }

    public boolean hasService(JexServiceType type, String id) {
        File file = getServiceFile(type, id);
        return file.exists();
    }

    /**
     * An id ending in .xml is used as the file name; otherwise type T and id "order" give
     * T/T.order.xml under the service root.
     */
    protected File getServiceFile(JexServiceType type, String id) {
        if (id.endsWith(".xml")) {
            return new File(getServiceRoot(), type + "/" + id);
        } else {
            return new File(getServiceRoot(), type + "/" + type + "." + id + ".xml");
        }
    }

    /**
     * Only one level of subdirectories is read; each entry becomes "dir/name.xml", and files lying
     * directly in the code root are ignored.
     */
    public String[] getCodeFiles() {
        File[] fileCodes = null;
        File[] files = getCodeRoot().listFiles();
        List<String> result = new LinkedList<String>();
        if (files != null) {
            for (File filePath : files) {
                if (filePath.isDirectory()) {
                    fileCodes = filePath.listFiles();
                    for (File fileCode : fileCodes) {
                        if (fileCode.getName().endsWith(".xml")) {
                            result.add(filePath.getName() + "/" + fileCode.getName());
                        }
                    }
                }
            }
        }
        return result.toArray(STRING_ZERO);
    }

    public InputStream getCodeInputStream(String fileName) throws IOException {
        return new FileInputStream(new File(getCodeRoot(), fileName));
    }

    public String[] getFiles(String path, boolean subPath, String... ext) {
        File filePath = new File(getWebRoot(), path);
        File[] files = FileUtil.getFiles(filePath, subPath, ext);
        List<String> result = new LinkedList<String>();
        if (files != null) {
            String strName = null;
            // Results keep the leading separator: root /w and file /w/a/b.js give "/a/b.js".
            int nLength = getWebRoot().getAbsolutePath().length();
            for (File f : files) {
                strName = f.getAbsolutePath().substring(nLength);
                result.add(strName);
            }
        }
        return result.toArray(STRING_ZERO);
    }

    public void initiation() {
    }

    public void destroy() {
        try {
            // Closing the URLClassLoader releases the archives it opened.
            close();
        } catch (IOException e) {
            if (LOG.isError()) {
                LOG.error(e.getMessage(), e);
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
            return StringUtil.null2void(config.get("plugin/info", "version"), "0.0.0");
        } catch (Throwable t) {
            if (LOG.isError()) {
                LOG.error(t);
            }
            return "0.0.0";
        } finally {
            JexUtil.close(in);
        }
    }

    /**
     * For package "pkg" and id "order" this yields "_jsp.pkg.order_view", the name the JSP
     * compiler's "_jsp" prefix produces.
     */
    public String getViewName(WebServiceInfo info) {
        return "_jsp." + StringUtil.null2void(info.getPakage()) + "." + info.getId() + "_view";
    }

    public String getActionName(WebServiceInfo info) {
        return JexSystemClassManager.getFullClassName(info.getId(),
                info.getPakage(), info.getServiceType());
    }

    public boolean hasView(WebServiceInfo info) {
        String strViewClass = getViewName(info);
        return hasViewClass(strViewClass);
    }

    public boolean hasAction(WebServiceInfo info) {
        String strActionClass = getActionName(info);
        return hasActionClass(strActionClass);

    }

    public Class<?> loadPluginActionClass(WebServiceInfo service) throws ClassNotFoundException {
        return loadPluginClass(getActionName(service));
    }

    public Class<?> loadPluginViewClass(WebServiceInfo service) throws ClassNotFoundException {
        String strClass = getViewName(service);
        // hasViewClass may compile the JSP first; when no class results, a ClassNotFoundException
        // names the view class.
        if (hasViewClass(strClass)) {
            return loadPluginClass(strClass);
        }
        throw new ClassNotFoundException(strClass);
    }

    public Class<?> loadPluginClass(String name) throws ClassNotFoundException {
        // Standard delegation asks the parent loader first, then searches this loader's URLs.
        return super.loadClass(name);
    }
}
