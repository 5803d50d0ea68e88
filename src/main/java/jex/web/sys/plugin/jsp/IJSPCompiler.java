package jex.web.sys.plugin.jsp;

import java.io.File;

/**
 * Compiles a plugin JSP into its view servlet class (made by JSPCompilerCreator).
 */
public interface IJSPCompiler
{
	/**
	 * Compiles &lt;web root&gt;/&lt;dir&gt;/&lt;name&gt;.jsp into class &lt;base package&gt;.&lt;dir&gt;.&lt;name&gt; below the classes folder.
	 * @param jspFile the JSP, inside the web root
	 * @param force compile even if the class is newer than the JSP
	 * @param keepSource keep the generated .java beside the class
	 * @return the class file
	 */
	File comple(File jspFile, boolean force, boolean keepSource) throws Exception;
}
