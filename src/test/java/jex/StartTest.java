package jex;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import jex.sys.JexSystemConfig;
import jex.test.WebAppServer;

/** The example web app boots through its real web.xml and its listener loads jex.xml. */
public class StartTest
{
	private static WebAppServer server;

	@BeforeClass
	public static void start() throws Exception
	{
		// null sets no JEX_CONFIG; a value left in the JVM by an earlier server would still apply.
		server = new WebAppServer(null);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		server.stop();
	}

	@Test
	public void loadsTheSystemConfig()
	{
		// Both values are read through JexSystemConfig's static state, which the web app's
		// listener filled during start.
		assertEquals("/WEB-INF/view/", JexSystemConfig.get("web", "view_prefix"));
		assertEquals("jex.web.WebClassManager", JexSystemConfig.get("jex/classManager", "class"));
	}
}
