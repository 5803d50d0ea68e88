/*
 * Runs a synchronous service inside the VM by including its action page with the servlet request
 * dispatcher. initiation chooses dummy request and response classes for the servlet version, taken
 * from the config's version entry or by reflection, and invokeSyncService uses them only when the
 * current JexContextWeb lacks real servlet objects. performJsonAction binds the input, includes
 * the page, checks the status and turns the page's result, or any thrown error, into the returned
 * JexData.
 */
package jex.sys.perform.impl;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jex.JexContext;
import jex.WASContextListener;
import jex.data.JexData;
import jex.sys.JexSystem;
import jex.sys.excepiton.ExceptionManager;
import jex.sys.info.impl.ServiceInfo;
import jex.web.JexContextWeb;
import jex.web.JexSystemWeb;
import jex.web.exception.JexWebBIZException;
import jex.web.ext.WebRequest;
import jex.web.ext.WebResponse;
import jex.web.util.WebCommonUtil;

public class Perform_WEB extends Perform_LOCAL {

	private static final String KEY_SERVLET_VERSION = "version";
	
	private ServletContext _context = null;
	
	private Constructor<?> _constRequest;
	private Constructor<?> _constResponse;
	
	public Perform_WEB() {
		super();
	}
	
	/**
	 * @param createStartMonLog
	 * @param createEndMonLog
	 */
	public Perform_WEB(boolean createStartMonLog, boolean createEndMonLog){
		super(createStartMonLog, createEndMonLog);
	}

	/**
	 * Runs the parent setup first. A ClassNotFoundException while probing or loading the v30/v25
	 * dummies switches to the base dummies, whose request constructor takes only JexData; a
	 * missing constructor still propagates.
	 */
	@Override
	public void initiation(Map<String, String> config) throws Throwable {
		super.initiation(config);

		try {
			if(isServlet30(config)) {
				Class<?> clssTmp = Class.forName("jex.sys.perform.impl.v30.DummyHttpServletRequest");
				_constRequest = clssTmp.getConstructor(JexData.class, ServletContext.class);
				clssTmp = Class.forName("jex.sys.perform.impl.v30.DummyHttpServletResponse");
				_constResponse = clssTmp.getConstructor(JexData.class);
			} else {
				Class<?> clssTmp = Class.forName("jex.sys.perform.impl.v25.DummyHttpServletRequest");
				_constRequest = clssTmp.getConstructor(JexData.class, ServletContext.class);
				clssTmp = Class.forName("jex.sys.perform.impl.v25.DummyHttpServletResponse");
				_constResponse = clssTmp.getConstructor(JexData.class);
			}
		} catch (ClassNotFoundException ce) {
			Class<?> clssTmp = Class.forName("jex.sys.perform.impl.DummyHttpServletRequest");
			_constRequest = clssTmp.getConstructor(JexData.class);
			clssTmp = Class.forName("jex.sys.perform.impl.DummyHttpServletResponse");
			_constResponse = clssTmp.getConstructor(JexData.class);
		}
	}
	
	
	/**
	 * servlet container 가 java servlet 3.0 인지 아닌지 확인.
	 * 
	 * config 에 java servlet 확인 가능한 정보가 포함되어 있는지 여부 확인.
	 * 포함되어있지 않다면 HttpServletRequest 의 메소드에서 isAsyncSupported 메소드 포함 여부로 판단.
	 * 
	 * 
	 * @param config
	 * @return
	 */
	protected boolean isServlet30(Map<String, String> config) throws Throwable {
		
		// An explicit version entry wins: "3.0" gives true and any other value, such as "2.5",
		// gives false; only when it is absent or config is null are the methods declared on
		// HttpServletRequest searched for isAsyncSupported.
		if ( config != null && config.get(KEY_SERVLET_VERSION) != null ) {
			return "3.0".equals(config.get(KEY_SERVLET_VERSION));
		}
		
		Class<?> servletClass = Class.forName("javax.servlet.http.HttpServletRequest");
		Method[] methods = servletClass.getDeclaredMethods();
		
		if(methods != null) {
			for (Method method : methods) {
				if("isAsyncSupported".equals(method.getName())) {
					return true;
				}
			}
			return false;
		}
		
		return false;
	}
	
	public void setServletContext(ServletContext context) {
		_context = context;
	}
	
	public ServletContext getServletContext() {
		
		if(_context == null) {
			return WASContextListener.getInstance().getServletContext();
		}
		
		return _context;
		
	}
	

	/**
	 * in VM에서 서비스를 호출한다.
	 * 
	 * 가상의 컨텍스트를 제작하고 처리를 수행한다.
	 */
	@Override
	protected JexData invokeSyncService(ServiceInfo serviceInfo, JexData d) throws Throwable {
		JexData data = d;
		JexContextWeb context = JexContextWeb.getContext();
		WebRequest request = createDummyRequest(context.getHttpServletRequest(), data);
		WebResponse response = createDummyResponse(context.getHttpServletResponse(), data);
		
		// The current web context is looked up again with the service and the wrapped request and
		// response before the page runs.
		JexContextWeb.getContext(serviceInfo, request, response);
		
		return performJsonAction(serviceInfo, data, request, response);
	}

	/**
	 * 대상업무의 로직을 처리한다.
	 */
	protected JexData performJsonAction(ServiceInfo service, JexData data, WebRequest request, WebResponse response) throws Throwable {
		
		JexData input = data;
		JexData result = null;
		String strNextPage = null;

		// util is bound to the request, response and input before the try, so both the catch and
		// the finally can read its result.
		WebCommonUtil util = WebCommonUtil.getInstace(request, response, input);
		try {
			request.setJexData(input);
			response.setActionMode();
			strNextPage = JexSystemWeb.getActionFile(service);

			if (strNextPage == null) {
				if (LOG.isError()) {
					LOG.error(new Object[] { "Action id : ", service.getId(), " 에 대한 페이지 정보가 없습니다." });
				}
	
				throw ExceptionManager.toJexException("JEXS3000001", new String[] { service.getId() , strNextPage});
			} 
			
			if(LOG.isDebug()) {
				LOG.debug("Action 호출(include) :: " + strNextPage);
			}
			
			includePage(request, response, strNextPage);
			
			// Only -1 or SC_OK pass; e.g. a page that sets 404 leads to JexWebBIZException with
			// "404", handled by the catch below.
			if(response.getStatus() != -1 && response.getStatus() != HttpServletResponse.SC_OK) {
				throw new JexWebBIZException("JEXS0000000", String.valueOf(response.getStatus()));
			} else {
				if(LOG.isDebug()) {
					LOG.debug("Action 호출 완료(정상) :: " + strNextPage + ":: State :: " + response.getStatus());
				}
			}

			result = util.getResultData();
			// A page that set no result yields data.createReverseData() instead.
			if(result == null) {
				result = data.createReverseData();
				LOG.debug("Action 호출 Result :: " + null);
			} else {
				if(LOG.isDebug()) {
					LOG.debug("Action 호출 Result :: " + result);
				}
			}
		} catch(Throwable t) {

			// The error is logged and folded into the result rather than rethrown: it is applied
			// to a result the page already set, or a new error result is made from the input.
			printErrorTrace(t);

			result = util.getResultData();
			if(result == null) {
				result = JexSystem.getClassManager().getErrorManager().makeErrorResult(data, t);
			} else {
				JexSystem.getClassManager().getErrorManager().setErrorResult(result, t);
			}
			return result;

		} finally {
			// Stores the returned result on util only when the page set none, so a page-set result
			// is kept; e.g. after a failure with no page result, the new error result is stored.
			if(util.getResultData() == null) {
				util.setResult(result);	
			}
		}

		return result;

	}

	/**
	 * 호출 할 페이지를 실행시킨다.
	 *
	 * @param request
	 * @param response
	 * @param page
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void includePage(HttpServletRequest request, HttpServletResponse response, String page) throws ServletException, IOException  {
		request.getRequestDispatcher(page).include(request, response);
	}
	
	
	/**
	 * 서블릿이므로 무조건 시작 로그를 남기되 중복 남기지 않도록 수행한다.
	 *
	 * @param context
	 */
	@Override
	public void makeServiceStartLog(ServiceInfo service, JexData input, JexContext context) {
		// The flag lives on JexContextWeb.getContext(), not on the context argument, so the parent
		// log is written at most once per web context even if several services run in it.
		JexContextWeb contextWeb = JexContextWeb.getContext();
		if(!contextWeb.isCreateStartLog()) {
			contextWeb.setCreateStartLog(true);
			super.makeServiceStartLog(service, input, context);
		}
	}

	protected WebRequest createDummyRequest(HttpServletRequest request, JexData data) throws Throwable {
		WebRequest result = null;

		// An existing WebRequest is returned as is, without setJexData here; another real request
		// is wrapped, and only a null one leads to a dummy.
		if(request != null) {
			if(request instanceof WebRequest) {
				return (WebRequest)request;
			}
			result = new WebRequest(request, getServletContext());
		} else {
			// v30/v25 더미는 ServletContext 를 함께 받고, 기본 더미는 JexData 만 받는다.
			HttpServletRequest dummy = _constRequest.getParameterTypes().length == 2
					? (HttpServletRequest)_constRequest.newInstance(data, getServletContext())
					: (HttpServletRequest)_constRequest.newInstance(data);
			result = new WebRequest(dummy, getServletContext());
		}

		result.setJexData(data);

		return result;
	}

	protected WebResponse createDummyResponse(HttpServletResponse response, JexData data) throws Throwable {

		if(response != null) {
			if(response instanceof WebResponse) {
				return (WebResponse)response;
			}
			return new WebResponse(response);
		} else {
			return new WebResponse((HttpServletResponse)_constResponse.newInstance(data));
		}
	}
	
}
