/*
 * Runs the example web app in embedded Jetty for HTTP-level tests. The constructor sets JEX_CONFIG
 * when it is given, installs JSP support and starts the server on a port the operating system
 * picks. send performs one HTTP exchange and packs status, headers and body into a Response, with
 * get and post as shortcuts. stop must be called once the tests are done, because the server keeps
 * running until then.
 */
package jex.test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test helper: starts the example web app (src/main/webapp, its real web.xml) in embedded Jetty on a
 * free port and sends HTTP requests to it.
 */
public class WebAppServer
{
	/**
	 * Port 0 makes the operating system pick a free port; getPort reads the real one after start.
	 */
	private final Server _server = new Server(0);

	/** starts the web app; jexConfig (e.g. "jex-system.xml") is set as system property JEX_CONFIG when not null */
	public WebAppServer(String jexConfig) throws Exception
	{
		if (jexConfig != null)
		{
			// The property is set before the app starts so its startup can read it, and it stays
			// set for later servers in the same JVM.
			System.setProperty("JEX_CONFIG", jexConfig);
		}
		WebAppContext context = new WebAppContext("src/main/webapp", "/");
		// This initializer lets the app compile and serve its JSP views.
		context.addServletContainerInitializer(new JettyJasperInitializer());
		// A failure while the app starts is thrown out of start, so a broken app stops the test at
		// once.
		context.setThrowUnavailableOnStartupException(true);
		_server.setHandler(context);
		_server.start();
	}

	public int getPort()
	{
		return ((ServerConnector) _server.getConnectors()[0]).getLocalPort();
	}

	public void stop() throws Exception
	{
		_server.stop();
	}

	/** one HTTP exchange; body may be null */
	public Response send(String method, String path, String contentType, byte[] body, String... headers) throws Exception
	{
		HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + getPort() + path).openConnection();
		con.setRequestMethod(method);
		// Redirects are not followed, so a test sees the 3xx status and its Location header
		// itself.
		con.setInstanceFollowRedirects(false);
		// Headers come as name/value pairs, so ("JEX_AJAX", "FILE") sets one header; a trailing
		// name with no value is ignored.
		for (int i = 0; i + 1 < headers.length; i += 2)
		{
			con.setRequestProperty(headers[i], headers[i + 1]);
		}
		if (body != null)
		{
			con.setDoOutput(true);
			// Content-Type is set only when there is a body, so get never sends one.
			con.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = con.getOutputStream())
			{
				out.write(body);
			}
		}
		int status = con.getResponseCode();
		// For status 400 or above the body comes from the error stream, because getInputStream
		// throws for such answers; the error stream can be null, which gives an empty body.
		InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		if (in != null)
		{
			byte[] b = new byte[4096];
			// Reads 4096 bytes at a time until read answers -1.
			for (int n; (n = in.read(b)) != -1;)
			{
				buf.write(b, 0, n);
			}
			in.close();
		}
		return new Response(status, con.getHeaderFields(), buf.toByteArray());
	}

	public Response get(String path, String... headers) throws Exception
	{
		return send("GET", path, null, null, headers);
	}

	public Response post(String path, String contentType, String body, String... headers) throws Exception
	{
		// The body text is encoded as UTF-8 and must not be null.
		return send("POST", path, contentType, body.getBytes(StandardCharsets.UTF_8), headers);
	}

	/** status, headers and body of one answer */
	public static class Response
	{
		public final int status;
		public final Map<String, List<String>> headers;
		public final byte[] bytes;
		public final String body;

		Response(int status, Map<String, List<String>> headers, byte[] bytes)
		{
			this.status = status;
			this.headers = headers;
			this.bytes = bytes;
			// The body is always decoded as UTF-8, whatever charset the answer declares.
			this.body = new String(bytes, StandardCharsets.UTF_8);
		}

		public String header(String name)
		{
			// Header names match without regard to case, and several values of one header are
			// joined with commas.
			for (Map.Entry<String, List<String>> e : headers.entrySet())
			{
				if (name.equalsIgnoreCase(e.getKey()))
				{
					return String.join(",", e.getValue());
				}
			}
			return null;
		}
	}
}
