package jex.data.impl;

import java.io.File;
import java.util.UUID;

/**
 * An uploaded (or downloaded) file: the stored file with its original name and a UUID that stands for it in the
 * request parameters; several files under one key form a chain root → child → …
 */
public class JexDataFile extends File
{
	private static final long serialVersionUID = -3467012740525734592L;

	private final String _uuid = UUID.randomUUID().toString();

	private final String _fileName;

	private final JexDataFile _parent;

	private JexDataFile _child;

	/** A file following parent (null for the first) in the chain of one key. */
	public JexDataFile(JexDataFile parent, String fileName, File file)
	{
		super(file.getAbsolutePath());
		_fileName = fileName;
		_parent = parent;
		if (parent != null)
			parent._child = this;
	}

	public JexDataFile(String fileName, File file)
	{
		this(null, fileName, file);
	}

	public String getUUId()
	{
		return _uuid;
	}

	/** The original file name (getName() is the stored file's). */
	public String getFileName()
	{
		return _fileName;
	}

	public JexDataFile getRootFile()
	{
		JexDataFile root = this;
		while (root._parent != null)
			root = root._parent;
		return root;
	}

	public JexDataFile getChildFile()
	{
		return _child;
	}
}
