/*
 * Writes a test config and a servlet descriptor into a temp folder, then starts the execute path
 * from them. Every request passes through PrefixValidator, and paths under /svc/ go to the
 * servlets listed in servlets.xml. One shared server serves the validator and servlet tests, while
 * a separate start with a validator class that cannot be loaded must fail. StartupServlet records
 * init order in a static list, which the startup test reads back over HTTP.
 */
package jex.web.exe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import jex.test.WebAppServer;

/** Request validators and embedded servlets of the execute path, named by a test-only system config. */
public class ValidatorServletTest
{
	/**
	 * Config head shared by the good and the bad config; each appends its own requestValidator and
	 * closes the web and jex tags.
	 */
	private static final String WEB = "<jex checkRequired=\"true\"><classManager class=\"jex.web.WebClassManager\"/>"
			+ "<web view_prefix=\"/WEB-INF/view/\"><error-page><default>/WEB-INF/view/error.jsp</default></error-page>";

	private static WebAppServer server;

	private static File dir;

	@BeforeClass
	public static void start() throws Exception
	{
		dir = Files.createTempDirectory("jex-exe").toFile();
		// The two StartupServlet entries are listed "two" before "one", with load-on-startup 2 and
		// 1, so the recorded order shows whether start order follows the number or the listing.
		File servlets = write(new File(dir, "servlets.xml"), "<jex><web-app>"
				+ "<servlet><servlet-name>hello</servlet-name><servlet-class>jex.web.exe.HelloServlet</servlet-class>"
				+ "<init-param><param-name>greeting</param-name><param-value>Hi</param-value></init-param></servlet>"
				+ "<servlet><servlet-name>two</servlet-name><servlet-class>" + StartupServlet.class.getName() + "</servlet-class><load-on-startup>2</load-on-startup></servlet>"
				+ "<servlet><servlet-name>one</servlet-name><servlet-class>" + StartupServlet.class.getName() + "</servlet-class><load-on-startup>1</load-on-startup></servlet>"
				+ "<servlet-mapping><servlet-name>hello</servlet-name><url-pattern>/svc/hello.act</url-pattern></servlet-mapping>"
				+ "<servlet-mapping><servlet-name>hello</servlet-name><url-pattern>/svc/hi/*</url-pattern></servlet-mapping>"
				+ "<servlet-mapping><servlet-name>two</servlet-name><url-pattern>/svc/started.act</url-pattern></servlet-mapping>"
				+ "</web-app></jex>");
		// The prefix attribute reaches PrefixValidator.init as params "prefix"; the servlets file
		// is given by absolute path, and /svc/ is the path prefix handed to those servlets.
		File config = write(new File(dir, "jex-test.xml"), WEB
				+ "<requestValidator prefix=\"Mr. \">jex.web.exe.PrefixValidator</requestValidator>"
				+ "<execute><servlets file=\"" + servlets.getAbsolutePath() + "\">/svc/</servlets></execute></web></jex>");
		server = new WebAppServer(config.getAbsolutePath());
	}

	private static File write(File file, String text) throws Exception
	{
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@AfterClass
	public static void stop() throws Exception
	{
		server.stop();
	}

	@Test
	public void validatorsServeTheRequestTheyReturnAndSendWhatTheyRefuseToTheErrorPage() throws Exception
	{
		// The action sees the wrapped request, so NAME=kim arrives as "Mr. kim"; NAME=nobody is
		// refused and lands on the error page.
		assertTrue(server.get("/hello_0001.act?NAME=kim").body.contains("<h1>Hello Mr. kim</h1>"));
		assertTrue(server.get("/hello_0001.act?NAME=nobody").body.contains("CODE=SAMPLE0003"));
	}

	@Test
	public void servletsUnderThePrefixAnswerTheirPatternAndOthersGet404() throws Exception
	{
		// inits stays 1 across requests, so the hello servlet is inited once and reused; servlet
		// requests also get the validator's prefix.
		assertEquals("Hi Mr. kim (inits: 1)", server.get("/svc/hello.act?NAME=kim").body);
		assertEquals("Hi Mr. lee (inits: 1)", server.get("/svc/hello.act?NAME=lee").body);
		assertEquals("Hi Mr. kim (inits: 1)", server.get("/svc/hi/there.act?NAME=kim").body);
		assertEquals(404, server.get("/svc/other.act").status);
		// The exact pattern /svc/hello.act does not match a longer path that starts with it.
		assertEquals(404, server.get("/svc/hello.act/more.act?NAME=kim").status);
	}

	@Test
	public void aValidatorThatCannotBeCreatedFailsTheStart() throws Exception
	{
		File bad = write(new File(dir, "jex-bad.xml"), WEB + "<requestValidator>jex.web.exe.NoSuchValidator</requestValidator></web></jex>");
		try
		{
			// If start succeeds the server is stopped and the test reaches fail; any exception
			// from the constructor counts as the expected failure.
			new WebAppServer(bad.getAbsolutePath()).stop();
		}
		catch (Exception expected)
		{
			return;
		}
		fail("started without its request validator");
	}

	@Test
	public void startupServletsStartLowestLoadOnStartupFirst() throws Exception
	{
		// Vector.toString prints the recorded names as "[one, two]", so "one" (load-on-startup 1)
		// was inited first.
		assertEquals("[one, two]", server.get("/svc/started.act").body);
	}

	/** Test servlet with load-on-startup: answers the names of the servlets of its class in the order they were inited. */
	public static class StartupServlet extends HttpServlet
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Static and synchronized, shared by both instances, "one" and "two"; each init appends
		 * its servlet name.
		 */
		private static final List<String> STARTED = new Vector<String>();

		@Override
		public void init()
		{
			STARTED.add(getServletName());
		}

		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException
		{
			res.getWriter().print(STARTED);
		}
	}
}
