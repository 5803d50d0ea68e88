/*
 * Implements HttpServletResponse so server-side code can produce a result with no client attached.
 * Both getOutputStream and getWriter lead to the one DummyOutputStream held for the object's whole
 * life. Only content type, character encoding, locale and buffer size are recorded and read back.
 * The remaining setters keep nothing, and the response never reports itself committed.
 */
package jex.sys.perform.impl.v25;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import jex.data.JexData;
import jex.sys.JexSystem;

/**
 * Stand-in response (servlet 2.5) for in-VM service calls without a live response: output is discarded,
 * headers, cookies and status are ignored.
 */
public class DummyHttpServletResponse implements HttpServletResponse
{
	private final ServletOutputStream _out = new DummyOutputStream();

	/**
	 * Created by the first getWriter call and reused afterwards; its charset is fixed at that
	 * moment.
	 */
	private PrintWriter _writer = null;

	private String _strEncoding = null;

	private String _strContentType = null;

	private Locale _locale = Locale.getDefault();

	private int _iBufferSize = 0;

	/**
	 * data is not used.
	 */
	public DummyHttpServletResponse(JexData data)
	{
	}

	public String getCharacterEncoding()
	{
		return _strEncoding != null ? _strEncoding : JexSystem.getCharSet();
	}

	public String getContentType()
	{
		return _strContentType;
	}

	public ServletOutputStream getOutputStream() throws IOException
	{
		return _out;
	}

	public PrintWriter getWriter() throws IOException
	{
		if (_writer == null)
		{
			// The encoding is read only here, so calling setCharacterEncoding after the first
			// getWriter does not change the writer. An unknown charset name makes
			// OutputStreamWriter throw UnsupportedEncodingException, which is an IOException.
			_writer = new PrintWriter(new OutputStreamWriter(_out, getCharacterEncoding()));
		}
		return _writer;
	}

	public void setCharacterEncoding(String charset)
	{
		_strEncoding = charset;
	}

	public void setContentLength(int len)
	{
	}

	public void setContentType(String type)
	{
		_strContentType = type;
	}

	public void setBufferSize(int size)
	{
		_iBufferSize = size;
	}

	public int getBufferSize()
	{
		return _iBufferSize;
	}

	public void flushBuffer() throws IOException
	{
	}

	public void resetBuffer()
	{
	}

	public boolean isCommitted()
	{
		// Always false, so code that checks before resetting or forwarding goes ahead; reset and
		// resetBuffer leave the writer and its stream untouched.
		return false;
	}

	public void reset()
	{
	}

	public void setLocale(Locale loc)
	{
		_locale = loc;
	}

	public Locale getLocale()
	{
		return _locale;
	}

	public void addCookie(Cookie cookie)
	{
	}

	public boolean containsHeader(String name)
	{
		return false;
	}

	public String encodeURL(String url)
	{
		// URLs come back unchanged because there is no session id to encode into them.
		return url;
	}

	public String encodeRedirectURL(String url)
	{
		return url;
	}

	public String encodeUrl(String url)
	{
		return url;
	}

	public String encodeRedirectUrl(String url)
	{
		return url;
	}

	public void sendError(int sc, String msg) throws IOException
	{
	}

	public void sendError(int sc) throws IOException
	{
	}

	public void sendRedirect(String location) throws IOException
	{
	}

	public void setDateHeader(String name, long date)
	{
	}

	public void addDateHeader(String name, long date)
	{
	}

	public void setHeader(String name, String value)
	{
	}

	public void addHeader(String name, String value)
	{
	}

	public void setIntHeader(String name, int value)
	{
	}

	public void addIntHeader(String name, int value)
	{
	}

	public void setStatus(int sc)
	{
	}

	public void setStatus(int sc, String sm)
	{
	}
}
