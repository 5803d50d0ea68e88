/*
 * Wraps a servlet request so that code can add parameters and look them up from a bound JexData
 * object. It also holds service info, a view or action mode and two message attributes. Parameter
 * lookups check the locally added values first, then the wrapped request, then a String field of
 * the JexData. In action mode, a name the JexData does not declare is hidden entirely. When
 * session use is off, the session is wrapped once in WebBIZSession and cached, and checkSession
 * later logs it and invalidates it.
 */
package jex.web.ext;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

import jex.data.JexData;
import jex.exception.JexRuntimeException;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.sys.info.impl.ServiceInfo;
import jex.util.DomainUtil;
import jex.util.StringUtil;
import jex.web.exception.JexWebBIZException;

public class WebRequest
        extends HttpServletRequestWrapper {
    public static final String KEY_FILES = "__FILES__";
    public static final String KEY_PUSH_MSG = "__PUSH_MSG__";
    public static final String KEY_USER_MSG = "__USER_MSG__";
    /**
     * Parameters added through setParameter, keyed by name. Each vector keeps values in the order
     * they were added, and these values take precedence over the wrapped request's values for
     * lookups.
     */
    private Hashtable<String, Vector<String>> _hashParamter = new Hashtable();
    private ServletContext _context;
    private JexData _jexData = null;
    /**
     * May be set only once through setServiceInfo; _serviceInfo below is a separate override that
     * getServiceInfo2 reads first.
     */
    private ServiceInfo _service = null;
    private WebResponse.JEX_WEB_MODE _JexMode = WebResponse.JEX_WEB_MODE.VIEW;
    /**
     * When true, sessions come straight from the wrapped request; when false, they are wrapped and
     * cached in _session.
     */
    private boolean _bUserSession = true;
    private HttpSession _session = null;
    private ServiceInfo _serviceInfo = null;

    public WebRequest(HttpServletRequest request, ServletContext context) {
        this(request, context, true);
    }

    public WebRequest(HttpServletRequest request, ServletContext context, boolean userSesion) {
        super(request);
        setUserSession(userSesion);
        this._context = context;
    }

    protected void setUserSession(boolean useSession) {
        this._bUserSession = useSession;
    }

    public boolean isUseSession() {
        return this._bUserSession;
    }

    /**
     * With session use off, the first call fetches the wrapped request's session, wraps it unless
     * it is already a WebBIZSession, and caches it. Later calls return the cached object without
     * asking the wrapped request again.
     */
    public HttpSession getSession() {
        if (isUseSession()) {
            return super.getSession();
        }
        if (this._session == null) {
            HttpSession result = super.getSession();
            if ((result != null) && (!(result instanceof WebBIZSession))) {
                result = new WebBIZSession(result);
            }
            this._session = result;
        }
        return this._session;
    }

    public HttpSession getSession(boolean create) {
        if (isUseSession()) {
            return super.getSession(create);
        }
        // If an earlier call passed false and found no session, nothing was cached, so this call
        // still reaches the wrapped request. Once a session is cached, the create flag is ignored.
        if (this._session == null) {
            HttpSession result = super.getSession(create);
            if ((result != null) && (!(result instanceof WebBIZSession))) {
                result = new WebBIZSession(result);
            }
            this._session = result;
        }
        return this._session;
    }

    public String getPushMessage() {
        return (String) getAttribute("__PUSH_MSG__");
    }

    public void setPushMessage(String message) {
        // Null removes the attribute instead of storing null, so getPushMessage then returns null.
        if (message == null) {
            removeAttribute("__PUSH_MSG__");
        } else {
            setAttribute("__PUSH_MSG__", message);
        }
    }

    public String getUserMessage() {
        return (String) getAttribute("__USER_MSG__");
    }

    public void setUserMessage(String message) {
        if (message == null) {
            removeAttribute("__USER_MSG__");
        } else {
            setAttribute("__USER_MSG__", message);
        }
    }

    public void setServiceInfo2(ServiceInfo info) {
        this._serviceInfo = info;
    }

    /**
     * Returns the override from setServiceInfo2 when one is set, and otherwise falls back to the
     * value from setServiceInfo.
     */
    public ServiceInfo getServiceInfo2() {
        return this._serviceInfo != null ? this._serviceInfo : getServiceInfo();
    }

    public void setServiceInfo(ServiceInfo info) {
        // Once a non-null ServiceInfo is set, any further call throws, even one passing null.
        // While it is unset, null may be passed repeatedly.
        if (this._service != null) {
            throw new JexRuntimeException("ServiceInfo Not Null", new String[0]);
        }
        this._service = info;
    }

    public ServiceInfo getServiceInfo() {
        return this._service;
    }

    public void setJexData(JexData data) {
        this._jexData = data;
    }

    public JexData getJexData() {
        return this._jexData;
    }

    public void setActionMode() {
        this._JexMode = WebResponse.JEX_WEB_MODE.ACTION;
    }

    public void setViewMode() {
        this._JexMode = WebResponse.JEX_WEB_MODE.VIEW;
    }

    public boolean isActionMode() {
        if (this._JexMode == WebResponse.JEX_WEB_MODE.ACTION) {
            return true;
        }
        return false;
    }

    public boolean isViewMode() {
        if (this._JexMode == WebResponse.JEX_WEB_MODE.VIEW) {
            return true;
        }
        return false;
    }

    /**
     * Appends to the name's list, so repeated calls accumulate. Null or empty varargs change
     * nothing.
     */
    public void setParameter(String key, String... values) {
        if ((values == null) || (values.length < 1)) {
            return;
        }
        Vector<String> vect = this._hashParamter.get(key);
        if (vect == null) {
            vect = new Vector();
            this._hashParamter.put(key, vect);
        }
        for (int i = 0; i < values.length; i++) {
            vect.add(values[i]);
        }
        // Only the first value is mirrored into a matching JexData field. For example,
        // setParameter("a","x","y") stores x in the field, while getParameter returns y.
        if ((this._jexData != null) && (DomainUtil.hasField(this._jexData, key, true))) {
            DomainUtil.setValue(this._jexData, key, values[0]);
        }
    }

    public String[] getParameterValues(String name) {
        try {
            // In action mode with JexData bound, names the data object does not declare yield
            // null, which hides even the request's own parameters.
            if ((isActionMode()) && (this._jexData != null) && (!(DomainUtil.hasField(this._jexData, name, false)))) {
                return null;
            }
            String[] result = null;
            Vector<String> values = this._hashParamter.get(name);
            if ((values == null) || (values.size() == 0)) {
                result = super.getParameterValues(name);
                if ((result == null) || (result.length == 0)) {
                    if (this._jexData == null) {
                        return result;
                    }

                    // Only a String entry is used, returned as a one-element array; any other
                    // entry leaves the request's null or empty result.
                    Object objValue = this._jexData.get(name);

                    if ((objValue instanceof String)) {
                        result = new String[]{objValue.toString()};
                    }
                }
            } else {
                String[] valuesArray = new String[values.size()];
                values.copyInto(valuesArray);

                result = valuesArray;
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Names from the wrapped request come first, followed by the locally added names. A name
     * present in both appears twice, because duplicates are not removed.
     */
    public Enumeration getParameterNames() {
        Enumeration result = super.getParameterNames();
        if ((this._hashParamter != null) && (this._hashParamter.size() > 0)) {
            Vector result2 = new Vector();
            while ((result != null) && (result.hasMoreElements())) {
                result2.add(result.nextElement());
            }
            result = this._hashParamter.keys();
            while ((result != null) && (result.hasMoreElements())) {
                result2.add(result.nextElement());
            }
            result = result2.elements();
        }
        return result;
    }

    public String getParameter(String name) {
        try {
            // Applies the same action-mode filter as getParameterValues, except that the name
            // _JSON_ always passes.
            if ((!("_JSON_".equals(name))) && (isActionMode()) && (this._jexData != null) && (!(DomainUtil.hasField(this._jexData, name, false)))) {
                return null;
            }
            String result = null;
            Vector<String> values = this._hashParamter.get(name);
            if ((values == null) || (values.size() == 0)) {
                result = super.getParameter(name);
            } else {
                // The most recently added value wins. For example, after setParameter("k","a") and
                // setParameter("k","b"), this returns b.
                result = values.lastElement();
            }
            // A result that StringUtil reports as blank is replaced by a String value from
            // JexData, so an empty request value can still yield the data object's value.
            if ((StringUtil.isBlank(result)) && (this._jexData != null) && (this._jexData.hasField(name))) {
                Object objValue = this._jexData.get(name);

                if ((objValue instanceof String)) {
                    result = objValue.toString();
                }
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public ServletContext getServletContext() {
        return this._context;
    }

    /**
     * Copies state into the given request, not from it. The parameter table is shared by
     * reference, so later setParameter calls on either request affect both. The cached session and
     * _serviceInfo are not copied.
     */
    public void copy(WebRequest request) {
        if (request == null) {
            return;
        }
        request._hashParamter = this._hashParamter;
        request._JexMode = this._JexMode;
        request._jexData = this._jexData;
        request._service = this._service;
        request._bUserSession = this._bUserSession;
    }

    public void checkSession() {
        if (!isUseSession()) {
            // Acts only when session use is off. This call can also fill the _session cache.
            HttpSession session = getSession(false);
            if ((session != null) && ((session instanceof WebBIZSession))) {
                WebBIZSession bSession = (WebBIZSession) session;
                // For a wrapped session, this builds a log entry holding the exception text, every
                // attribute name and value, the session itself and any recorded traces. It logs
                // the entry as an error and then invalidates the session.
                bSession.endUser();
                JexWebBIZException be = new JexWebBIZException("SESSION", "[" + (getJexData() != null ? getJexData()._getId() : "") + "] session 을 사용하실수 없습니다. (사용금지)");
                StringBuilder logData = new StringBuilder();
                logData.append(StringUtil.toString(be)).append("\n");
                String strKey = null;
                Enumeration<String> enu = bSession.getAttributeNames();
                while ((enu != null) && (enu.hasMoreElements())) {
                    strKey = enu.nextElement();
                    logData.append(strKey).append("=").append(bSession.getAttribute(strKey)).append("\n");
                }
                logData.append(bSession).append("\n");
                if (bSession.getSessionTrace() != null) {
                    for (Throwable tt : bSession.getSessionTrace()) {
                        logData.append(StringUtil.toString(tt)).append("\n");
                    }
                }
                JexLogger log = JexLogFactory.getLogger("LOG_SESION", WebRequest.class);
                log.error(new Object[]{logData});
                // Invalidation failures are ignored.
                try {
                    bSession.invalidate();
                } catch (Throwable ignored) {
                }
            } else if (session != null) {
                try {
                    session.invalidate();
                } catch (Throwable ignored) {
                }
            }
        }
    }
}
