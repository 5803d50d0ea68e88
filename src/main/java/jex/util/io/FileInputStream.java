package jex.util.io;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * A file's input stream; available() gives the bytes left to read (used as a Content-Length).
 */
public class FileInputStream extends java.io.FileInputStream
{
	public FileInputStream(File file) throws FileNotFoundException
	{
		super(file);
	}
}
