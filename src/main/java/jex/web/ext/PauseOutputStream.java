/*
 * A servlet output stream whose single-byte write accepts and drops every byte.
 */
package jex.web.ext;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

public class PauseOutputStream
        extends ServletOutputStream {
    // Discards everything written
    public void write(int b)
            throws IOException {
    }
}
