/*
 * Swaps in custom collaborators from the classManager config. For each non-blank key, the value is
 * trimmed and loaded through getClass; every key but commonUtil is also instantiated at once with
 * its no-argument constructor. Unset keys keep the defaults: a new ErrorManager, no observer, a
 * file code manager built on first use, and DefaultCommonUtil. createServiceInfo gives a BCSInfo
 * for BCS and a ServiceInfo of the requested type otherwise.
 */
package jex.sys;

import java.io.File;
import java.util.Map;

import jex.enums.JexServiceType;
import jex.exception.JexRuntimeException;
import jex.sys.excepiton.IExceptionObserver;
import jex.sys.info.IServiceInfo;
import jex.sys.info.impl.BCSInfo;
import jex.sys.info.impl.ServiceInfo;
import jex.util.StringUtil;
import jex.util.biz.DefaultCommonUtil;
import jex.util.biz.JexCommonUtil;
import jex.util.code.DefaultCodeManagerForFile;
import jex.util.code.ICodeManager;

/**
 * Class manager of the system config's &lt;classManager&gt;: creates service infos and common utils and holds the
 * error manager, exception observer and code manager (keys errorManager, exceptionObserver, codeManager, commonUtil).
 */
public class BIZClassManager extends JexSystemClassManager
{
	private ErrorManager _errorManager = new ErrorManager();

	private IExceptionObserver _exceptionObserver = null;

	/**
	 * Volatile so that the double-checked creation in getCodeManager never hands another thread a
	 * half-built manager.
	 */
	private volatile ICodeManager _codeManager = null;

	private Class<?> _commonUtilClass = DefaultCommonUtil.class;

	/**
	 * A load failure, a failed instantiation or a ClassCastException propagates and leaves the
	 * keys read before it applied.
	 */
	public void initiation(Map<String, String> config) throws Throwable
	{
		String strTmp = config.get("errorManager");
		if (!StringUtil.isBlank(strTmp))
		{
			_errorManager = (ErrorManager) getClass(strTmp.trim()).newInstance();
		}

		strTmp = config.get("exceptionObserver");
		if (!StringUtil.isBlank(strTmp))
		{
			_exceptionObserver = (IExceptionObserver) getClass(strTmp.trim()).newInstance();
		}

		strTmp = config.get("codeManager");
		if (!StringUtil.isBlank(strTmp))
		{
			_codeManager = (ICodeManager) getClass(strTmp.trim()).newInstance();
		}

		strTmp = config.get("commonUtil");
		if (!StringUtil.isBlank(strTmp))
		{
			// Only the class is kept; createCommonUtil makes a new instance on each call.
			_commonUtilClass = getClass(strTmp.trim());
		}
	}

	public IServiceInfo createServiceInfo(JexServiceType serviceType)
	{
		if (serviceType == JexServiceType.BCS)
		{
			return new BCSInfo();
		}
		return new ServiceInfo(serviceType);
	}

	public ErrorManager getErrorManager()
	{
		return _errorManager;
	}

	/** May be null. */
	public IExceptionObserver getExceptionObserver()
	{
		return _exceptionObserver;
	}

	/** Codes in &lt;JEX home&gt;/xml/code unless another code manager is configured. */
	public ICodeManager getCodeManager()
	{
		if (_codeManager == null)
		{
			synchronized (this)
			{
				// Checked again under the lock, so two threads that both passed the first check
				// build only one manager.
				if (_codeManager == null)
				{
					_codeManager = new DefaultCodeManagerForFile(new File(JexSystem.getJexHome(), "xml/code").getAbsolutePath());
				}
			}
		}
		return _codeManager;
	}

	public JexCommonUtil createCommonUtil()
	{
		try
		{
			return (JexCommonUtil) _commonUtilClass.newInstance();
		}
		catch (Exception e)
		{
			// Instantiation failures are rethrown unchecked, so callers need no throws clause.
			throw new JexRuntimeException(e);
		}
	}
}
