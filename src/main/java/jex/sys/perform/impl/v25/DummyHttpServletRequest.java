/*
 * Implements HttpServletRequest for code that needs a request object while no client request
 * exists. The constructor fixes the servlet path from the JexData id and keeps the ServletContext.
 * That context later backs getContextPath, getRealPath and getRequestDispatcher, and getRequestURI
 * and getRequestURL are built from the context path and the servlet path. Attributes are the only
 * state that changes, held in a HashMap with no synchronisation. Every other method returns a
 * constant or an empty result.
 */
package jex.sys.perform.impl.v25;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.security.Principal;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import jex.data.JexData;
import jex.sys.JexSystem;

/**
 * Stand-in request (servlet 2.5) for in-VM service calls without a live request: attributes in a map,
 * no parameters, headers or session; pages run through DummyRequestDispatcher.
 */
public class DummyHttpServletRequest implements HttpServletRequest
{
	/**
	 * May be null; then getRequestDispatcher and getRealPath return null and the context path is
	 * empty.
	 */
	private final ServletContext _context;

	/**
	 * Always starts with '/'; null data or a null id give just "/".
	 */
	private final String _strServletPath;

	private final Map<String, Object> _attributes = new HashMap<String, Object>();

	/**
	 * Null until setCharacterEncoding is called; getCharacterEncoding then falls back to the
	 * system charset.
	 */
	private String _strEncoding = null;

	public DummyHttpServletRequest(JexData data, ServletContext context)
	{
		_context = context;
		// Example: id "order" gives "/order"; an empty id gives "/", as a missing one does.
		_strServletPath = "/" + (data != null && data._getId() != null ? data._getId() : "");
	}

	public Object getAttribute(String name)
	{
		return _attributes.get(name);
	}

	public Enumeration<String> getAttributeNames()
	{
		// The enumeration walks the live key set, so adding or removing attributes while it is
		// being read can throw ConcurrentModificationException.
		return Collections.enumeration(_attributes.keySet());
	}

	public String getCharacterEncoding()
	{
		return _strEncoding != null ? _strEncoding : JexSystem.getCharSet();
	}

	public void setCharacterEncoding(String env)
	{
		_strEncoding = env;
	}

	public int getContentLength()
	{
		return -1;
	}

	public String getContentType()
	{
		return null;
	}

	/**
	 * Each call returns a new stream that reports end of input at once, in line with
	 * getContentLength of -1 and the empty reader.
	 */
	public ServletInputStream getInputStream() throws IOException
	{
		return new ServletInputStream()
		{
			@Override
			public int read() throws IOException
			{
				return -1;
			}
		};
	}

	public String getParameter(String name)
	{
		return null;
	}

	public Enumeration<String> getParameterNames()
	{
		return Collections.enumeration(Collections.<String> emptyList());
	}

	public String[] getParameterValues(String name)
	{
		return null;
	}

	public Map<String, String[]> getParameterMap()
	{
		return Collections.emptyMap();
	}

	public String getProtocol()
	{
		return "HTTP/1.1";
	}

	public String getScheme()
	{
		return "http";
	}

	public String getServerName()
	{
		return "localhost";
	}

	public int getServerPort()
	{
		return 80;
	}

	public BufferedReader getReader() throws IOException
	{
		return new BufferedReader(new StringReader(""));
	}

	public String getRemoteAddr()
	{
		return "127.0.0.1";
	}

	public String getRemoteHost()
	{
		return "localhost";
	}

	public void setAttribute(String name, Object o)
	{
		// A null value removes the name, so restoring a saved null (as the dispatcher's include
		// does) clears the attribute instead of storing null.
		if (o == null)
		{
			_attributes.remove(name);
		}
		else
		{
			_attributes.put(name, o);
		}
	}

	public void removeAttribute(String name)
	{
		_attributes.remove(name);
	}

	public Locale getLocale()
	{
		return Locale.getDefault();
	}

	public Enumeration<Locale> getLocales()
	{
		return Collections.enumeration(Collections.singletonList(getLocale()));
	}

	public boolean isSecure()
	{
		return false;
	}

	public RequestDispatcher getRequestDispatcher(String path)
	{
		// The dispatcher runs path through its own JSP servlet over this context; with no context
		// there is nothing to run it on, so null.
		return _context != null ? new DummyRequestDispatcher(_context, path) : null;
	}

	public String getRealPath(String path)
	{
		return _context != null ? _context.getRealPath(path) : null;
	}

	public int getRemotePort()
	{
		return 0;
	}

	public String getLocalName()
	{
		return "localhost";
	}

	public String getLocalAddr()
	{
		return "127.0.0.1";
	}

	public int getLocalPort()
	{
		return 80;
	}

	public String getAuthType()
	{
		return null;
	}

	public Cookie[] getCookies()
	{
		return null;
	}

	public long getDateHeader(String name)
	{
		return -1;
	}

	public String getHeader(String name)
	{
		return null;
	}

	public Enumeration<String> getHeaders(String name)
	{
		return Collections.enumeration(Collections.<String> emptyList());
	}

	public Enumeration<String> getHeaderNames()
	{
		return Collections.enumeration(Collections.<String> emptyList());
	}

	public int getIntHeader(String name)
	{
		return -1;
	}

	public String getMethod()
	{
		return "POST";
	}

	public String getPathInfo()
	{
		return null;
	}

	public String getPathTranslated()
	{
		return null;
	}

	public String getContextPath()
	{
		return _context != null ? _context.getContextPath() : "";
	}

	public String getQueryString()
	{
		return null;
	}

	public String getRemoteUser()
	{
		return null;
	}

	public boolean isUserInRole(String role)
	{
		return false;
	}

	public Principal getUserPrincipal()
	{
		return null;
	}

	public String getRequestedSessionId()
	{
		return null;
	}

	public String getRequestURI()
	{
		// Example: context path "/app" and id "order" give "/app/order"; without a context the
		// result is "/order".
		return getContextPath() + getServletPath();
	}

	public StringBuffer getRequestURL()
	{
		return new StringBuffer("http://localhost").append(getRequestURI());
	}

	public String getServletPath()
	{
		return _strServletPath;
	}

	/**
	 * No session exists and none is created, even when create is true; callers get null either
	 * way.
	 */
	public HttpSession getSession(boolean create)
	{
		return null;
	}

	public HttpSession getSession()
	{
		return null;
	}

	public boolean isRequestedSessionIdValid()
	{
		return false;
	}

	public boolean isRequestedSessionIdFromCookie()
	{
		return false;
	}

	public boolean isRequestedSessionIdFromURL()
	{
		return false;
	}

	public boolean isRequestedSessionIdFromUrl()
	{
		return false;
	}
}
