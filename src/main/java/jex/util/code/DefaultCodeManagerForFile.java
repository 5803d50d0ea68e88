package jex.util.code;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jex.enums.JexLANG;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.sys.JexSystem;
import jex.util.JexUtil;

/**
 * Code manager over a folder: {@code <root>/<GROUP>/<LANG>.xml} (a bare {@code <LANG>} file is read too).
 * A group is read on first use and cached in {@code _pool}: group -> codeKey -> (language -> {code, subCode}).
 * Subclasses may override {@link #loadCodeFile(String, String)} to read the group from elsewhere.
 */
public class DefaultCodeManagerForFile implements ICodeManager
{
	protected static final JexLogger LOG = JexLogFactory.getLogger(DefaultCodeManagerForFile.class);

	/** marker of a group that does not exist */
	protected static final Map<String, Map<String, String[]>> _NULL_GRUP_ = Collections.unmodifiableMap(new HashMap<String, Map<String, String[]>>());

	/** marker of a key that does not exist in its group */
	protected static final Map<String, String[]> _NULL_CODE_ = Collections.unmodifiableMap(new HashMap<String, String[]>());

	/** group -> codeKey -> (language name -> {code, subCode}) */
	protected Map<String, Map<String, Map<String, String[]>>> _pool = new ConcurrentHashMap<String, Map<String, Map<String, String[]>>>();

	private File _root = null;

	public DefaultCodeManagerForFile(String rootPath)
	{
		initiation(rootPath);
	}

	public void initiation(String root)
	{
		_root = root == null ? null : new File(root);
		_pool = new ConcurrentHashMap<String, Map<String, Map<String, String[]>>>();
	}

	/**
	 * Puts a group's codes into the pool (null: the group does not exist).
	 */
	protected void copyCodes(String group, Map<String, Map<String, String[]>> codes)
	{
		if (group != null)
			_pool.put(group, codes == null ? _NULL_GRUP_ : codes);
	}

	/**
	 * Reads the files of a group folder, in name order; _NULL_GRUP_ if the folder is missing.
	 */
	protected Map<String, Map<String, String[]>> loadCodeFile(String groupId, String codeId)
	{
		if (_root == null || groupId.indexOf('/') != -1 || groupId.indexOf('\\') != -1 || groupId.startsWith("."))
			return _NULL_GRUP_;
		File[] files = new File(_root, groupId).listFiles();
		if (files == null)
			return _NULL_GRUP_;
		// the default language first, so keys come in its file's order
		final JexLANG def = JexSystem.getDefaultLang();
		Arrays.sort(files, new Comparator<File>()
		{
			public int compare(File f1, File f2)
			{
				boolean d1 = def != null && isLangFile(f1.getName(), def);
				boolean d2 = def != null && isLangFile(f2.getName(), def);
				return d1 != d2 ? (d1 ? -1 : 1) : f1.getName().compareTo(f2.getName());
			}
		});

		Map<String, Map<String, String[]>> result = new LinkedHashMap<String, Map<String, String[]>>();
		for (File file : files)
		{
			if (!file.isFile() || !isLangFile(file.getName()))
				continue;
			InputStream in = null;
			try
			{
				in = new FileInputStream(file);
				CodeUtil.loadCode(result, file.getName(), in, "RSPS_CD".equals(groupId), true);
			}
			catch (Exception e)
			{
				LOG.error("code file load error " + file, e);
			}
			finally
			{
				if (in != null)
				{
					try
					{
						in.close();
					}
					catch (Exception e)
					{
					}
				}
			}
		}
		return result;
	}

	/** "KO.xml" or "KO" (the folder plugin loader lists code files without .xml) */
	private static boolean isLangFile(String name, JexLANG lang)
	{
		return name.equalsIgnoreCase(lang.name()) || name.equalsIgnoreCase(lang.name() + ".xml");
	}

	private static boolean isLangFile(String name)
	{
		for (JexLANG lang : JexLANG.values())
		{
			if (isLangFile(name, lang))
				return true;
		}
		return false;
	}

	private Map<String, Map<String, String[]>> getGroup(String group, String key)
	{
		if (group == null)
			return null;
		Map<String, Map<String, String[]>> codes = _pool.get(group);
		if (codes == null)
		{
			try
			{
				codes = loadCodeFile(group, key);
			}
			catch (RuntimeException e)
			{
				LOG.error("code group load error " + group, e);
				codes = null;
			}
			// unknown groups are not cached, so requests naming random groups do not grow the pool
			if (codes == null || codes.isEmpty())
				return null;
			copyCodes(group, codes);
		}
		return codes;
	}

	private String[] getEntry(String group, String key, JexLANG lang)
	{
		Map<String, Map<String, String[]>> codes = getGroup(group, key);
		if (codes == null || key == null)
			return null;
		return pick(codes.get(key), lang);
	}

	private static String[] pick(Map<String, String[]> langs, JexLANG lang)
	{
		if (langs == null || langs.isEmpty())
			return null;
		if (lang == null)
			lang = JexUtil.getUserLang();
		String[] result = lang == null ? null : langs.get(lang.name());
		if (result == null)
		{
			JexLANG def = JexSystem.getDefaultLang();
			if (def != null)
				result = langs.get(def.name());
		}
		return result;
	}

	public String getCode(String group, String key)
	{
		return getCode(group, key, JexUtil.getUserLang());
	}

	public String getCode(String group, String key, JexLANG lang)
	{
		String[] entry = getEntry(group, key, lang);
		return entry == null ? null : entry[0];
	}

	public String getSubCode(String group, String key)
	{
		return getSubCode(group, key, JexUtil.getUserLang());
	}

	public String getSubCode(String group, String key, JexLANG lang)
	{
		String[] entry = getEntry(group, key, lang);
		return entry == null ? null : entry[1];
	}

	public String getCodeKey(String group, String code, String subCode)
	{
		return getCodeKey(group, code, subCode, JexUtil.getUserLang());
	}

	/**
	 * The first key whose code (and subCode, when given) match; a null code matches on subCode only.
	 */
	public String getCodeKey(String group, String code, String subCode, JexLANG lang)
	{
		Map<String, Map<String, String[]>> codes = getGroup(group, null);
		if (codes == null || (code == null && subCode == null))
			return null;
		for (Map.Entry<String, Map<String, String[]>> e : codes.entrySet())
		{
			String[] v = pick(e.getValue(), lang);
			if (v != null && (code == null || code.equals(v[0])) && (subCode == null || subCode.equals(v[1])))
				return e.getKey();
		}
		return null;
	}

	public Iterator<String> getKeys(String group)
	{
		Map<String, Map<String, String[]>> codes = getGroup(group, null);
		List<String> result = new ArrayList<String>();
		if (codes != null)
		{
			for (Map.Entry<String, Map<String, String[]>> e : codes.entrySet())
			{
				if (!e.getValue().isEmpty())
					result.add(e.getKey());
			}
		}
		return result.iterator();
	}
}
