/*
 * Wraps an HttpSession and delegates each HttpSession method to it. It also records a Throwable,
 * and so the current call stack, at construction and on getAttribute, getAttributeNames,
 * setAttribute, putValue, removeAttribute and removeValue. The collected stacks are exposed
 * through getSessionTrace to show where the session was touched, and endUser stops further
 * recording. The other methods, getValue included, only delegate.
 */
package jex.web.ext;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

public class WebBIZSession
        implements HttpSession {
    private boolean _bEndUser = false;
    private HttpSession _session = null;
    /**
     * Grows by one entry per traced call until endUser is called, with no bound. getSessionTrace
     * returns this list itself, so callers see later entries and can modify it.
     */
    private List<Throwable> _trace = new LinkedList();

    public WebBIZSession(HttpSession session) {
        this._session = session;
        // The first entry records the stack that created the wrapper.
        addTrace(new Throwable());
    }

    public List<Throwable> getSessionTrace() {
        return this._trace;
    }

    protected HttpSession getHttpSession() {
        return this._session;
    }

    public Object getAttribute(String key) {
        addTrace(new Throwable());
        return getHttpSession().getAttribute(key);
    }

    public Enumeration getAttributeNames() {
        addTrace(new Throwable());
        return getHttpSession().getAttributeNames();
    }

    public long getCreationTime() {
        return getHttpSession().getCreationTime();
    }

    public String getId() {
        return getHttpSession().getId();
    }

    public long getLastAccessedTime() {
        return getHttpSession().getLastAccessedTime();
    }

    public int getMaxInactiveInterval() {
        return getHttpSession().getMaxInactiveInterval();
    }

    public ServletContext getServletContext() {
        return getHttpSession().getServletContext();
    }

    public HttpSessionContext getSessionContext() {
        return getHttpSession().getSessionContext();
    }

    public Object getValue(String key) {
        return getHttpSession().getValue(key);
    }

    public String[] getValueNames() {
        return getHttpSession().getValueNames();
    }

    public void invalidate() {
        getHttpSession().invalidate();
    }

    public boolean isNew() {
        return getHttpSession().isNew();
    }

    public void putValue(String key, Object value) {
        addTrace(new Throwable());
        getHttpSession().putValue(key, value);
    }

    public void removeAttribute(String key) {
        addTrace(new Throwable());
        getHttpSession().removeAttribute(key);
    }

    public void removeValue(String key) {
        addTrace(new Throwable());
        getHttpSession().removeValue(key);
    }

    public void setAttribute(String key, Object value) {
        addTrace(new Throwable());
        getHttpSession().setAttribute(key, value);
    }

    public void setMaxInactiveInterval(int value) {
        getHttpSession().setMaxInactiveInterval(value);
    }

    public void endUser() {
        this._bEndUser = true;
    }

    /**
     * After endUser the caller still creates the Throwable, but it is discarded here.
     */
    protected void addTrace(Throwable t) {
        if (!this._bEndUser) {
            this._trace.add(t);
        }
    }
}
