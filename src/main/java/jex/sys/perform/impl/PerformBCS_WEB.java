/*
 * Runs a BCS service inside the VM by including its action page through the servlet request
 * dispatcher. At construction it picks, by reflection, dummy request and response classes for the
 * servlet version, used when the current web context has no real request or response.
 * performJsonAction swaps in the service input, includes the page, checks the status and collects
 * the result, restoring the caller's input and view mode afterwards.
 */
package jex.sys.perform.impl;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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

/**
 * 
 * <pre>
 * 	BCS 서버 처리시 Perform을 위한 클래스.
 * </pre>
 */
public class PerformBCS_WEB extends PerformBCS_LOCAL {

	private ServletContext _context = null;
	
	/**
	 * Constructors for the chosen dummy classes; the request one takes either (JexData,
	 * ServletContext) or just JexData, which createDummyRequest tells apart by parameter count.
	 */
	private Constructor<?> _constRequest;
	private Constructor<?> _constResponse;
	
	public PerformBCS_WEB() throws Throwable {
		super();
		initiation();
	}
	
	
	/**
	 * The v30 dummies are chosen when isServlet30 finds isAsyncSupported, otherwise the v25 ones.
	 * A ClassNotFoundException, from either the version probe or the dummy loading, falls back to
	 * the base dummies whose request constructor takes only JexData.
	 */
	public void initiation() throws Throwable {

		try {
			if(isServlet30()) {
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
	 * Servlet 3.0 Version 인지 여부 확인.
	 * 
	 * isAsyncSupported메소드 존재 여부로 판단.
	 * 
	 * @return
	 */
	protected boolean isServlet30() throws Throwable {
		Class<?> servletClass = Class.forName("javax.servlet.http.HttpServletRequest");
		Method[] methods = servletClass.getDeclaredMethods();
		
		if(methods != null) {
			for(Method method : methods) {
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

	
	protected WebRequest createDummyRequest(HttpServletRequest request, JexData data) throws Throwable {
		WebRequest result = null;

		// An existing WebRequest is returned unchanged and is not given data here; any other real
		// request is wrapped, and only a null one leads to a dummy.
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


	/**
	 * in VM에서 BCS를 호출한다.
	 * 
	 * 가상의 컨텍스트를 제작하고 처리를 수행한다.
	 */
	@Override
	protected JexData invokeBCSService(ServiceInfo serviceInfo, JexData d) throws Throwable {
		JexData data = d;
		JexContextWeb context = JexContextWeb.getContext();
		// Both come from the current JexContextWeb, so real servlet objects are reused when
		// present and dummies are built only when absent.
		WebRequest request = createDummyRequest(context.getHttpServletRequest(), data);
		WebResponse response = createDummyResponse(context.getHttpServletResponse(), data);

		return performJsonAction(serviceInfo, d, request, response);
	}

	/**
	 * 대상업무의 로직을 처리한다.
	 */
	protected JexData performJsonAction(ServiceInfo service, JexData data, WebRequest request, WebResponse response) throws Throwable {
		
		JexData svcInput = null;
		JexData input = data;
		JexData result = null;
		String strNextPage = null;

		// The view mode is remembered because the call switches the response to action mode and
		// finally must restore it.
		boolean bViewMode = response.isViewMode();
		WebCommonUtil util = WebCommonUtil.getInstace(request, response);
		try {
			// The caller's input domain is saved before util is re-created with the service input,
			// so finally can put it back on util and the request.
			svcInput = util.getInputDomain();
			util = WebCommonUtil.getInstace(request, response, input);
			request.setJexData(input);
			
			response.setActionMode();
			strNextPage = JexSystemWeb.getActionFile(service);

			if (strNextPage == null) {
				if (LOG.isError()) {
					LOG.error(new Object[] { "BCS id : ", service.getId(), " 에 대한 페이지 정보가 없습니다." });
				}

				throw ExceptionManager.toJexException("JEXS3000001", new String[] { service.getId() , strNextPage});
			} 
			
			if(LOG.isDebug()) {
				LOG.debug("BCS 호출(include) :: " + strNextPage);
			}
			
			includePage(request, response, strNextPage);
			
			// A status of -1 or SC_OK counts as success; any other, e.g. 500, throws
			// JexWebBIZException carrying "500".
			if(response.getStatus() != -1 && response.getStatus() != HttpServletResponse.SC_OK) {
				throw new JexWebBIZException("JEXS0000000", String.valueOf(response.getStatus()));
			} else {
				if(LOG.isDebug()) {
					LOG.debug("BCS 호출 완료(정상) :: " + strNextPage + ":: State :: " + response.getStatus());
				}
			}

			result = util.getResultData();
			// When the page set no result, data.createReverseData() supplies one.
			if(result == null) {
				result = data.createReverseData();
				LOG.debug("BCS 호출 Result :: " + null);
			} else {
				if(LOG.isDebug()) {
					LOG.debug("BCS 호출 Result :: " + result);
				}
			}
		} catch(Throwable t) {

			printErrorTrace(t);

			// Errors become a result too: a result the page already set gets the error applied,
			// otherwise a fresh error result is built from the input; the method returns rather
			// than rethrows, though finally still runs.
			result = util.getResultData();
			if(result == null) {
				result = JexSystem.getClassManager().getErrorManager().makeErrorResult(data, t);
			} else {
				JexSystem.getClassManager().getErrorManager().setErrorResult(result, t);
			}
			return result;

		} finally {
			if(svcInput != null) {
				WebCommonUtil.getInstace(request, response, svcInput);
				request.setJexData(svcInput);
			}
			// The util result is cleared after it has been read, so a later read through util does
			// not return this service's result.
			util.setResult((JexData)null, (String)null);	

			if(bViewMode) {
				response.setViewMode();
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
	 * Returns false, since this performer runs BCS services by including a page rather than by
	 * calling a class.
	 */
	@Override
	public boolean isClassTypeBCS() {
		return false;
	}

	

	
	
}
