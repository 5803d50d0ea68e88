package jex.lib.com.oreilly.servlet.multipart;

import java.io.File;

/**
 * Chooses the file an uploaded file is saved as (a unique file in the same directory).
 */
public interface FileRenamePolicy
{
	File rename(File f);
}
