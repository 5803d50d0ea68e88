/*
 * Runs a target-system call by including a web page inside the current request. The input data and
 * a result object created from it are placed on the shared IMOWebUtil instance, and the page at
 * prefix/target/id/suffix reads the input and fills in the result, which is then returned. The
 * configuration is parsed from the resource spec in initiation, so getConfig returns null until
 * that has run.
 */
package jex.resource.cci.imo.web;

import jex.data.JexData;
import jex.data.JexDataList;
import jex.data.impl.imo.JexDataInIMO;
import jex.data.impl.imo.JexDataOutIMO;
import jex.enums.JexState;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.resource.ResourceSpec;
import jex.resource.cci.imo.IMOConnection;
import jex.util.DomainUtil;
import jex.web.JexContextWeb;
import jex.web.ext.WebRequest;
import jex.web.ext.WebResponse;

/**
 *
 * <pre>
 *		대상업무시스템과의 수직/수평계열에서 JexData 타입으로 in/out 처리되는 경우
 * -----------------------------------------------------------------------
 *
 *		{URL_PREFIX}/{TARGET}/{ID}{URL_SUFFIX} 페이지를 include 하여 처리한다.
 *		IMOWebUtil 을 통해 페이지 내부에서 input Data 를 읽고 result Data 를 설정한다.
 *
 *  </pre>
 */
public class IMOWebConnection extends IMOConnection {


	private static JexLogger LOG = JexLogFactory.getLogger(IMOWebConnection.class);

	public static final String KEY_SESSION_KEY = "___SESSION_MANAGER___";
	public static final String KEY_CALL_TYPE = "type";

	protected IMOWebConnectionConfig _config = null;


	public IMOWebConnection(ResourceSpec spec) {
		super(spec);
	}



	@Override
	protected void initiation() {
		super.initiation();
		_config = IMOWebConnectionConfig.parserConfig(getSpec());
	}



	
	@Override
	public JexData executeImpl(JexData data) throws Throwable {
		// A data object that is not a JexDataInIMO fails here with a ClassCastException.
		return executeImpl((JexDataInIMO)data);
	}

	/**
	 * 대상업무의 로직을 처리한다.
	 */
	
	protected JexDataOutIMO executeImpl(JexDataInIMO data) throws Throwable {
		data._setState(JexState.INIT);
		// The result is derived from the input while its state is INIT, before the page runs.
		JexDataOutIMO result = (JexDataOutIMO)data.createReverseData();
		data._setState(JexState.RUNNABLE);

		includePage(data, result);

		data._setState(JexState.SHUTDOWN);
		data._setState(JexState.TERMINATED);

		if(LOG.isDebug()) {
			LOG.debug("Receive JSon : " + DomainUtil.toJSONString(result));
		}

		return result;
	}

	/**
	 * include용 page 실행
	 */
	protected void includePage(JexDataInIMO input, JexDataOutIMO output) throws Throwable {
		JexContextWeb context = JexContextWeb.getContext();

		WebRequest request = (WebRequest)context.getHttpServletRequest();
		WebResponse response = (WebResponse)context.getHttpServletResponse();

		boolean bViewMode = response.isViewMode();
		// The previous shared values are saved so the finally block can put them back after the
		// include, even when it throws.
		JexData oldInput = IMOWebUtil.getInstance()._inputData;
		JexData oldResult = IMOWebUtil.getInstance()._resultData;
		try {
			// The response stays in action mode only during the include, and view mode is restored
			// afterwards only if it was set before.
			response.setActionMode();
			IMOWebUtil util = IMOWebUtil.getInstance();

			//jsp에서 사용 할수 있도록 함.
			util._inputData = input;
			util._resultData = output;
			// With prefix "/imo", target "A", id "B" and suffix ".jsp", this gives "/imo/A/B.jsp".
			String strURL = getConfig().getUrlPrefix()+"/"+input._getTarget()+"/"+input._getId() + getConfig().getUrlSuffix();

			context.getHttpServletRequest().getRequestDispatcher(strURL).include(request, response);
		} finally {
			IMOWebUtil.getInstance()._inputData = oldInput;
			IMOWebUtil.getInstance()._resultData = oldResult;
			if(bViewMode) {
				response.setViewMode();
			}
		}
	}


	public IMOWebConnectionConfig getConfig() {
		return _config;
	}

	@Override
	protected JexDataList<JexData> executeListImpl(JexData data)
			throws Throwable {
		return null;
	}

}
