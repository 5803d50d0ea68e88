/*
 * Runs a JSP page for a request. include records the target path in the request's include
 * servlet_path attribute and, where the newer API exists, wraps the request so it reports an
 * INCLUDE dispatch. It then passes the request and response to one JspServlet per ServletContext,
 * created on first use. forward behaves exactly as include, and the earlier attribute value is put
 * back even when the page throws.
 */
package jex.sys.perform.impl.v25;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Dispatcher of the Dummy request. The container's dispatcher takes only the requests it made itself, so
 * the page (a JSP) runs through a JSP servlet of its own, Jasper's JspServlet, over the web app's
 * ServletContext; the one servlet is kept as an attribute of that context.
 */
public class DummyRequestDispatcher implements RequestDispatcher
{
	/**
	 * Serves both as the context attribute name for the shared servlet and as that servlet's name.
	 */
	private static final String KEY_SERVLET = DummyRequestDispatcher.class.getName();

	/**
	 * JspServlet takes the JSP to run from this attribute when it is set, so setting it selects
	 * the page.
	 */
	private static final String KEY_INCLUDE_PATH = "javax.servlet.include.servlet_path";

	private final ServletContext _context;

	private final String _strPath;

	public DummyRequestDispatcher(ServletContext context, String path)
	{
		_context = context;
		_strPath = path;
	}

	public void forward(ServletRequest request, ServletResponse response) throws ServletException, IOException
	{
		// Runs exactly as include: the response is not reset before the page runs and is not
		// closed after it.
		include(request, response);
	}

	public void include(ServletRequest request, ServletResponse response) throws ServletException, IOException
	{
		// Saved so that a nested include can put the outer page's path back.
		Object old = request.getAttribute(KEY_INCLUDE_PATH);
		request.setAttribute(KEY_INCLUDE_PATH, _strPath);
		try
		{
			getJspServlet().service(asInclude(request), response);
		}
		finally
		{
			// If old is null, setting null removes the attribute, so a request that started
			// without it ends without it.
			request.setAttribute(KEY_INCLUDE_PATH, old);
		}
	}

	/** The request as the container's API sees it: a servlet 2.5 request lacks getDispatcherType, which JSPs ask. */
	private static ServletRequest asInclude(final ServletRequest request) throws ServletException
	{
		final Object include;
		try
		{
			// The type is looked up by name because the servlet 2.5 API lacks DispatcherType; with
			// a newer API on the class path this yields DispatcherType.INCLUDE.
			include = Enum.valueOf(Class.forName("javax.servlet.DispatcherType").asSubclass(Enum.class), "INCLUDE");
		}
		catch (ClassNotFoundException e)
		{
			// With the 2.5 API there is no getDispatcherType to answer, so the request passes
			// through unchanged.
			return request;
		}
		// The proxy implements only HttpServletRequest, so code that casts it to the concrete
		// request class fails.
		return (ServletRequest) Proxy.newProxyInstance(DummyRequestDispatcher.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				new InvocationHandler()
				{
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
					{
						if ("getDispatcherType".equals(method.getName()))
						{
							return include;
						}
						try
						{
							return method.invoke(request, args);
						}
						catch (InvocationTargetException e)
						{
							// Unwraps the delegate's own exception, so callers see it rather than
							// a reflection wrapper.
							throw e.getCause();
						}
					}
				});
	}

	private Servlet getJspServlet() throws ServletException
	{
		// Locking on the context makes the check, creation, init and store a single step, so
		// concurrent first calls create and init only one JspServlet per context.
		synchronized (_context)
		{
			Servlet result = (Servlet) _context.getAttribute(KEY_SERVLET);
			if (result == null)
			{
				try
				{
					// Loaded through the thread's context class loader, so Jasper must be visible
					// to that loader; any failure, a missing class included, becomes a
					// ServletException.
					result = (Servlet) Class.forName("org.apache.jasper.servlet.JspServlet", true,
							Thread.currentThread().getContextClassLoader()).newInstance();
				}
				catch (Exception e)
				{
					throw new ServletException(e);
				}
				// If init throws, nothing is stored and the next call tries again. The config
				// offers no init parameters, so Jasper runs on its defaults.
				result.init(new ServletConfig()
				{
					public String getServletName()
					{
						return KEY_SERVLET;
					}

					public ServletContext getServletContext()
					{
						return _context;
					}

					public String getInitParameter(String name)
					{
						return null;
					}

					public Enumeration<String> getInitParameterNames()
					{
						return Collections.enumeration(Collections.<String>emptyList());
					}
				});
				_context.setAttribute(KEY_SERVLET, result);
			}
			return result;
		}
	}
}
