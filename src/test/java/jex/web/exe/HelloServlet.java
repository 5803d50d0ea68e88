package jex.web.exe;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Test servlet embedded through web/execute/servlets: answers its init-param greeting and how often it was inited. */
public class HelloServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	/**
	 * Static, so the count covers every instance and shows one init shared by both mappings.
	 */
	private static final AtomicInteger INITS = new AtomicInteger();

	@Override
	public void init()
	{
		INITS.incrementAndGet();
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		// Reads NAME through getParameterValues, the only method the validator's wrapper prefixes.
		// A request without NAME throws NullPointerException here.
		res.getWriter().print(getInitParameter("greeting") + " " + req.getParameterValues("NAME")[0] + " (inits: " + INITS + ")");
	}
}
