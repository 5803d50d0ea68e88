/*
 * Captures written characters into an in-memory string only between startBuffer and endBuffer,
 * discarding writes made outside that window.
 */
package jex.web.ext.writer;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

public class ActionWriter extends Writer {
	StringWriter _writer = null;
	private boolean _bStartBuffer = false;
	public ActionWriter(){
		_writer = new StringWriter();
	}
	

	public void flush() throws IOException {
		 _writer.flush();
	}

	public void write(char[] cbuf, int off, int len) throws IOException {
		
		// Writes made before startBuffer or after endBuffer are silently dropped.
		if(_bStartBuffer){
			_writer.write(cbuf, off, len);
		}
		
	}
	
	public void startBuffer(){
		_bStartBuffer = true;
		// Clearing here means each capture starts empty, so toString returns only the latest
		// buffered span.
		_writer.getBuffer().setLength(0);
	}
	
	public void endBuffer(){
		_bStartBuffer = false;
	}
	 
	public String toString(){
		 return _writer.toString();
	 }

	public void close() throws IOException {
		_writer.getBuffer().setLength(0);
	}
}
