/*
 * Guards a web service call. A null info is rejected with JEXS3000001. A WebServiceInfo goes
 * through the user-authority check, using the class manager's authority when there is one and
 * DefaultWebUserAuthority otherwise. Other ServiceInfo kinds pass without a check.
 */
package jex.sys.perform;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jex.sys.JexSystem;
import jex.sys.info.impl.ServiceInfo;
import jex.web.IWebUserAuthority;
import jex.web.WebClassManager;
import jex.web.exception.JexWebBIZException;
import jex.web.exception.JexWebException;
import jex.web.impl.DefaultWebUserAuthority;
import jex.web.sys.WebServiceInfo;

/**
 * Checks before a web service runs: the service exists, and a login service has a logged-in user.
 */
public class PerformUtil
{
	public static void checkWebServiceInfo(ServiceInfo info, HttpServletRequest request, HttpServletResponse response)
		throws JexWebException, JexWebBIZException
	{
		if (info == null)
		{
			throw new JexWebException("JEXS3000001", "", "");
		}

		if (info instanceof WebServiceInfo)
		{
			IWebUserAuthority auth = null;
			// Before initiation the manager is null, and instanceof is false for null, so the
			// default authority is used.
			if (JexSystem.getClassManager() instanceof WebClassManager)
			{
				auth = ((WebClassManager) JexSystem.getClassManager()).getWebUserAuthority();
			}
			(auth != null ? auth : new DefaultWebUserAuthority()).checkAuthority((WebServiceInfo) info, request, response);
		}
	}
}
