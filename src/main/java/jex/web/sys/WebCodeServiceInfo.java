/*
 * Service info fixed to id "_code"; createInputData returns the same JexDataInSVC built once in
 * the constructor.
 */
package jex.web.sys;

import jex.data.impl.svc.JexDataInSVC;

public class WebCodeServiceInfo extends WebServiceInfo {
	private JexDataInSVC input;

	public WebCodeServiceInfo() {
	    input = new JexDataInSVC("_code");
		setId("_code");
	}
	
	public JexDataInSVC createInputData() {
	    return input;
	}

}
