/*
 * A servlet output stream that accepts each byte written to it and discards it.
 */
package jex.sys.perform.impl.v30;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

public class DummyOutputStream extends ServletOutputStream
{

	@Override
	public void write(int b) throws IOException {
		//noting write
	}

}
