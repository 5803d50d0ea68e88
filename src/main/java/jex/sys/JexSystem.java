/*
 * Holds the system-wide settings read from the system config, the class manager, and a cache of
 * service definitions keyed by service type and id. initiation must run after
 * JexSystemConfig.load. Until it runs, the getters return their field defaults: UTF-8, flags off,
 * KO and a null class manager. getServiceInfo serves definitions from the cache or reads the
 * definition file under the JEX home through ServiceInfoLoader, which builds the info with the
 * current class manager. initiation clears that cache.
 */
package jex.sys;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jex.JexConst;
import jex.enums.JexLANG;
import jex.enums.JexServiceType;
import jex.exception.JexRuntimeException;
import jex.sys.excepiton.ExceptionManager;
import jex.sys.info.IServiceInfo;
import jex.sys.info.ServiceInfoLoader;
import jex.util.JexUtil;
import jex.util.StringUtil;

/**
 * Static facade of the JEX system: settings of the system config, the class manager, JEX properties
 * and the cached service definitions (&lt;JEX home&gt;/xml/service/&lt;TYPE&gt;/&lt;TYPE&gt;.&lt;id&gt;.xml).
 */
public class JexSystem
{
	private static volatile BIZClassManager _classManager = null;

	private static volatile String _strCharSet = "UTF-8";

	private static volatile boolean _bDebug = false;

	private static volatile boolean _bCheckRequired = false;

	private static volatile boolean _bViewBizErrorMsg = false;

	private static volatile JexLANG _defaultLang = JexLANG.KO;

	private static final Map<String, IServiceInfo> _cache = new ConcurrentHashMap<String, IServiceInfo>();

	/** Reads the root settings of the loaded system config and builds the class manager from &lt;classManager&gt;. */
	public static synchronized void initiation()
	{
		// The empty path resolves to the root <jex> element. A missing or blank charset falls back
		// to UTF-8.
		String strTmp = JexSystemConfig.get("", "charset");
		_strCharSet = StringUtil.isBlank(strTmp) ? "UTF-8" : strTmp.trim();
		_bDebug = StringUtil.toBoolean(JexSystemConfig.get("", "debug"), false);
		_bCheckRequired = StringUtil.toBoolean(JexSystemConfig.get("", "checkRequired"), false);
		_bViewBizErrorMsg = StringUtil.toBoolean(JexSystemConfig.get("", "viewBizErrorMsg"), false);
		// Reset before reading, so running initiation again with an absent or unknown defaultLang
		// does not keep an earlier language.
		_defaultLang = JexLANG.KO;
		strTmp = JexSystemConfig.get("", "defaultLang");
		if (!StringUtil.isBlank(strTmp))
		{
			try
			{
				// For example, " en" becomes EN. A name that JexLANG does not define throws
				// IllegalArgumentException, which is swallowed, so KO stays.
				_defaultLang = JexLANG.valueOf(strTmp.trim().toUpperCase());
			}
			catch (IllegalArgumentException ignored)
			{
			}
		}
		// Definitions cached before this run are read again on their next request.
		_cache.clear();

		Map<String, String> config = new HashMap<String, String>();
		Map<String, String> attributes = JexSystemConfig.getAttributes("classManager");
		if (attributes != null)
		{
			config.putAll(attributes);
		}
		// Child element values go in after the attributes, so a child with the same name as an
		// attribute overrides it.
		List<String> keys = JexSystemConfig.keys("classManager");
		if (keys != null)
		{
			for (String key : keys)
			{
				config.put(key, JexSystemConfig.get("classManager", key));
			}
		}

		try
		{
			String strClass = config.get("class");
			// With no class setting, a plain BIZClassManager is used. Otherwise the named class is
			// loaded, trying the context class loader first. It must extend BIZClassManager and
			// have a public no-arg constructor.
			BIZClassManager manager = StringUtil.isBlank(strClass) ? new BIZClassManager()
					: (BIZClassManager) JexSystemClassManager.getClass(strClass.trim()).newInstance();
			manager.initiation(config);
			// Assigned only after manager.initiation succeeds, so a failing manager leaves the
			// previous one in place.
			_classManager = manager;
		}
		catch (Throwable t)
		{
			// Class-loading, cast and initiation failures all surface as a JexRuntimeException.
			// One that is already a JexRuntimeException passes through unwrapped.
			throw ExceptionManager.toJexRuntimeException(t);
		}
	}

	/** Null before initiation. */
	public static BIZClassManager getClassManager()
	{
		return _classManager;
	}

	public static String getCharSet()
	{
		return _strCharSet;
	}

	public static boolean isDebugMode()
	{
		return _bDebug;
	}

	public static boolean isViewBizErrorMsg()
	{
		return _bViewBizErrorMsg;
	}

	public static boolean isCheckRequired()
	{
		return _bCheckRequired;
	}

	public static String getProperty(String key)
	{
		return JexConst.getProperty(key);
	}

	public static String getProperty(String key, String def)
	{
		return JexConst.getProperty(key, def);
	}

	public static JexLANG getDefaultLang()
	{
		return _defaultLang;
	}

	/** Property JEX_HOME, else &lt;JEX_CONTEXT_HOME&gt;/WEB-INF/jex. */
	public static String getJexHome()
	{
		String result = getProperty("JEX_HOME");
		// A non-blank JEX_HOME wins. If both properties are blank, the blank JEX_HOME value is
		// returned as it is.
		if (StringUtil.isBlank(result) && !StringUtil.isBlank(getProperty("JEX_CONTEXT_HOME")))
		{
			result = new File(getProperty("JEX_CONTEXT_HOME"), "WEB-INF/jex").getAbsolutePath();
		}
		return result;
	}

	public static String getTempPath()
	{
		return System.getProperty("java.io.tmpdir");
	}

	public static IServiceInfo getServiceInfo(JexServiceType type, String id)
	{
		return getServiceInfo(type, id, false);
	}

	/** force: reload the definition, bypassing the cache. Unknown id: JexRuntimeException JEXS3000001. */
	public static IServiceInfo getServiceInfo(JexServiceType type, String id, boolean force)
	{
		String key = type + "." + id;
		// force skips only the lookup; the freshly loaded definition still replaces the cached
		// entry.
		IServiceInfo result = force ? null : _cache.get(key);
		if (result == null)
		{
			result = loadServiceInfo(type, id);
			// Two threads missing the same key at once may both load it; the later put stays in
			// the cache.
			_cache.put(key, result);
		}
		return result;
	}

	static void clearServiceCache()
	{
		_cache.clear();
	}

	private static IServiceInfo loadServiceInfo(JexServiceType type, String id)
	{
		// Blank ids and ids containing "/", "\" or ".." are rejected with the same code as a
		// missing file. This keeps the resolved file inside the type's own directory.
		if (type == null || StringUtil.isBlank(id) || id.indexOf('/') >= 0 || id.indexOf('\\') >= 0 || id.indexOf("..") >= 0)
		{
			throw new JexRuntimeException("JEXS3000001", String.valueOf(id));
		}

		// For example, a type printing as BCS with id abc resolves to
		// <home>/xml/service/BCS/BCS.abc.xml.
		File file = new File(getJexHome(), "xml/service/" + type + "/" + type + "." + id + ".xml");
		if (!file.isFile())
		{
			throw new JexRuntimeException("JEXS3000001", id);
		}

		InputStream in = null;
		try
		{
			in = new FileInputStream(file);
			return ServiceInfoLoader.load(type, in);
		}
		catch (IOException e)
		{
			// Only IOExceptions are wrapped here; runtime exceptions from parsing propagate
			// unchanged.
			throw new JexRuntimeException(e);
		}
		finally
		{
			JexUtil.close(in);
		}
	}
}
