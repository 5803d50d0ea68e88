/*
 * Wraps a PrintWriter to count the characters written through it and to tell the current context's
 * interceptor chain when output starts and ends. The first write passes the writer and that first
 * buffer slice to startSend, and close calls endSend only if some write happened.
 */
package jex.web.ext.writer;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

import jex.JexContext;

public class ViweWriter extends Writer {

	private boolean _bStartWriter = false;
	private PrintWriter _writer = null;
	/**
	 * Sum of len over all writes, counted in characters.
	 */
	private long _lWriteSize = 0;
	
	public ViweWriter(PrintWriter writer){
		_writer = writer;
	}
	
	public long getWriteSize(){
		return _lWriteSize;
	}
	public void flush() throws IOException {
		_writer.flush();
	}

	public void write(char[] cbuf, int off, int len) throws IOException {
		// The flag is set before notifying, so startSend fires only once, even when the first
		// write has zero length.
		if(_bStartWriter == false ){
			_bStartWriter = true;
			final JexContext context = JexContext.getContext(false);
			if( context != null ){
				if(context.getInterceptorChain() != null ){
					context.getInterceptorChain().startSend(
							new Object[]{_writer, cbuf, off, len});
				}
			}
		}
		_lWriteSize += len;
		_writer.write(cbuf, off, len);
	}
	
	public String toString(){
		return _writer.toString();
	}
	
	public PrintWriter getPrintWriter(){
		return _writer;
	}
	
	public void close() throws IOException {
		if(_bStartWriter == true ){
			final JexContext context = JexContext.getContext(false);
			if( context != null ){
				if(context.getInterceptorChain() != null ){
					context.getInterceptorChain().endSend(new Object[]{_writer});
				}
			}
		}
	}
}
