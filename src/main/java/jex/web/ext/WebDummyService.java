/*
 * Minimal WebServiceInfo built from just an id and a name, with no other settings applied.
 */
package jex.web.ext;

import jex.web.sys.WebServiceInfo;

public class WebDummyService
        extends WebServiceInfo {
    private static final long serialVersionUID = -6465963383726725798L;

    public WebDummyService(String id, String name) {
        setId(id);
        setName(name);
    }
}
