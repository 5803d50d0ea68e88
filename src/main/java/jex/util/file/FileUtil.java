package jex.util.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jex.util.StreamUtil;

/**
 * File helpers: temporary directories, recursive delete and move, file listing by extension, unzip.
 */
public class FileUtil
{
	/**
	 * Creates a new, unique directory prefix…suffix in dir (the system temp directory if dir is null).
	 */
	public static File createTempDirectory(String prefix, String suffix, String dir) throws IOException
	{
		File fileDir = dir == null ? null : new File(dir);
		if (fileDir != null && !fileDir.isDirectory() && !fileDir.mkdirs())
		{
			throw new IOException("cannot create " + fileDir);
		}
		File result = File.createTempFile(prefix, suffix, fileDir);
		if (!result.delete() || !result.mkdir())
		{
			throw new IOException("cannot create directory " + result);
		}
		return result;
	}

	/**
	 * Deletes file, a directory with all its content (links are not followed); never throws.
	 *
	 * @return true if it is gone
	 */
	public static boolean delete(File file)
	{
		if (file == null)
		{
			return false;
		}
		File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				delete(child);
			}
		}
		return file.delete() || !file.exists();
	}

	/**
	 * @return the files in dir (and below if recursive) whose names end with one of ext (any case;
	 *         all files if no ext is given), null if dir is no directory
	 */
	public static File[] getFiles(File dir, boolean recursive, String... ext)
	{
		if (dir == null || !dir.isDirectory())
		{
			return null;
		}
		List<File> result = new ArrayList<File>();
		collectFiles(dir, recursive, ext, result);
		return result.toArray(new File[result.size()]);
	}

	private static void collectFiles(File dir, boolean recursive, String[] ext, List<File> result)
	{
		File[] files = dir.listFiles();
		if (files == null)
		{
			return;
		}
		for (File file : files)
		{
			if (file.isDirectory())
			{
				if (recursive)
				{
					collectFiles(file, true, ext, result);
				}
				continue;
			}
			if (ext == null || ext.length == 0)
			{
				result.add(file);
				continue;
			}
			String strName = file.getName();
			for (String strExt : ext)
			{
				if (strExt != null && strName.regionMatches(true, strName.length() - strExt.length(), strExt, 0, strExt.length()))
				{
					result.add(file);
					break;
				}
			}
		}
	}

	/**
	 * Extracts every entry of zip below targetDir.
	 */
	public static void unZipFile(File zip, File targetDir) throws IOException
	{
		String strRoot = targetDir.getCanonicalPath() + File.separator;
		ZipFile zipFile = new ZipFile(zip);
		try
		{
			for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements();)
			{
				ZipEntry entry = entries.nextElement();
				File target = new File(targetDir, entry.getName());
				if (!(target.getCanonicalPath() + File.separator).startsWith(strRoot))
				{
					throw new IOException("zip entry outside the target: " + entry.getName());
				}
				if (entry.isDirectory())
				{
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				InputStream in = zipFile.getInputStream(entry);
				OutputStream out = new FileOutputStream(target);
				try
				{
					StreamUtil.copyStream(in, out, -1);
				}
				finally
				{
					out.close();
					in.close();
				}
			}
		}
		finally
		{
			zipFile.close();
		}
	}

	/**
	 * Moves a file or directory: rename, else copy and delete.
	 */
	public static void move(File from, File to) throws IOException
	{
		if (to.getParentFile() != null)
		{
			to.getParentFile().mkdirs();
		}
		if (from.renameTo(to))
		{
			return;
		}
		copy(from, to);
		delete(from);
	}

	private static void copy(File from, File to) throws IOException
	{
		if (!from.isDirectory())
		{
			Files.copy(from.toPath(), to.toPath());
			return;
		}
		if (!to.isDirectory() && !to.mkdirs())
		{
			throw new IOException("cannot create " + to);
		}
		File[] children = from.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				copy(child, new File(to, child.getName()));
			}
		}
	}
}
