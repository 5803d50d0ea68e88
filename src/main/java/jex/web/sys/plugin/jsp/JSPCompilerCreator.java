/*
 * Builds a JSP compiler that drives Jasper's JspC by reflection. createJSPCompiler loads the JspC
 * class, first through the thread's context class loader and then through this class's own loader.
 * It then computes one class path string from the web root, the API and Jasper jars, and every
 * file URL of the loaders in reach. JasperCompiler keeps both, and on each call it configures a
 * new JspC for one JSP and checks that the expected class file appeared.
 */
package jex.web.sys.plugin.jsp;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Creates the plugin JSP compiler: Jasper's org.apache.jasper.JspC, reached by reflection since it is
 * only in the container (and on the test class path), never on the compile class path.
 * Throws when JspC can't be loaded; the caller then turns JSP support off.
 */
public class JSPCompilerCreator
{
	private static final String JSPC = "org.apache.jasper.JspC";

	public static IJSPCompiler createJSPCompiler(String webRootAbsPath, String classesOutAbsPath, String basePackage)
			throws ClassNotFoundException
	{
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		Class<?> jspc;
		try
		{
			// Without a context class loader, the loader of this class is used at once.
			jspc = Class.forName(JSPC, true, loader != null ? loader : JSPCompilerCreator.class.getClassLoader());
		}
		catch (ClassNotFoundException | LinkageError e)
		{
			// A context loader that lacks JspC or fails to link it gets a second try through this
			// class's own loader; failing again, the error reaches the caller.
			jspc = Class.forName(JSPC, true, JSPCompilerCreator.class.getClassLoader());
		}
		File fileRoot = new File(webRootAbsPath);
		return new JasperCompiler(jspc, fileRoot, new File(classesOutAbsPath), basePackage, classPath(fileRoot, jspc));
	}

	/**
	 * @return the plugin's classes and jars, the servlet/JSP API, Jasper and the web app's classes and jars
	 */
	private static String classPath(File webRoot, Class<?> jspc)
	{
		// Insertion order with no duplicates: WEB-INF entries lead, and a jar reached through
		// several loaders is listed once.
		Set<String> paths = new LinkedHashSet<String>();
		paths.add(new File(webRoot, "WEB-INF/classes").getAbsolutePath());
		File[] jars = new File(webRoot, "WEB-INF/lib").listFiles();
		for (int i = 0; jars != null && i < jars.length; i++)
		{
			if (jars[i].isFile() && (jars[i].getName().endsWith(".jar") || jars[i].getName().endsWith(".zip")))
			{
				paths.add(jars[i].getAbsolutePath());
			}
		}
		addSource(paths, javax.servlet.Servlet.class);
		addSource(paths, jspc);
		addSource(paths, JSPCompilerCreator.class);
		try
		{
			// Loaded without initialising, only to find the JSP API jar next to Jasper.
			addSource(paths, Class.forName("javax.servlet.jsp.JspFactory", false, jspc.getClassLoader()));
		}
		catch (Throwable t)
		{
			// the JSP API then comes from the class loaders below
		}
		// Each loader's parent chain is walked; only URLClassLoaders expose URLs, and the
		// java.class.path entries below cover the rest.
		ClassLoader[] loaders = { Thread.currentThread().getContextClassLoader(), JSPCompilerCreator.class.getClassLoader(),
				jspc.getClassLoader() };
		for (ClassLoader loader : loaders)
		{
			for (; loader != null; loader = loader.getParent())
			{
				if (loader instanceof URLClassLoader)
				{
					for (URL url : ((URLClassLoader) loader).getURLs())
					{
						addUrl(paths, url);
					}
				}
			}
		}
		for (String strPath : System.getProperty("java.class.path", "").split(File.pathSeparator))
		{
			if (strPath.length() > 0)
			{
				paths.add(new File(strPath).getAbsolutePath());
			}
		}
		StringBuilder sb = new StringBuilder();
		for (String strPath : paths)
		{
			sb.append(sb.length() > 0 ? File.pathSeparator : "").append(strPath);
		}
		return sb.toString();
	}

	private static void addSource(Set<String> paths, Class<?> c)
	{
		try
		{
			// Classes without a code source give null here; the resulting exception is swallowed.
			addUrl(paths, c.getProtectionDomain().getCodeSource().getLocation());
		}
		catch (Throwable t)
		{
			// no code source (boot class path)
		}
	}

	private static void addUrl(Set<String> paths, URL url)
	{
		try
		{
			if (url != null && "file".equals(url.getProtocol()))
			{
				// toURI decodes escapes, so file:/a%20b/x.jar becomes the path /a b/x.jar.
				paths.add(new File(url.toURI()).getAbsolutePath());
			}
		}
		catch (Exception e)
		{
			// not a local file
		}
	}

	/** One JspC run per JSP, since the class name JspC takes applies to a single file. */
	private static class JasperCompiler implements IJSPCompiler
	{
		private final Class<?> _jspc;
		private final File _fileRoot;
		private final File _fileOut;
		private final String _strPackage;
		private final String _strClassPath;

		JasperCompiler(Class<?> jspc, File root, File out, String basePackage, String classPath)
		{
			_jspc = jspc;
			_fileRoot = root;
			_fileOut = out;
			_strPackage = basePackage;
			_strClassPath = classPath;
		}

		public synchronized File comple(File jspFile, boolean force, boolean keepSource) throws Exception
		{
			// Canonical paths resolve links and .. so the below-root test compares real locations.
			String strRoot = _fileRoot.getCanonicalPath();
			String strJsp = jspFile.getCanonicalPath();
			// The added separator keeps root /web from accepting /webapp/x.jsp.
			if (!strJsp.startsWith(strRoot + File.separator))
			{
				throw new IOException(jspFile + " is not below " + strRoot);
			}
			String strRel = strJsp.substring(strRoot.length() + 1).replace(File.separatorChar, '/');
			String strName = jspFile.getName().endsWith(".jsp") ? jspFile.getName().substring(0, jspFile.getName().length() - 4)
					: jspFile.getName();
			// E.g. root /web and /web/a/b/page.jsp give strRel a/b/page.jsp, strName page and
			// strDir /a/b, so the class is expected at <out>/<package as folders>/a/b/page.class.
			String strDir = strRel.lastIndexOf('/') < 0 ? "" : "/" + strRel.substring(0, strRel.lastIndexOf('/'));
			File fileDir = new File(_fileOut, _strPackage.replace('.', '/') + strDir);
			File fileClass = new File(fileDir, strName + ".class");
			// Deleting the old class first lets the isFile check after execute prove that this run
			// wrote it.
			if (force && fileClass.exists() && !fileClass.delete())
			{
				throw new IOException("can't replace " + fileClass);
			}

			Object jspc = _jspc.getConstructor().newInstance();
			call(jspc, "setUriroot", String.class, strRoot);
			call(jspc, "setOutputDir", String.class, _fileOut.getAbsolutePath());
			call(jspc, "setPackage", String.class, _strPackage);
			call(jspc, "setClassName", String.class, strName);
			call(jspc, "setJspFiles", String.class, strJsp);
			call(jspc, "setClassPath", String.class, _strClassPath);
			// Boolean.TRUE is unboxed by reflection for the boolean parameter.
			call(jspc, "setCompile", boolean.class, Boolean.TRUE);
			call(jspc, "execute", null, null);

			if (!keepSource)
			{
				new File(fileDir, strName + ".java").delete();
			}
			if (!fileClass.isFile())
			{
				throw new IOException("JSP compile made no " + fileClass);
			}
			return fileClass;
		}

		private void call(Object target, String method, Class<?> type, Object arg) throws Exception
		{
			try
			{
				if (type == null)
				{
					_jspc.getMethod(method).invoke(target);
				}
				else
				{
					_jspc.getMethod(method, type).invoke(target, arg);
				}
			}
			catch (InvocationTargetException e)
			{
				// Unwrapping lets callers see JspC's own error or exception; any other cause
				// rethrows the wrapper itself.
				if (e.getCause() instanceof Error)
				{
					throw (Error) e.getCause();
				}
				throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
			}
		}
	}
}
