/*
 * A PrintWriter subtype whose constructors each pass their arguments unchanged to the matching
 * PrintWriter constructor, so writing, flushing and error reporting behave exactly as in
 * PrintWriter.
 */
package jex.web.ext.writer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

public class PausePrintWriter extends PrintWriter{
	
	public PausePrintWriter(Writer out) {
		super(out);
	}	

	public PausePrintWriter(OutputStream out) {
		super(out);
	}
	
	/**
	 * The named file is created or truncated; FileNotFoundException is thrown if it cannot be
	 * opened.
	 */
	public PausePrintWriter(String fileName) throws FileNotFoundException {
		super(fileName);
	}
	
	public PausePrintWriter(File file) throws FileNotFoundException {
		super(file);
	}

	  
	/**
	 * With autoFlush true, println, printf and format flush the underlying writer.
	 */
	public PausePrintWriter(Writer out, boolean autoFlush) {
		super(out, autoFlush);
	}
	public PausePrintWriter(OutputStream out, boolean autoFlush) {
		super(out, autoFlush);
	}
	 
	/**
	 * csn names the charset used to encode output; an unsupported name raises
	 * UnsupportedEncodingException.
	 */
	public PausePrintWriter(String fileName, String csn)
			throws FileNotFoundException, UnsupportedEncodingException {
		super(fileName, csn);
	}

	 
	public PausePrintWriter(File file, String csn)
			throws FileNotFoundException, UnsupportedEncodingException {
		super(file, csn);
	}
}
