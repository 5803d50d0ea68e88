/*
 * A class manager for the web layer. It fills web defaults into the configuration before the base
 * BIZClassManager initializes, then creates the user-authority checker. It also builds web
 * service-info objects for WSVC services, and for BCS services when BCS is not class-typed.
 */
package jex.web;

import java.util.Map;

import jex.enums.JexServiceType;
import jex.sys.BIZClassManager;
import jex.sys.JexSystemClassManager;
import jex.sys.TaskUtil;
import jex.sys.info.IServiceInfo;
import jex.util.StringUtil;
import jex.web.impl.DefaultWebResouceManager;
import jex.web.impl.DefaultWebUserAuthority;
import jex.web.sys.WebBCSInfo;
import jex.web.sys.WebServiceInfo;
import jex.web.util.WebCommonUtil;

public class WebClassManager extends BIZClassManager
{
	public static final String KEY_USER_AUTH = "userAuth";
		
	protected IWebUserAuthority _auth = null;
	
	@Override
	public void initiation(Map<String, String> config) throws Throwable
	{		
		// Defaults are written into the caller's map before super.initiation reads it, so the map
		// must be mutable.
		if (StringUtil.isBlank(config.get(
				"commonUtil")))
		{
			config.put("commonUtil", WebCommonUtil.class.getName());
		}
		
		if (StringUtil.isBlank(config.get(
				"resourceManager")))
		{
			config.put("resourceManager", DefaultWebResouceManager.class.getName());
		}
		
		super.initiation(config);
		
		String strTmp = config.get(KEY_USER_AUTH);
		if (StringUtil.isBlank(strTmp) == false)
		{
			// Loads the configured class and creates it through its no-argument constructor; it
			// must implement IWebUserAuthority or the cast fails.
			_auth = (IWebUserAuthority)JexSystemClassManager.getClass(strTmp).newInstance();
		}
		else
		{
			_auth = new DefaultWebUserAuthority();
		}	
	}
	
	@Override
	public IServiceInfo createServiceInfo(JexServiceType serviceType)
	{
		if (serviceType == JexServiceType.WSVC)
		{
			return new WebServiceInfo();
		}
		else if (serviceType == JexServiceType.BCS && TaskUtil.isClassTypeBCS() == false)
		{
			return new WebBCSInfo();
		}
		else
		{
			return super.createServiceInfo(serviceType);
		}
	}

	public IWebUserAuthority getWebUserAuthority()
	{
		// Null until initiation has run.
		return _auth;
	}
}
