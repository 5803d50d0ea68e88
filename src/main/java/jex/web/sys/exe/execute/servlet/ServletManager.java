/*
 * Combines the servlet mappings of any number of web.xml sources and routes requests to them. Each
 * addWebXML call builds a ServletLoader and appends its mappings, so earlier sources win when
 * patterns overlap. getWebExecute takes a request under the mapping URL prefix and returns the
 * first matching mapping's executor, or a shared 404 handler when none matches.
 */
package jex.web.sys.exe.execute.servlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jex.util.JexUtil;
import jex.util.StringUtil;
import jex.web.sys.exe.IWebExecute;

public class ServletManager
{
	private List<ServletLoader> _listServletLoader = new Vector<ServletLoader>();
	private List<ServletInfo> _listMapping = new Vector<ServletInfo>();

	private WebExecuteForServletStatic _state404 = new WebExecuteForServletStatic(HttpServletResponse.SC_NOT_FOUND);
	private ServletContext _context = null;
	private String _strMappingURL = null;
	/**
	 * -1 when no mapping URL is set, otherwise its length.
	 */
	private int _nMappingSize = -1;

	public ServletManager(ServletContext context, String mappingURL)
	{
		super();
		_context = context;
		_strMappingURL = mappingURL;
		// A blank prefix is normalized to null, which makes isServletService answer false for
		// every request.
		if(StringUtil.isBlank(_strMappingURL))
		{
			_strMappingURL = null;
		}
		else
		{
			_nMappingSize = _strMappingURL.length();
		}
	}
	protected List<ServletInfo> getMappingInfos()
	{
		return _listMapping;
	}
	public String getMappingURL()
	{
		return _strMappingURL;
	}
	public boolean isServletService(HttpServletRequest request)
	{
		if(getMappingURL()==null)
		{
			return false;
		}
		String strURL = request.getRequestURI();
		return strURL.startsWith(getMappingURL());
	}
	public IWebExecute getWebExecute(HttpServletRequest request)
	{
		if (getMappingInfos().size() < 1)
		{
			return null;
		}
		String strURL = request.getRequestURI();
		// Patterns are matched against the full request URI, prefix included: with prefix "/svc",
		// "/svc/a.do" hits a "*.do" mapping, "/svc/x" gets the 404 handler, and "/other" gets
		// null.
		if (_nMappingSize == 0 || strURL.startsWith(getMappingURL()))
		{
			for (ServletInfo info : getMappingInfos())
			{
				if (info.isMatch(strURL))
				{
					return info.getExecute();
				}
			}
			return _state404;
		}
		return null;
	}
	private ServletContext getContext()
	{
		return _context;
	}
	public void addWebXML(File file) throws ServletException
	{
		addWebXML(file, null);
	}
	/**
	 * ServletExceptions pass through unchanged, other failures are wrapped, and close is called on
	 * the stream in every case.
	 */
	public void addWebXML(File file, ClassLoader claaLoader) throws ServletException
	{
		InputStream in = null;
		try
		{
			in = new FileInputStream(file);
			addWebXML(in, claaLoader);
		}
		catch (ServletException se)
		{
			throw se;
		}
		catch (Throwable t)
		{
			throw new ServletException(t);
		}
		finally
		{
			JexUtil.close(in);
		}
	}
	public void addWebXML(InputStream in) throws ServletException
	{
		addWebXML(in, null);
	}
	public void addWebXML(InputStream in, ClassLoader claaLoader) throws ServletException
	{
		ServletLoader loader = new ServletLoader(in, claaLoader, getContext());
		_listServletLoader.add(loader);
		if (loader.getMappingInfos() != null && loader.getMappingInfos().size() > 0)
		{
			_listMapping.addAll(loader.getMappingInfos());
		}
	}

}
