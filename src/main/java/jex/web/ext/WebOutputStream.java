/*
 * Servlet output stream that splits written bytes into segments keyed by an id and turns each
 * segment into a String in a result map. Callers call setId to start a segment and then write into
 * it. Calling setId again, or close, stores that segment.
 */
package jex.web.ext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;

public class WebOutputStream
        extends ServletOutputStream {
    private ByteArrayOutputStream _output = null;
    private String _strId = null;
    private String _strEnc = null;
    private Map<String, String> _mapResult = new HashMap();

    public WebOutputStream(String enc) {
        this._strEnc = enc;
    }

    public void write(int b)
            throws IOException {
        // Bytes written before the first non-null id, or after setId(null), are dropped.
        if (this._strId != null) {
            this._output.write(b);
        }
    }

    // Stores the output collected for the current id and starts collecting for the new one
    public void setId(String id) {
        if (this._strId == null) {
            this._strId = id;
            if (this._output == null) {
                this._output = new ByteArrayOutputStream();
            } else {
                this._output.reset();
            }
        } else {
            // An empty segment stores nothing, so an id with no output gets no entry and keeps any
            // value already in the map. E.g. setId("a"), writing "hi", then setId("b") stores a=hi
            // and starts b empty.
            if (this._output.size() > 0) {
                if (this._strEnc != null) {
                    try {
                        this._mapResult.put(this._strId, new String(this._output.toByteArray(), this._strEnc));
                    } catch (UnsupportedEncodingException e) {
                        // Falls back to the platform default charset when the named encoding is
                        // unknown.
                        this._mapResult.put(this._strId, new String(this._output.toByteArray()));
                        e.printStackTrace();
                    }
                } else {
                    this._mapResult.put(this._strId, new String(this._output.toByteArray()));
                }
            }
            this._output.reset();
            this._strId = id;
        }
    }

    public void setResultMap(Map<String, String> map) {
        if (map == null) {
            this._mapResult.clear();
            return;
        }
        // The given map becomes the live target, so later segments are put into the caller's map.
        this._mapResult = map;
    }

    public Map<String, String> getResultMap() {
        return this._mapResult;
    }

    public void close()
            throws IOException {
        // Stores the last open segment before the stream closes.
        setId(null);
        super.close();
    }
}
