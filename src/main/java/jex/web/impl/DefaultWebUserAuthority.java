/*
 * Guards login-only services: a null or non-login service passes unchecked, otherwise a missing
 * session user id raises JexWebBIZException carrying the service id.
 */
package jex.web.impl;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jex.web.IWebUserAuthority;
import jex.web.exception.JexWebBIZException;
import jex.web.sys.WebServiceInfo;

/**
 * Default user check: a login service (&lt;login&gt;Y&lt;/login&gt;) needs a user id in the session (_BIZ_USR_ID_).
 */
public class DefaultWebUserAuthority implements IWebUserAuthority
{
	public void checkAuthority(WebServiceInfo info, HttpServletRequest request, HttpServletResponse response)
		throws JexWebBIZException
	{
		if (info == null || !info.isLoginSvc())
		{
			return;
		}

		// getSession(false) never creates a session, so a request without one fails the check.
		HttpSession session = request != null ? request.getSession(false) : null;
		if (session == null || session.getAttribute("_BIZ_USR_ID_") == null)
		{
			throw new JexWebBIZException("JEXU3000002", info.getId());
		}
	}
}
