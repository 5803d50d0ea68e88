/*
 * Builds plugin trees in a temp folder and zips each into the home's .install folder before the
 * server starts. It then checks the running server through plugin URLs and the .unzip folder.
 * After stop, it checks the process's open file descriptors. The same flow covers two versions of
 * one plugin and a separate plugin that holds a JSP.
 */
package jex.web.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import jex.test.WebAppServer;

/**
 * Zip plugins dropped in .install: read in place, or unzipped when they hold JSPs (unzip AUTO); the higher version stays;
 * no zip stays open once the app stops.
 */
public class ZipPluginTest
{
	@Test
	public void zipsAreServedInPlaceOrUnzippedAndTheHigherVersionStays() throws Exception
	{
		Path home = PluginFiles.home(false), work = PluginFiles.temp("zips");
		// As plain strings, 1.9.0 sorts after 1.10.0, so the 1.10.0 result below holds only if
		// versions are compared part by part as numbers: 9 against 10.
		for (String version : new String[] { "1.9.0", "1.10.0" })
		{
			Path root = work.resolve(version);
			PluginFiles.descriptor(root, "zip", "ver", version, "");
			PluginFiles.file(root, "ver.txt", version);
			PluginFiles.action(root, "greet_0001", null, "\"Hello \" + in.get(\"NAME\") + \" from " + version + "\"");
			PluginFiles.zip(root, home.resolve(".install/ver-" + version + ".zip"));
		}
		Path page = work.resolve("page");
		PluginFiles.descriptor(page, "zip", "page", "1.0.0", "");
		PluginFiles.service(page, "page_0001");
		PluginFiles.file(page, "demo/page_0001_view.jsp", "<h1>Zipped page</h1>");
		PluginFiles.zip(page, home.resolve(".install/page.zip"));

		WebAppServer server = new WebAppServer(null);
		try
		{
			assertEquals("1.10.0", server.get("/plugins/zip/ver/ver.txt").body);
			assertTrue(server.get("/plugins/zip/ver/greet_0001.jct?NAME=kim").body.contains("\"GREETING\":\"Hello kim from 1.10.0\""));
			// The version plugin holds no JSP, so no .unzip copy of it should appear even though
			// it is served.
			assertFalse(Files.exists(home.resolve(".install/.unzip/ver-1.10.0")));
			assertEquals("<h1>Zipped page</h1>", server.get("/plugins/zip/page/page_0001.act").body.trim());
			assertTrue(Files.isRegularFile(home.resolve(".install/.unzip/page/WEB-INF/classes/_jsp/demo/page_0001_view.class")));
		}
		finally
		{
			server.stop();
		}
		// On Linux, each entry under /proc/self/fd is a link to a file the process holds open, so
		// a canonical path ending in .zip means an archive is still open after stop.
		for (File fd : new File("/proc/self/fd").listFiles())
		{
			assertFalse(fd.getCanonicalPath(), fd.getCanonicalPath().endsWith(".zip"));
		}
	}
}
