/*
 * Servlet filter step that fills the request's input data object from the request, then runs the
 * authority check and the required-field check before passing control down the chain. doFilter
 * takes the input domain and the current service from the web context and skips all three steps
 * when the data already carries a marker attribute. Any failure is recorded on the request instead
 * of being thrown, so the chain still runs.
 */
package jex.web.sys.filter.impl.execute;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jex.data.JexData;
import jex.data.item.DataItem;
import jex.exception.JexRuntimeException;
import jex.json.parser.JSONParser;
import jex.sys.JexSystem;
import jex.sys.info.impl.ServiceInfo;
import jex.util.DomainUtil;
import jex.util.JexUtil;
import jex.util.StringUtil;
import jex.web.JexContextWeb;
import jex.web.WebClassManager;
import jex.web.exception.JexWebBIZException;
import jex.web.sys.WebServiceInfo;
import jex.web.sys.filter.impl.AbstractFilter;
import jex.web.util.WebCommonUtil;
import jex.web.util.WebUtil;


public class WebServiceValueSet extends AbstractFilter {
    
    /**
     * Attribute key that marks a data object as already filled; setData writes "true" under it and
     * isSetValues reads it.
     */
    private static final String KEY_SET_VALUE = "@SET_VALUE";
    /**
     * Stays null unless the "encrypt" init parameter is non-blank; it is handed to WebUtil.toMap
     * when the request is converted.
     */
    protected String _strEncryptId = null;

    @Override
    public void init(FilterConfig config) throws ServletException {
        super.init(config);
        String strTmp = getConfig().getInitParameter(
               "encrypt");
        if (!StringUtil.isBlank(strTmp)) {
            _strEncryptId = strTmp;
        }
    }

    public String getEncryptId() {
        return _strEncryptId;
    }

    protected void checkAuthority(WebServiceInfo service,
           HttpServletRequest request, HttpServletResponse response) throws JexWebBIZException {
        // The check runs only when a web user authority is configured; without one, every service
        // passes.
        if (((WebClassManager)JexSystem.getClassManager())
               .getWebUserAuthority() != null) {
            ((WebClassManager)JexSystem.getClassManager()).getWebUserAuthority().checkAuthority(
                   service, request, response);
        }
    }

    protected void checkRequired(JexData input) {
        // Throws on the first required item whose domain value is null, with that item's id as the
        // message argument.
        if (JexSystem.isCheckRequired()) {
            if (input == null) {
                return;
            }

            int nMax = input._getItemSize();

            DataItem item = null;

            for (int i = 0; i < nMax; i++) {
                item = input._getDataItem(i);

                if (item.isRequired()
                        && DomainUtil.getValue(input, item) == null) {
                    throw new JexRuntimeException("JEXU3000007",
                           new String[] { item.getId() });
                }
            }
        }
    }

    @Override
    public void doFilter(HttpServletRequest req, HttpServletResponse res,
           FilterChain chain) throws IOException, ServletException {

        WebCommonUtil util = WebCommonUtil.getInstace(req, res);

        JexData input = util.getInputDomain();

        JexContextWeb context = JexContextWeb.getContext();
        ServiceInfo service = context.getServiceInfo();

        try {
            // When the marker is already set, the authority and required checks are skipped along
            // with the parsing.
            if(!isSetValues(input)) {
                setJexData(service, input, req, res);
            }
        } catch (Throwable t) {
            // The throwable is stored on the request for later steps, and execution falls through
            // to the chain.
            WebCommonUtil.setThrowable(req, t);
        }

        if (chain != null) {
            chain.doFilter(req, res);
        }
    }
    
    public boolean isSetValues(JexData data) {
        // Falls back to false when the attribute is absent.
        return JexUtil.toBoolean(data.getAttribute(KEY_SET_VALUE), false);
    }
    
    protected void setJexData(ServiceInfo service, JexData data,
            HttpServletRequest request, HttpServletResponse response)
            throws UnsupportedEncodingException, IOException, JexWebBIZException {
        if (data != null) {
            setData(service, request, response, data, WebUtil.toMap(data, request, getEncryptId()));
        }
        // Runs even when data is null; checkRequired then returns at once.
        checkAuthority((WebServiceInfo) service, request, response);
        checkRequired(data);
    }
    
    protected void setData(ServiceInfo service, HttpServletRequest request,
            HttpServletResponse response, JexData data, Map<?, ?> map) {
        Map<?, ?> mapTmp = map;
        // If the map holds a nested map under the data's id, only that map is parsed; for id
        // "LOGIN" and {"LOGIN": {...}}, the inner map is used.
        Object obj = mapTmp.get(data._getId());
 
        if (obj instanceof Map<?, ?>) {
            mapTmp = (Map<?, ?>) obj;
        }
 
        JSONParser.parser(createFormatter(request, response), data, mapTmp);
        if (LOG.isDebug()) {
            LOG.debug(data._getId(), " Domain :", data);
        }
        // Set only after parsing, so a parse failure leaves the data unmarked.
        data.setAttribute(KEY_SET_VALUE, "true");
    }

}
