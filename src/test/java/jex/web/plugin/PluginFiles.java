package jex.web.plugin;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

/**
 * Test helper: writes a plugin into a folder (text files, and Java classes compiled at run time into
 * WEB-INF/classes) and packs folders as zips. The plugin home is a temp folder, set as JEX.plugin.home.
 */
class PluginFiles
{
	/** a new temp plugin home, set as system property JEX.plugin.home; with a copy of the example plugins if asked */
	static Path home(boolean withExample) throws IOException
	{
		// A new folder on every call, so tests share no plugins. The system property is
		// process-wide, and the last call wins.
		Path home = temp("plugins");
		System.setProperty("JEX.plugin.home", home.toString());
		if (withExample)
		{
			// A path relative to the working directory, so tests must run from the project root.
			copy(Paths.get("src/main/webapp/WEB-INF/jex/plugins/web"), home);
		}
		return home;
	}

	/** a new folder below target/plugin-tests */
	static Path temp(String prefix) throws IOException
	{
		return Files.createTempDirectory(Files.createDirectories(Paths.get("target/plugin-tests")).toAbsolutePath(), prefix);
	}

	static void copy(Path from, Path to) throws IOException
	{
		try (Stream<Path> files = Files.walk(from))
		{
			// Files.walk lists a folder before its contents, so each directory is made before its
			// files are copied. The target must hold no files yet, as replacing a non-empty
			// directory throws.
			for (Path p : files.collect(Collectors.toList()))
			{
				Files.copy(p, to.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/** writes text to a file below root */
	static void file(Path root, String path, String text) throws IOException
	{
		Path p = root.resolve(path);
		// Parents are created, so any nested path works.
		Files.createDirectories(p.getParent());
		Files.write(p, text.getBytes(StandardCharsets.UTF_8));
	}

	/** the descriptor META-INF/plugin.xml: info plus the given tags */
	static void descriptor(Path root, String category, String id, String version, String tags) throws IOException
	{
		file(root, "META-INF/plugin.xml", "<plugin><info id=\"" + id + "\" category=\"" + category + "\" version=\"" + version
				+ "\"/>" + tags + "</plugin>");
	}

	/** a WSVC definition of package demo with input NAME and output GREETING */
	static void service(Path root, String id) throws IOException
	{
		file(root, "WEB-INF/jex/xml/service/WSVC/WSVC." + id + ".xml", "<jex><id>" + id + "</id><package>demo</package><login>N</login>"
				+ "<in><item id=\"NAME\"/></in><out><item id=\"GREETING\"/></out></jex>");
	}

	/**
	 * the service id (as service() writes it) and its action class demo.&lt;id&gt;_act: an IWebPlugin, or an IWebPlugin2
	 * when checkAuth (its statements) is not null, whose result GREETING is the given expression (the input is in)
	 */
	static void action(Path root, String id, String checkAuth, String greeting) throws IOException
	{
		// The service definition uses the same id as the action class.
		service(root, id);
		String params = "(javax.servlet.http.HttpServletRequest req, javax.servlet.http.HttpServletResponse res)";
		// A null checkAuth gives IWebPlugin with no auth. Otherwise "2" makes it IWebPlugin2, and
		// the checkAuth statements go into checkAuth.
		java(root, id + "_act", "public class " + id + "_act implements jex.web.sys.plugin.IWebPlugin" + (checkAuth == null
				? " {\npublic jex.web.sys.plugin.WebPluginAuth[] getAuth() { return null; }\npublic void execute" + params
						+ " throws jex.exception.JexException {\n"
				: "2 {\npublic void checkAuth" + params + " throws jex.web.exception.JexWebBIZException {\n" + checkAuth
						+ " }\npublic void execute" + params + " throws Throwable {\n")
				+ "jex.web.sys.plugin.PluginCommonUtil util = jex.web.sys.plugin.PluginCommonUtil.getInstace();\n"
				+ "jex.data.JexData in = util.getInputDomain(), result = util.createResultDomain();\n"
				+ "result.put(\"GREETING\", " + greeting + ");\nutil.setResult(result); } }");
	}

	/** compiles class demo.&lt;name&gt; (body: the source after the package line) into root/WEB-INF/classes */
	static void java(Path root, String name, String body) throws IOException
	{
		// A fresh source folder for each class, so sources of earlier calls are never compiled
		// again.
		Path src = temp("src");
		file(src, "demo/" + name + ".java", "package demo;\n" + body);
		Path classes = root.resolve("WEB-INF/classes");
		Files.createDirectories(classes);
		// Compiled against the test classpath so generated code can use jex types. run returns 0
		// on success, and getSystemJavaCompiler is null on a runtime without a compiler.
		if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), "-cp",
				System.getProperty("java.class.path"), src.resolve("demo/" + name + ".java").toString()) != 0)
		{
			throw new IOException("compile failed: " + name);
		}
	}

	/** packs the files below dir into zip */
	static void zip(Path dir, Path zip) throws IOException
	{
		Files.createDirectories(zip.getParent());
		try (Stream<Path> walk = Files.walk(dir); OutputStream out = Files.newOutputStream(zip);
				ZipOutputStream z = new ZipOutputStream(out))
		{
			// Only regular files get entries. Folders appear only through the paths of their
			// files.
			List<Path> files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
			for (Path p : files)
			{
				// Zip entry names use '/', so Windows separators are replaced.
				z.putNextEntry(new ZipEntry(dir.relativize(p).toString().replace('\\', '/')));
				z.write(Files.readAllBytes(p));
				z.closeEntry();
			}
		}
	}
}
