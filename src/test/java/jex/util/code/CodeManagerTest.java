/*
 * Checks the code managers against real code files. DefaultCodeManagerForFile reads
 * <root>/<group>/<lang>.xml files of <code key code subCode/> entries, and GroupCodeManager asks
 * its managers in the order they were added. The tests pin language fallback, keeping file order,
 * null for unknown keys or groups, reverse lookup, and first-manager-wins in a group.
 */
package jex.util.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

import jex.enums.JexLANG;

/** The code manager's rules: language fallback, key order, missing groups and keys, reverse lookup, groups of managers. */
public class CodeManagerTest
{
	/**
	 * Each call makes a new temporary root holding one <group>/<lang>.xml file, so every manager
	 * in the group test reads its own folder.
	 */
	private static String write(String group, String lang, String codes) throws Exception
	{
		File root = Files.createTempDirectory("codes").toFile();
		File dir = new File(root, group);
		dir.mkdirs();
		Files.write(new File(dir, lang + ".xml").toPath(), ("<codes>" + codes + "</codes>").getBytes(StandardCharsets.UTF_8));
		return root.getAbsolutePath();
	}

	private static List<String> list(Iterator<String> it)
	{
		List<String> result = new ArrayList<String>();
		it.forEachRemaining(result::add);
		return result;
	}

	@Test
	public void lookupsFallBackToTheDefaultLanguageAndKeepFileOrder() throws Exception
	{
		// KO lists key 02 before 01, while the EN file added next holds only 01.
		String root = write("G", "KO", "<code key=\"02\" code=\"둘\" subCode=\"S2\"/><code key=\"01\" code=\"하나\" subCode=\"S1\"/>");
		Files.write(new File(root, "G/EN.xml").toPath(), "<codes><code key=\"01\" code=\"one\" subCode=\"S1\"/></codes>".getBytes(StandardCharsets.UTF_8));
		ICodeManager codes = new DefaultCodeManagerForFile(root);

		// EN has 01, so it answers "one"; EN lacks 02, so the lookup falls back to the KO entry.
		assertEquals("one", codes.getCode("G", "01", JexLANG.EN));
		assertEquals("둘", codes.getCode("G", "02", JexLANG.EN));
		assertEquals("S2", codes.getSubCode("G", "02", JexLANG.KO));
		// Keys come back in file order (02, 01), not sorted.
		assertEquals(Arrays.asList("02", "01"), list(codes.getKeys("G")));
		// Reverse lookup finds the key from a code and its sub code.
		assertEquals("01", codes.getCodeKey("G", "하나", "S1"));

		// An unknown key or group answers null, and an unknown group has an empty key iterator.
		assertNull(codes.getCode("G", "99", JexLANG.KO));
		assertNull(codes.getCode("NOPE", "01", JexLANG.KO));
		assertFalse(codes.getKeys("NOPE").hasNext());
	}

	@Test
	public void groupManagerAnswersFromTheFirstManagerThatKnows() throws Exception
	{
		GroupCodeManager group = new GroupCodeManager();
		group.addCodeManager(new DefaultCodeManagerForFile(write("G", "KO", "<code key=\"01\" code=\"plugin\" subCode=\"P\"/>")));
		group.addCodeManager(new DefaultCodeManagerForFile(write("G", "KO", "<code key=\"01\" code=\"system\" subCode=\"S\"/><code key=\"02\" code=\"only system\" subCode=\"S\"/>")));

		// Both managers know G/01, so the first one added answers it; only the second knows 02, so
		// it answers that one.
		assertEquals("plugin", group.getCode("G", "01", JexLANG.KO));
		assertEquals("only system", group.getCode("G", "02", JexLANG.KO));
		// Keys come only from the first manager that knows the group, so the second manager's key
		// 02 is not listed.
		assertEquals(Arrays.asList("01"), list(group.getKeys("G")));
	}
}
