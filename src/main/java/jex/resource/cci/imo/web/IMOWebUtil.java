/*
 * Gives each thread its own lazily created instance through a ThreadLocal, exposing the input and
 * result JexData held in its protected fields, which start as null.
 */
package jex.resource.cci.imo.web;

import jex.data.JexData;

public class IMOWebUtil {


	private static ThreadLocal<IMOWebUtil> _LOCAL = new ThreadLocal<IMOWebUtil>();

	public static IMOWebUtil getInstance() {
		IMOWebUtil result = _LOCAL.get();
		if(result == null) {
			result = new IMOWebUtil();
			_LOCAL.set(result);
		}
		return result;
	}

	protected JexData _inputData = null;
	protected JexData _resultData = null;

	public JexData getOutputData() {
		return _resultData;
	}

	public JexData getInputData() {
		return _inputData;
	}

}
