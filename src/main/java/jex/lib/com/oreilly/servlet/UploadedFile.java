package jex.lib.com.oreilly.servlet;

import java.io.File;

/**
 * A file received by {@link MultipartRequest}: the client's file name and the saved file.
 */
public class UploadedFile
{
	private final String _originalFileName;
	private final File _file;

	UploadedFile(String originalFileName, File file)
	{
		_originalFileName = originalFileName;
		_file = file;
	}

	public String getOriginalFileName()
	{
		return _originalFileName;
	}

	public File getFile()
	{
		return _file;
	}
}
