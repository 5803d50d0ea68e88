package jex.lib.com.oreilly.servlet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;

import jex.lib.com.oreilly.servlet.multipart.FileRenamePolicy;
import jex.lib.com.oreilly.servlet.multipart.FileUploadPolicy;

/**
 * A parsed multipart/form-data request: a small replacement, with only the members MultipartUtil calls, of the
 * maker's fork of the oreilly multipart library (not to be had); parsing by commons-fileupload's streaming API.
 * Form fields become parameters; each file part with a file name is checked by the upload policy,
 * saved in the save directory under the name the rename policy gives, checked again, and recorded.
 */
public class MultipartRequest
{
	private final Map<String, List<String>> _parameters = new LinkedHashMap<String, List<String>>();
	private final Map<String, List<UploadedFile>> _files = new LinkedHashMap<String, List<UploadedFile>>();

	/**
	 * Parses the request now.
	 * @throws IOException the body is larger than maxPostSize, is not multipart, cannot be read or saved,
	 * or the upload policy refused a file
	 */
	public MultipartRequest(HttpServletRequest request, String saveDirectory, int maxPostSize, String encoding, FileRenamePolicy renamePolicy, FileUploadPolicy uploadPolicy) throws IOException
	{
		File dir = new File(saveDirectory);
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new IOException("Not a directory: " + saveDirectory);

		ServletFileUpload upload = new ServletFileUpload();
		upload.setSizeMax(maxPostSize);
		if (encoding != null)
			upload.setHeaderEncoding(encoding);
		try
		{
			FileItemIterator it = upload.getItemIterator(request);
			while (it.hasNext())
			{
				FileItemStream item = it.next();
				String field = item.getFieldName();
				InputStream in = item.openStream();
				try
				{
					if (item.isFormField())
					{
						String value = encoding != null ? Streams.asString(in, encoding) : Streams.asString(in);
						List<String> values = _parameters.get(field);
						if (values == null)
						{
							values = new ArrayList<String>();
							_parameters.put(field, values);
						}
						values.add(value);
						continue;
					}
					String fileName = baseName(item.getName());
					if (fileName == null)
						continue;
					if (uploadPolicy != null)
						uploadPolicy.preCheck(request, field, fileName);
					File file = new File(dir, fileName);
					if (renamePolicy != null)
						file = renamePolicy.rename(file);
					OutputStream out = new FileOutputStream(file);
					boolean saved = false;
					try
					{
						Streams.copy(in, out, false);
						saved = true;
					}
					finally
					{
						out.close();
						if (!saved)
							file.delete();
					}
					if (uploadPolicy != null)
						uploadPolicy.postCheck(request, field, fileName, file);
					List<UploadedFile> files = _files.get(field);
					if (files == null)
					{
						files = new ArrayList<UploadedFile>();
						_files.put(field, files);
					}
					files.add(new UploadedFile(fileName, file));
				}
				finally
				{
					in.close();
				}
			}
		}
		catch (FileUploadException e)
		{
			throw new IOException(e.getMessage(), e);
		}
	}

	/** The client's file name without any path; null when no file was chosen. */
	private static String baseName(String name)
	{
		if (name == null)
			return null;
		name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		return name.length() == 0 ? null : name;
	}

	public Enumeration getParameterNames()
	{
		return Collections.enumeration(_parameters.keySet());
	}

	public String[] getParameterValues(String name)
	{
		List<String> values = _parameters.get(name);
		return values == null ? null : values.toArray(new String[values.size()]);
	}

	/**
	 * Names of the fields that brought a file; null when none did.
	 */
	public Enumeration getFileNames()
	{
		return _files.isEmpty() ? null : Collections.enumeration(_files.keySet());
	}

	public UploadedFile[] getFiles(String name)
	{
		List<UploadedFile> files = _files.get(name);
		return files == null ? null : files.toArray(new UploadedFile[files.size()]);
	}
}
