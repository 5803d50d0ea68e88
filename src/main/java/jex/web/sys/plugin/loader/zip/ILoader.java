/*
 * Package-private contract to check for a named resource, open its stream, or destroy the loader.
 */
package jex.web.sys.plugin.loader.zip;

import java.io.IOException;
import java.io.InputStream;

interface ILoader {
	boolean hasResource(String name);
	
	InputStream getInputStream(String name) throws IOException;
	
	void destroy();
}
