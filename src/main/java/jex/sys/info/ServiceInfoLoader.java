package jex.sys.info;

import java.io.IOException;
import java.io.InputStream;

import jex.enums.JexServiceType;
import jex.sys.BIZClassManager;
import jex.sys.JexSystem;
import jex.sys.info.impl.ServiceInfo;
import jex.util.config.impl.XMLConfig;

/**
 * Builds a service info of the class manager from a service definition stream.
 */
public class ServiceInfoLoader
{
	/** Null for a null stream. */
	public static IServiceInfo load(JexServiceType type, InputStream in) throws IOException
	{
		if (in == null)
		{
			return null;
		}

		XMLConfig config = new XMLConfig(in);
		BIZClassManager manager = JexSystem.getClassManager();
		IServiceInfo result = (manager != null ? manager : new BIZClassManager()).createServiceInfo(type);
		((ServiceInfo) result).initiation(config);
		return result;
	}
}
