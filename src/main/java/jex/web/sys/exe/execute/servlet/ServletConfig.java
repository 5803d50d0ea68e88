/*
 * Serves as the javax.servlet.ServletConfig for one servlet, returning values fixed when it is
 * constructed. The init-parameter table is kept as the caller's own Hashtable, so later changes to
 * that table show through both parameter methods.
 */
package jex.web.sys.exe.execute.servlet;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletContext;

public class ServletConfig implements javax.servlet.ServletConfig
{
	private int _nLoadOnStep;
	private String _strName;
	private String _strClassName;
	private Hashtable<String, String> _mapInitparam;
	private ServletContext _context;
	public ServletConfig(int loadOnStep, String name, String className, Hashtable<String, String> initparam, ServletContext context)
	{
		super();
		_nLoadOnStep = loadOnStep;
		_strName = name;
		_strClassName = className;
		_mapInitparam = initparam;
		_context = context;
	}
	public String getServletName()
	{
		return _strName;
	}
	public String getServletClass()
	{
		return _strClassName;
	}
	/**
	 * Returns the load-on-startup value exactly as it was passed to the constructor.
	 */
	public int getLoadOnStartup()
	{
		return _nLoadOnStep;
	}
	public String getInitParameter(String key)
	{
		// Returns null when the key has no entry; a null key makes Hashtable throw
		// NullPointerException.
		return _mapInitparam.get(key);
	}
	public Enumeration<String> getInitParameterNames()
	{
		return _mapInitparam.keys();
	}
	public ServletContext getServletContext()
	{
		return _context;
	}
}
