/*
 * Starts JEX when the web app starts. It stores the servlet context and itself as the static
 * instance, then sets JEX_CONTEXT_HOME and JEX_HOME. Next it loads the system config from the home
 * folder, initializes JexSystem, and only then fires the JEX listeners. On stop it fires their
 * destroy callbacks.
 */
package jex;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import jex.exception.JexRuntimeException;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.sys.JexSystem;
import jex.sys.JexSystemConfig;
import jex.util.StringUtil;

/**
 * Web app listener starting JEX: sets JEX_CONTEXT_HOME and JEX_HOME, loads the system config,
 * builds the class manager and fires the JEX lifecycle listeners.
 */
public class WASContextListener implements ServletContextListener
{
	private static final JexLogger LOG = JexLogFactory.getLogger(WASContextListener.class);

	private static volatile WASContextListener _instance = null;

	private ServletContext _context = null;

	public static WASContextListener getInstance()
	{
		return _instance;
	}

	public ServletContext getServletContext()
	{
		return _context;
	}

	public void contextInitialized(ServletContextEvent event)
	{
		_context = event.getServletContext();
		_instance = this;

		// getRealPath may return null, for example for an unpacked-less deployment; then
		// JEX_CONTEXT_HOME is not set.
		String strReal = _context.getRealPath("");
		if (strReal != null)
		{
			strReal = new File(strReal).getAbsolutePath();
			JexConst.setProperty("JEX_CONTEXT_HOME", strReal);
		}

		String strHome = System.getProperty("JEX_HOME");
		// A blank system property falls back to the web app; real path /app gives
		// /app/WEB-INF/jex.
		if (StringUtil.isBlank(strHome))
		{
			if (strReal == null)
			{
				throw new IllegalStateException("JEX_HOME is not set and the web app has no real path");
			}
			strHome = new File(strReal, "WEB-INF/jex").getAbsolutePath();
		}
		JexConst.setProperty("JEX_HOME", strHome);

		File file = getConfigFile(strHome);
		try
		{
			JexSystemConfig.load(file);
		}
		catch (IOException e)
		{
			LOG.error("JEX system config not loaded : ", file.getAbsolutePath(), e);
			// Startup fails here, so JexSystem is not initialized and no listener is fired.
			throw new JexRuntimeException(e);
		}

		if (LOG.isInfo())
		{
			LOG.info("JEX system config loaded : ", file.getAbsolutePath());
		}

		// Initialized before firing, so listeners can use the system.
		JexSystem.initiation();
		JexContextManager.fireContextInitialized();
	}

	public void contextDestroyed(ServletContextEvent event)
	{
		JexContextManager.fireContextDestroyed();

		if (LOG.isInfo())
		{
			LOG.info("JEX context destroyed : ", event.getServletContext().getContextPath());
		}
	}

	/** The system property JEX_CONFIG (a bare name resolves in the config folder), else config/jex.xml. */
	private File getConfigFile(String home)
	{
		File dirConfig = new File(home, "config");
		String strConfig = System.getProperty("JEX_CONFIG");
		if (StringUtil.isBlank(strConfig))
		{
			return new File(dirConfig, "jex.xml");
		}

		strConfig = strConfig.trim();
		// A bare name resolves in the config folder: "my.xml" gives home/config/my.xml, while
		// "conf/my.xml" is used as a path of its own.
		if (strConfig.indexOf('/') < 0 && strConfig.indexOf('\\') < 0)
		{
			return new File(dirConfig, strConfig);
		}
		return new File(strConfig);
	}
}
