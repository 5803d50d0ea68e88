package jex.resource;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jex.enums.JexTransactionType;
import jex.log.JexLogFactory;
import jex.log.JexLogger;

/**
 * Resources of one JexContext. This layer registers no transactional resources, so commit and rollback
 * have nothing to finish; close() releases the ext resources (Closeable.close(), File.delete()), newest first.
 */
public class ResourceManager
{
	private static final JexLogger LOG = JexLogFactory.getLogger(ResourceManager.class);

	private final JexTransactionType _type;

	private final List<Object> _extResources = new ArrayList<Object>();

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
