/*
 * Response wrapper whose mode decides where output goes. In the default view mode, output goes to
 * the wrapped response. In action mode, getWriter returns a PrintWriter over an ActionWriter,
 * getOutputStream returns a PauseOutputStream, and setContentType only records the type. setHeader
 * buffers headers until setHeaderValue runs, which happens on getOutputStream, sendStringResult,
 * setViewMode(true) or close; after that, headers pass straight through. sendStringResult writes a
 * whole encoded body in view mode and notifies the context's interceptor chain around the write.
 */
package jex.web.ext;

import java.io.Closeable;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.ServletResponseWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import jex.JexContext;
import jex.json.JSONObject;
import jex.util.StringUtil;
import jex.web.ext.writer.ActionWriter;
import jex.web.ext.writer.ViweWriter;

public class WebResponse
        extends HttpServletResponseWrapper
        implements Closeable {
    private ServletResponse _response = null;
    private ServletOutputStream _pauseStream = null;
    private ActionWriter _out = null;
    private ViweWriter _out2 = null;
    private PrintWriter _actionPrintWriter = null;
    private JEX_WEB_MODE _JexMode = JEX_WEB_MODE.VIEW;
    /**
     * Stays -1 until setStatus is called on this wrapper, so getStatus does not report a status
     * set directly on the wrapped response.
     */
    private int _nStateCode = -1;
    private Map<String, String> _header = null;
    private boolean bInitHeader = false;
    private String _strContextType = null;

    public WebResponse(HttpServletResponse response) {
        super(response);
        // Keeps the response one wrapper level below the given one when it is a wrapper.
        // Otherwise, or when that wrapper returns null, it keeps the given response.
        if ((response instanceof ServletResponseWrapper)) {
            this._response = ((ServletResponseWrapper) response).getResponse();
            if (this._response == null) {
                this._response = response;
            }
        } else {
            this._response = response;
        }
    }

    public ActionWriter getJexActionWriter() {
        if (this._out == null) {
            // The action writer is created lazily and exists only after this call or getWriter in
            // action mode.
            getActionPrintWriter();
        }
        return this._out;
    }

    public ViweWriter getJexViewWriter() {
        return this._out2;
    }

    public ServletOutputStream getOutputStream()
            throws IOException {
        // Asking for the stream flushes buffered headers in either mode, whereas getWriter does
        // not.
        setHeaderValue();
        return isActionMode() ? getPauseStream() : super.getOutputStream();
    }

    public PrintWriter getWriter()
            throws IOException {
        return isActionMode() ? getActionPrintWriter() : getWriterImpl();
    }

    protected PrintWriter getWriterImpl()
            throws IOException {
        return super.getWriter();
    }

    private PrintWriter getActionPrintWriter() {
        if (this._actionPrintWriter == null) {
            this._out = new ActionWriter();
            // Both are created together, so the ActionWriter from getJexActionWriter is the one
            // behind the PrintWriter handed out in action mode.
            this._actionPrintWriter = new PrintWriter(this._out);
        }
        return this._actionPrintWriter;
    }

    private ServletOutputStream getPauseStream() {
        if (this._pauseStream == null) {
            this._pauseStream = new PauseOutputStream();
        }
        return this._pauseStream;
    }

    public void setContentType(String type) {
        if (this._JexMode != JEX_WEB_MODE.ACTION) {
            super.setContentType(type);
        } else {
            // In action mode the type is kept only for getContextType2 and never reaches the
            // wrapped response.
            this._strContextType = type;
        }
    }

    public String getContextType2() {
        return this._strContextType;
    }

    public void setActionMode() {
        this._JexMode = JEX_WEB_MODE.ACTION;
    }

    public void setViewMode() {
        setViewMode(false);
    }

    public void setViewMode(boolean headerSet) {
        if (headerSet) {
            setHeaderValue();
        }
        this._JexMode = JEX_WEB_MODE.VIEW;
    }

    @Deprecated
    public void setUIMode() {
        setViewMode();
    }

    public boolean isActionMode() {
        if (this._JexMode == JEX_WEB_MODE.ACTION) {
            return true;
        }
        return false;
    }

    public boolean isViewMode() {
        if (this._JexMode == JEX_WEB_MODE.VIEW) {
            return true;
        }
        return false;
    }

    public void sendJSONResult(JSONObject json)
            throws IOException {
        sendStringResult(json.toString(), null);
    }

    // Headers are buffered until setHeaderValue() has been called once
    public void setHeader(String key, String value) {
        if ((key == null) || (value == null)) {
            return;
        }
        // Once headers are initialised, values go straight to the wrapped response. Before that, a
        // repeated key overwrites its buffered value, so only the last one is sent.
        if (this.bInitHeader) {
            super.setHeader(key, value);
        } else {
            if (this._header == null) {
                this._header = new HashMap();
            }
            this._header.put(key, value);
        }
    }

    public void sendStringResult(String json, String contextType)
            throws IOException {
        // Switching to view mode first makes setContentType and getOutputStream act on the real
        // response. With contextType "text/html" and encoding UTF-8 the type becomes "text/html;
        // charset=UTF-8"; a blank type gives "text/json; charset=UTF-8".
        setViewMode();
        JexContext context = JexContext.getContext(false);
        if (!StringUtil.isBlank(contextType)) {
            setContentType(new StringBuilder(String.valueOf(contextType)).append("; charset=").append(getCharacterEncoding()).toString());
        } else {
            setContentType(new StringBuilder("text/json; charset=").append(getCharacterEncoding()).toString());
        }
        setHeaderValue();

        // The content length is the encoded byte count, not the character count, because multibyte
        // characters take more than one byte.
        byte[] buffResult = json.getBytes(getCharacterEncoding());
        if ((context != null) && (context.getInterceptorChain() != null)) {
            // Before the body is written, the interceptor receives the stream, the buffer, offset
            // 0 and its length; afterwards it receives the stream again.
            context.getInterceptorChain().startSend(new Object[]{getOutputStream(), buffResult, 0, buffResult.length});
        }
        setContentLength(buffResult.length);
        getOutputStream().write(buffResult);
        if ((context != null) && (context.getInterceptorChain() != null)) {
            context.getInterceptorChain().endSend(new Object[]{getOutputStream()});
        }
    }

    protected void setHeaderValue() {
        this.bInitHeader = true;
        // Buffered headers come from a HashMap, so they reach the response in no set order, not
        // the order of the setHeader calls. Clearing the map after applying them keeps them from
        // being set twice.
        if ((this._header != null) && (this._header.size() > 0)) {
            Iterator<String> ite = this._header.keySet().iterator();
            while (ite.hasNext()) {
                String key = ite.next();
                String value = this._header.get(key);
                super.setHeader(key, value);
            }
            this._header.clear();
        }
    }

    @Deprecated
    public void clon(WebResponse response) {
        copy(response);
    }

    public void copy(WebResponse response) {
        if (response == null) {
            return;
        }
        // Copies state into the given response rather than from it. Every field except bInitHeader
        // is copied, and the header map, streams and writers are shared by reference rather than
        // duplicated.
        response._response = this._response;

        response._pauseStream = this._pauseStream;

        response._out = this._out;

        response._out2 = this._out2;

        response._actionPrintWriter = this._actionPrintWriter;

        response._JexMode = this._JexMode;

        response._nStateCode = this._nStateCode;

        response._header = this._header;

        response._strContextType = this._strContextType;
    }

    public void setStatus(int sc) {
        this._nStateCode = sc;
        super.setStatus(sc);
    }

    public void setStatus(int sc, String msg) {
        this._nStateCode = sc;
        super.setStatus(sc, msg);
    }

    public int getStatus() {
        return this._nStateCode;
    }

    public void close()
            throws IOException {
        // Applies headers that were buffered but never flushed, so closing the wrapper still sends
        // them.
        if ((!this.bInitHeader) && (this._header != null) && (this._header.size() > 0)) {
            setHeaderValue();
        }
    }

    static enum JEX_WEB_MODE {
        ACTION, VIEW;

        private JEX_WEB_MODE() {
        }
    }
}
