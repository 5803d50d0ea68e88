/*
 * Holds an error code and message, plus an optional Throwable, as a data object with no items. The
 * constructor passes code and message to DomainUtil.setErrorData, and getAttribute serves the
 * throwable under the "ERROR_THROWABLE_" key. All JSON and string output is empty.
 */
package jex.web.sys.exe.execute;

import jex.data.AbstractJexData;
import jex.data.JexData;
import jex.data.item.DataItem;
import jex.enums.JexIOType;
import jex.json.JSONObject;
import jex.util.DomainUtil;

public class JsonLogData extends AbstractJexData {
	private static final long serialVersionUID = -974356434980171228L;
	
	/**
	 * Stays null when the two-argument constructor is used.
	 */
	private Throwable _t = null;
	
	public JsonLogData(String code, String msg) {
		this(code, msg, null);
	}
	
	public JsonLogData(String code, String msg, Throwable t) {
		DomainUtil.setErrorData(this, code, msg, null);
		_t = t;
	}
	
	@Override
	public Object getAttribute(String key) {
		// Checked before the parent lookup, so this key always yields the throwable rather than
		// any stored value.
		if ("ERROR_THROWABLE_".equals(key)) {
			return getThrowable();
		}
		
		return super.getAttribute(key);
	}
	
	public Throwable getThrowable() {
		return _t;
	}
	
	protected DataItem[] _getDataItems() {
		return DomainUtil.ZERO_ITEM;
	}

	public JexIOType _getIOType() {
		return JexIOType.HYBRID;
	}

	protected JexData createReverseDataImpl() {
		return null;
	}

	public JexData createSubData(String id) {
		return null;
	}

	public String toJSONString() {
		return "";
	}

	@Override
	public String toString() {
		return "";
	}

	public JSONObject toJSON() {
		return new JSONObject();
	}
	
	public JSONObject toJSON(boolean compact) {
		return new JSONObject();
	}

}
