/*
 * Builds a store/box plugin whose META-INF/storage.xml declares the group box_menu, then runs an
 * action that reads, writes and describes that group. The action puts everything it sees into one
 * GREETING string. The test then checks that string and the .prop file written below .storage.
 */
package jex.web.plugin;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import jex.test.WebAppServer;

/** StorageManager: the fields a plugin's META-INF/storage.xml declares, stored under .storage and described for a UI. */
public class StorageTest
{
	@Test
	public void storageReadsDeclaredFieldsPersistsThemAndDescribesThem() throws Exception
	{
		Path home = PluginFiles.home(false), root = home.resolve("store/box");
		PluginFiles.descriptor(root, "store", "box", "1.0.0", "");
		// COLOR has default "blue" and is required; SIZE has default "M".
		PluginFiles.file(root, "META-INF/storage.xml", "<jex><storage><box_menu>"
				+ "<COLOR defaultValue=\"blue\" name=\"Color\" type=\"text\" required=\"Y\"/><SIZE defaultValue=\"M\" name=\"Size\"/>"
				+ "</box_menu></storage></jex>");
		// The action reads COLOR before writing NAME into it, then reads COLOR and SIZE back and
		// fetches the KO description list.
		PluginFiles.action(root, "store_0001", "", "new Object() { String run() throws Exception {\n"
				+ "jex.web.sys.plugin.storage.Storage s = jex.web.sys.plugin.storage.StorageManager.getStorage(\"prj\", \"box_menu\");\n"
				+ "String before = s.get(\"COLOR\"); s.put(\"COLOR\", (String) in.get(\"NAME\"));\n"
				+ "java.util.List<?> ui = jex.web.sys.plugin.storage.StorageManager.getStorageUI(\"prj\", \"box_menu\", \"KO\");\n"
				+ "return before + \",\" + s.get(\"COLOR\") + \",\" + s.get(\"SIZE\") + \",\" + ui; } }.run()");

		WebAppServer server = new WebAppServer(null);
		try
		{
			// GREETING holds the list as escaped text; removing the backslashes lets the JSON
			// fragments be matched as plain text.
			String body = server.get("/plugins/store/box/store_0001.jct?NAME=red").body.replace("\\", "");
			// Worked order: before is "blue", then "red" after the put, and SIZE keeps its default
			// "M".
			assertTrue(body, body.contains("\"GREETING\":\"blue,red,M,[{\"FLD_ID\":\"COLOR\",\"FLD_NM\":\"Color\""));
			assertTrue(body, body.contains("\"REQD_YN\":\"Y\",\"VALUE\":\"red\"},{\"FLD_ID\":\"SIZE\""));
			// The value written by put persists in .storage/prj/box_menu.prop below the plugin
			// home.
			String prop = new String(Files.readAllBytes(home.resolve(".storage/prj/box_menu.prop")), "UTF-8");
			assertTrue(prop, prop.contains("red"));
		}
		finally
		{
			server.stop();
		}
	}
}
