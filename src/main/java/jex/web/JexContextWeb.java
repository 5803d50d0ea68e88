/*
 * Binds the current thread's HTTP request and response to a thread-local JexContext, so that
 * language, user id, login UUID and attributes pass between the context, the request and the HTTP
 * session. getContext finds the thread's context; if it finds a plain JexContext, it replaces it
 * with a web context that copies it. The four-argument overload then attaches service info, data,
 * response and request. The response is set before the request so that setRequest can write a
 * language cookie. When no request or response was set, both are looked up in the service data's
 * attributes. close always clears the thread-local slot.
 */
package jex.web;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jex.JexContext;
import jex.data.JexData;
import jex.enums.JexLANG;
import jex.enums.JexTransactionType;
import jex.resource.ResourceManager;
import jex.sys.info.impl.ServiceInfo;
import jex.util.StringUtil;
import jex.web.ext.WebRequest;
import jex.web.impl.DefaultWebResouceManager;
import jex.web.util.WebCommonUtil;

public class JexContextWeb extends JexContext
{
	public static final String KEY_COOKIE_LANG_NAME = "JEX_LANG"; 

	/**
	 * 31536000 seconds is 365 × 24 × 3600, or one year.
	 */
	public static final int VALUE_COOKEI_MAX_AGE = 31536000; 
	
	/**
	 * Attribute names, here the simple class names, under which the getters look for the request
	 * and response in the service data.
	 */
	public static final String KEY_HTTP_SERVLET_REQUEST = HttpServletRequest.class.getSimpleName();
	
	public static final String KEY_HTTP_SERVLET_RESPONSE = HttpServletResponse.class.getSimpleName();
	
	private HttpServletRequest _request = null;
	
	private HttpServletResponse _response = null;
	
	private boolean _bCreateStartLog = false;

	private WebUserData _userData = null;
	
	/**
	 * When a parent is given, its state is copied and the parent is unregistered, so this context
	 * stands in for it.
	 */
	protected JexContextWeb(Thread thread, JexContext parent)
	{
		super(thread);
		_userData = new WebUserData();
		
		if (parent != null)
		{
			copy(parent);
			unregister(parent);
		}
	}
	
	public static JexContextWeb getContext()
	{
		return getContext(true);
	}
	
	/**
	 * An existing web context is returned as is; a plain context is wrapped and replaces itself in
	 * the thread-local; with no context, one is created only when create is true, otherwise null
	 * is returned.
	 */
	public static JexContextWeb getContext(boolean create)
	{
		JexContext context = getThreadLocal().get();
		JexContextWeb ptcontext = null;
		if (context != null)
		{
			if (context instanceof JexContextWeb == false)
			{
				ptcontext = new JexContextWeb(Thread.currentThread(), context);
				getThreadLocal().remove();
				getThreadLocal().set(ptcontext);
			}
			else
			{
				ptcontext = (JexContextWeb)context;
			}
		}
		
		if (ptcontext == null && create)
		{
			ptcontext = new JexContextWeb(Thread.currentThread(), null);
			getThreadLocal().set(ptcontext);
		}
		
		return ptcontext;
	}
	
	public static JexContextWeb getContext(ServiceInfo info)
	{
		return getContext(info, null, null);
	}
	
	/**
	 * Always creates a context if needed, although the declared return type is the base class.
	 */
	public static JexContext getContext(ServiceInfo info, JexData data)
	{
		JexContextWeb context = getContext();
		
		if (info != null)
		{
			context.setServiceInfo(info);
		}
		
		if (data != null)
		{
			context.setServiceData(data);
		}
		
		return context;
	}
	
	public static JexContextWeb getContext(ServiceInfo info, HttpServletRequest request, HttpServletResponse response)
	{
		return getContext(info, null, request, response);
	}
		
	/**
	 * The response must be set before the request: setRequest adds the language cookie only when a
	 * response is already present. The request and response may be null. A WebCommonUtil is looked
	 * up without creating one, and is attached only if the context has none yet.
	 */
	public static JexContextWeb getContext(ServiceInfo info, JexData data,HttpServletRequest request, HttpServletResponse response)
	{
		JexContextWeb context = getContext(true);
		
		if (info != null)
		{
			context.setServiceInfo(info);
		}
		
		if (data != null)
		{
			context.setServiceData(data);
		}
		
		if (response != null)
		{
			context.setResponse(response);
		}
		
		if (request != null)
		{
			context.setRequest(request);
		}
		
		WebCommonUtil util = WebCommonUtil.getInstace(request, response, false);
		if (util != null && context.getCommonUtil(false) == null)
		{
			context.setCommonUtil(util);
		}
		
		return context;
	}

	public WebUserData getWebUserData()
	{
		return _userData;
	}
	
	/**
	 * Setting the same request again returns early, so it is parsed only once. The language comes
	 * from the JEX_LANG parameter first, then the JEX_LANG cookie, then the session's stored
	 * value.
	 */
	protected void setRequest(HttpServletRequest request)
	{
		if (_request == request)
		{
			return;
		}
		
		_request = request;
		if (request != null)
		{
			JexLANG lang = null;
			if (request.getParameter(KEY_COOKIE_LANG_NAME) != null)
			{
				try
				{
					// A parameter that names no JexLANG constant throws, is ignored, and leaves
					// lang null, so the cookie is tried instead.
					lang = JexLANG.valueOf(request.getParameter(KEY_COOKIE_LANG_NAME));
				}
				catch (IllegalArgumentException ig)
				{
					
				}
			}
			
			if (lang != null)
			{
				setLang(lang);
				
				if (getHttpServletResponse() != null)
				{
					Cookie cookie = new Cookie(KEY_COOKIE_LANG_NAME, lang.toString());
					cookie.setPath("/");
					cookie.setMaxAge(VALUE_COOKEI_MAX_AGE);
					getHttpServletResponse().addCookie(cookie);
				}
			}
			else
			{
				Cookie[] cookies = request.getCookies();
				if (cookies != null)
				{					
					for (Cookie cookie : cookies)
					{
						if (KEY_COOKIE_LANG_NAME.equals(cookie.getName()))
						{
							try
							{
								setLang(JexLANG.valueOf(cookie.getValue()));
							}
							catch (Throwable ig)
							{
								
							}
							// Stops at the first cookie with the name, even when its value was not
							// a valid constant.
							break;
						}
					}
				}
			}
			
			// Not created here, but setLang above may already have created a session through
			// setSessionAttribute.
			HttpSession session = request.getSession(false);
			if (session != null)
			{
				if (getLang() == null)
				{
					Object obj = session.getAttribute(KEY_LANG);
					if (obj instanceof JexLANG)
					{
						// The super call avoids writing the value straight back into the session
						// it came from.
						super.setLang((JexLANG)obj);
					}
				}
				
				if (session.getAttribute("_LGIN_UUID_") != null)
				{
					setLoginUUId((String)session.getAttribute("_LGIN_UUID_"));
				}
				
				if (session.getAttribute("_BIZ_USR_ID_") != null)
				{
					// The super call keeps the login UUID already read from the session, instead
					// of replacing it with getUUId().
					super.setUserId((String)session.getAttribute("_BIZ_USR_ID_"));
				}	
			}
			
			// A user IP already present, for example one copied from a parent context, is kept.
			if (StringUtil.isBlank(getUserIP()) && request.getRemoteAddr() != null)
			{
				setUserIP(request.getRemoteAddr());
			}
			
		}
	}
	
	public HttpServletRequest getHttpServletRequest()
	{		
		// The value found is cached in the field, so the service data is read only while the field
		// is null.
		if (_request == null && super.getServiceData(false) != null)
		{
			_request = (HttpServletRequest)super.getServiceData(false).getAttribute(KEY_HTTP_SERVLET_REQUEST);
		}
		
		return _request;
	}
	
	protected void setResponse(HttpServletResponse response)
	{
		_response = response;
	}
	
	
	public HttpServletResponse getHttpServletResponse()
	{
		if (_response == null && super.getServiceData(false) != null)
		{
			_response = (HttpServletResponse)super.getServiceData(false).getAttribute(KEY_HTTP_SERVLET_RESPONSE);
		}
		
		return _response;
	}
	
	/**
	 * Mirrors the language into the session, removing it when null; without a request, nothing is
	 * stored.
	 */
	@Override
	public void setLang(JexLANG lang)
	{
		super.setLang(lang);
		
		if (getLang() != null)
		{
			setSessionAttribute(KEY_LANG, getLang());
		}
		else
		{
			removeSessionAttribute(KEY_LANG);
		}
	}

	
	/**
	 * A non-null id also records the current UUID as the login UUID; null removes only the user
	 * id.
	 */
	@Override
	public void setUserId(String id)
	{
		super.setUserId(id);
		
		if (id != null)
		{
			setSessionAttribute("_BIZ_USR_ID_", id);
			setSessionAttribute("_LGIN_UUID_", getUUId());
		}
		else
		{
			removeSessionAttribute("_BIZ_USR_ID_");
		}
	}
	
	public boolean isCreateStartLog() {
		return _bCreateStartLog;
	}

	public void setCreateStartLog(boolean createStartLog) {
		this._bCreateStartLog = createStartLog;
	}

	/**
	 * The context is checked first, then the request attributes under key.toString(); any failure
	 * there, including a null key, yields null.
	 */
	@Override
	public Object getAttribute(Object key)
	{
		Object result = super.getAttribute(key);
		if (result == null && getHttpServletRequest() != null)
		{
			try
			{
				result = getHttpServletRequest().getAttribute(key.toString());
			}
			catch (Throwable ex)
			{
				
			}
		}
		return result;
	}
	
	/**
	 * Writes to the request first, ignoring failures, then always to the context.
	 */
	@Override
	public void setAttribute(Object key, Object value)
	{		
		if (getHttpServletRequest() != null)
		{
			try
			{
				getHttpServletRequest().setAttribute(key.toString(), value);
			}
			catch (Throwable ex)
			{
				
			}
		}
		super.setAttribute(key, value);
	}
	
	/**
	 * Removes the key from both stores; the request's value wins when both hold one.
	 */
	@Override
	public Object removeAttribute(Object key)
	{
		Object result = null;
		
		Object result2 = null;

		if (getHttpServletRequest() != null)
		{
			try
			{
				result = getHttpServletRequest().getAttribute(key.toString());
				getHttpServletRequest().removeAttribute(key.toString());
			}
			catch (Throwable ex)
			{
				
			}
		}
		
		result2 = super.removeAttribute(key);
		
		return result != null ? result : result2;
	}
	
	/**
	 * Never creates a session: returns null without a request or session, otherwise a snapshot of
	 * the attribute names.
	 */
	public Set<Object> getSessionAttributeKeySet()
	{
		if (getHttpServletRequest() != null && getHttpServletRequest().getSession(false) != null)
		{
			Map<Object, Object> result = new HashMap<Object, Object>();
			Enumeration<Object> enu = getHttpServletRequest().getSession(false).getAttributeNames();
			while (enu != null && enu.hasMoreElements())
			{
				result.put(enu.nextElement(), "");
			}
			
			return result.keySet();
		}
		return null;
	}
	
	public Object getSessionAttribute(String key)
	{
		if (getHttpServletRequest() != null && getHttpServletRequest().getSession(false) != null)
		{
			return getHttpServletRequest().getSession(false).getAttribute(key.toString());
		}
		
		return null;
	}
	
	/**
	 * Unlike the other session methods, this creates a session when none exists.
	 */
	public void setSessionAttribute(String key, Object value)
	{		
		if (getHttpServletRequest() != null)
		{
			getHttpServletRequest().getSession(true).setAttribute(key.toString(), value);
		}
	}
	
	public Object removeSessionAttribute(String key)
	{
		Object result = null;

		if (getHttpServletRequest() != null && getHttpServletRequest().getSession(false) != null)
		{
			HttpSession session = getHttpServletRequest().getSession(false);
			result = session.getAttribute(key);
			
			session.removeAttribute(key);
		}
		
		return result ;
	}
	
	@Override
	public ResourceManager getResourceManager()
	{
		ResourceManager result = super.getResourceManager(false);
		if (result == null)
		{
			// Created lazily on first use with the USER transaction type and kept for later calls.
			result = new DefaultWebResouceManager(JexTransactionType.USER);
			super.setResourceManager(result);
		}
		
		return result;
	}
	
	@Override
	public JexData getServiceData()
	{
		// Falls back to the JexData carried by a WebRequest wrapper and stores it in the context.
		if (super.getServiceData(false) == null && getHttpServletRequest() instanceof WebRequest)
		{
			WebRequest jexRequest = (WebRequest)getHttpServletRequest();
			if (jexRequest.getJexData() != null)
			{
				super.setServiceData(jexRequest.getJexData());
			}
		}
		
		return super.getServiceData();
	}
	
	@Override
	public void close()
	{
		try
		{
			// The finally block clears the thread-local even if the parent close throws.
			super.close();
			
			if (_request != null)
			{
				WebCommonUtil.removeInstance(_request);
			}
			
			_request = null;
			_response = null;
			_userData = null;
		}
		finally
		{
			getThreadLocal().remove();
		}
	}
}
