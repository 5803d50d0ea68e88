package jex.lib.com.oreilly.servlet.multipart;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * Checks an uploaded file: preCheck before it is written (throw to refuse it), postCheck after.
 */
public interface FileUploadPolicy
{
	void preCheck(HttpServletRequest request, String fieldName, String fileName) throws IOException;

	void postCheck(HttpServletRequest request, String fieldName, String fileName, File file) throws IOException;
}
