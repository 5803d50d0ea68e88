/*
 * Exposes the parameters of an HTTP servlet request as a named input data map of type WSVC,
 * storing each parameter under its name and keeping the request itself for later access.
 */
package jex.web.data;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import jex.data.JexData;
import jex.data.JexDataMap;
import jex.enums.JexDataType;
import jex.enums.JexIOType;

/**
 * This is a wrapper for HttpRequest, parameters come from this HttpServletRequest
 * <p>
 */
@SuppressWarnings({"unchecked"})
public class JexDataWeb extends JexDataMap {

	private static final long serialVersionUID = -7621887013560843044L;
	
	private HttpServletRequest _request;

	public JexDataWeb(String name, HttpServletRequest request) {
		super(name, JexIOType.INPUT, JexDataType.WSVC);
		setHttpServletRequest(request);
	}
	
	protected JexDataWeb(String name, JexIOType type) {
		super(name, type, JexDataType.WSVC);
	}
	
	// A null request clears the map. Otherwise each non-null parameter name is stored with
	// getParameter, which gives only the first value of a multi-valued parameter.
	protected void setHttpServletRequest(HttpServletRequest request) {
		_request = request;
		if (request != null ){
			Enumeration enu = request.getParameterNames();
			Object key = null;
			while (enu.hasMoreElements()) {
				key = enu.nextElement();
				if (key == null) continue;
				_put(key.toString(), request.getParameter(key.toString()), false);
			}
		} else {
			super.clear();
		}
	}
	
	public HttpServletRequest getHttpServletRequest() {
		return _request;
	}
	
	public String toJSONJexString() {
		return toJSONString();
	}
	
	// The sub data uses the HYBRID IO type and has no request attached.
	public JexData createSubData(String name) {
		return new JexDataWeb(name, JexIOType.HYBRID);
	}

	@Override
	protected JexDataWeb createReverseDataImpl() {
		// Keeps the same id and flips the IO type, but the reversed copy holds no request.
		return new JexDataWeb(_getId(), _getIOType().getReverseIOType());
	}
}
