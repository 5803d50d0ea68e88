/*
 * Contract for pluggable view rendering: a resolver is configured once through initiation, renders
 * normal results with processView, renders failures with either processError overload, and is
 * released with destroy.
 */
package jex.web.ext;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jex.data.JexData;
import jex.sys.info.impl.ServiceInfo;
import jex.web.util.WebCommonUtil;

public abstract interface IWebViewResolver {
    public abstract void initiation(Map<String, String> config);

    public abstract void destroy();

    public abstract void processView(ServiceInfo service, JexData input, JexData result, String nextPage, WebRequest request, WebResponse response) throws Throwable;

    /**
     * This overload lets an implementation derive the page from the error service, as
     * DefaultWebViewResolver does by reading its view and delegating to the String overload.
     */
    public abstract void processError(ServiceInfo errorService, WebCommonUtil util, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException;

    public abstract void processError(String errorPage, WebCommonUtil util, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException;
}
