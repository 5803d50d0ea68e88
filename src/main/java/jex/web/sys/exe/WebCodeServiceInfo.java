/*
 * Service info fixed to the id "_code"; each createInputData call builds new input data from one
 * shared JexDataInSVC.
 */
package jex.web.sys.exe;

import jex.data.impl.svc.JexDataInSVC;
import jex.web.sys.WebServiceInfo;

public class WebCodeServiceInfo extends WebServiceInfo {

    private JexDataInSVC input = new JexDataInSVC("_code");

    public WebCodeServiceInfo() {
        super();

        setId("_code");
    }

    @Override
    public JexDataInSVC createInputData() {
        return input.createNewData();
    }

}
