package jex.resource;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jex.enums.JexTransactionType;
import jex.exception.JexRuntimeException;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.resource.cci.imo.IMOConnection;
import jex.sys.JexSystemClassManager;
import jex.sys.JexSystemConfig;

/**
 * Resources of one JexContext. This layer registers no transactional resources, so commit and rollback
 * have nothing to finish; close() releases the ext resources (Closeable.close(), File.delete()), newest first.
 */
public class ResourceManager
{
	private static final JexLogger LOG = JexLogFactory.getLogger(ResourceManager.class);

	private final JexTransactionType _type;

	private final List<Object> _extResources = new ArrayList<Object>();

	private final Map<String, IMOConnection> _connections = new HashMap<String, IMOConnection>();

	public ResourceManager(JexTransactionType type)
	{
		_type = type;
	}

	/** A resource released when the context closes: a Closeable or a (temporary) File. */
	public synchronized void addExtResource(Object resource)
	{
		if (resource != null && !_extResources.contains(resource))
		{
			_extResources.add(resource);
		}
	}

	/** The connection of resource id, declared in the system config as {@code <resource><id class="..." (attributes)/></resource>}; one per manager. */
	public synchronized IMOConnection getConnection(String id)
	{
		IMOConnection result = _connections.get(id);
		if (result == null)
		{
			Map<String, String> attributes = JexSystemConfig.getAttributes("resource/" + id);
			if (attributes == null)
			{
				throw new JexRuntimeException("JEXS0000000", "resource [" + id + "] is not configured");
			}
			try
			{
				result = (IMOConnection) JexSystemClassManager.getClass(attributes.get("class")).getConstructor(ResourceSpec.class)
						.newInstance(new ResourceSpec(id, attributes));
			}
			catch (Exception e)
			{
				throw new JexRuntimeException(e);
			}
			_connections.put(id, result);
		}
		return result;
	}

	public void commit()
	{
	}

	public void rollback()
	{
		if (LOG.isDebug())
		{
			LOG.debug("rollback requested (", _type, " transaction, no transactional resource)");
		}
	}

	public void close()
	{
		List<Object> resources;
		synchronized (this)
		{
			resources = new ArrayList<Object>(_extResources);
			_extResources.clear();
		}

		for (int i = resources.size() - 1; i >= 0; i--)
		{
			Object resource = resources.get(i);
			try
			{
				if (resource instanceof Closeable)
				{
					((Closeable) resource).close();
				}
				else if (resource instanceof File && ((File) resource).exists() && !((File) resource).delete())
				{
					LOG.error("ext resource not deleted : ", resource);
				}
			}
			catch (Throwable t)
			{
				LOG.error("ext resource not released : ", resource, t);
			}
		}
	}
}
