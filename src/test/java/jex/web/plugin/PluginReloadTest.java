/*
 * Installs a zip plugin, shop/cart, in a temp home and starts the server with a copy of jex.xml
 * that turns reload on and unzip off. The test first reads a price from an extension point and a
 * size code, then swaps in a new zip while the server runs. After the swap, the same requests must
 * answer from the new zip. zip() builds each version, and the price and size strings mark which
 * zip is being served.
 */
package jex.web.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;

import org.junit.Test;

import jex.test.WebAppServer;

/** A zip plugin replaced while the app runs (reload="true"): its extension points and codes come from the new zip. */
public class PluginReloadTest
{
	/**
	 * The zip is named after size, so "Small" and "Tiny" give two files in work.
	 */
	private static Path zip(Path work, String price, String size) throws Exception
	{
		Path root = PluginFiles.temp("reload");
		PluginFiles.descriptor(root, "shop", "cart", "1.0.0", "<extension-point id=\"shop.price\" class=\"demo.Pricer\""
				+ " method=\"price\"><in>ITEM</in><out>PRICE</out></extension-point>");
		PluginFiles.java(root, "Pricer", "public class Pricer { public java.util.Map<String, Object> price(java.util.Map<String, Object> in) {\n"
				+ "return java.util.Collections.singletonMap(\"PRICE\", \"" + price + "\"); } }");
		// GREETING holds the outbound map itself, so the answer shows {"PRICE":"1500"}.
		PluginFiles.action(root, "total_0001", null, "util.performOutboundExtendsion(\"shop.price\", new java.util.HashMap<String, Object>())");
		PluginFiles.file(root, "WEB-INF/jex/xml/code/SIZE/KO.xml", "<codes><code key=\"S\" code=\"" + size + "\"/></codes>");
		// note.txt holds the size text, so the static file shows which zip is being served.
		PluginFiles.file(root, "note.txt", size);
		Path zip = work.resolve(size + ".zip");
		PluginFiles.zip(root, zip);
		return zip;
	}

	@Test
	public void aReplacedZipBringsItsNewExtensionPointsAndCodes() throws Exception
	{
		// The plugin is installed as .install/cart.zip below the plugin home.
		Path home = PluginFiles.home(false), work = PluginFiles.temp("zips"), installed = home.resolve(".install/cart.zip");
		Files.createDirectories(installed.getParent());
		Files.copy(zip(work, "1500", "Small"), installed);
		String config = new String(Files.readAllBytes(Paths.get("src/main/webapp/WEB-INF/jex/config/jex.xml")), StandardCharsets.UTF_8);
		Path configFile = work.resolve("jex-reload.xml");
		// Inserts a plugin element with unzip OFF and reload true right after the web opening tag;
		// replace needs that exact tag text.
		Files.write(configFile, config.replace("<web view_prefix=\"/WEB-INF/view/\">",
				"<web view_prefix=\"/WEB-INF/view/\"><plugin unzip=\"OFF\" reload=\"true\"/>").getBytes(StandardCharsets.UTF_8));

		WebAppServer server = new WebAppServer(configFile.toString());
		try
		{
			assertTrue(server.get("/plugins/shop/cart/total_0001.jct").body.contains("\"GREETING\":{\"PRICE\":\"1500\"}"));
			assertTrue(server.get("/plugins/shop/cart/_code.jct?DV_CD=1&GROUP=SIZE&KEY=S").body.contains("\"RESULT\":\"Small\""));

			Files.move(zip(work, "2500", "Tiny"), installed, StandardCopyOption.REPLACE_EXISTING);
			// Sets the time 5 seconds ahead so the new zip's modification time differs from the
			// old one even where the file-time step is coarse.
			Files.setLastModifiedTime(installed, FileTime.fromMillis(System.currentTimeMillis() + 5000));
			// Checked first, after the swap, against the replaced zip.
			assertEquals("Tiny", server.get("/plugins/shop/cart/note.txt").body);
			assertTrue(server.get("/plugins/shop/cart/total_0001.jct").body.contains("\"GREETING\":{\"PRICE\":\"2500\"}"));
			assertTrue(server.get("/plugins/shop/cart/_code.jct?DV_CD=1&GROUP=SIZE&KEY=S").body.contains("\"RESULT\":\"Tiny\""));
		}
		finally
		{
			server.stop();
			// Clears JEX_CONFIG so that no value left in it reaches later tests in the same JVM.
			System.clearProperty("JEX_CONFIG");
		}
	}
}
