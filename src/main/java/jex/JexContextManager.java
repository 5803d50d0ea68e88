/*
 * Keeps a static list of lifecycle listeners and fires them in registration order. The
 * copy-on-write list lets each pass walk a snapshot, so a listener that adds or removes listeners
 * while firing does not disturb the current pass. A listener that throws is logged and the rest
 * still run.
 */
package jex;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jex.log.JexLogFactory;
import jex.log.JexLogger;

/**
 * Static registry of the JEX lifecycle listeners; listeners may remove themselves while being fired.
 */
public class JexContextManager
{
	private static final JexLogger LOG = JexLogFactory.getLogger(JexContextManager.class);

	private static final List<IContextListener> _listeners = new CopyOnWriteArrayList<IContextListener>();

	public static void addContextListener(IContextListener listener)
	{
		// Null is ignored; the same listener added twice is fired twice.
		if (listener != null)
		{
			_listeners.add(listener);
		}
	}

	public static void removeContextListener(IContextListener listener)
	{
		_listeners.remove(listener);
	}

	public static void fireContextInitialized()
	{
		for (IContextListener listener : _listeners)
		{
			// Catching Throwable keeps one failing listener from stopping the rest.
			try
			{
				listener.contextInitialized();
			}
			catch (Throwable t)
			{
				LOG.error("contextInitialized failed : ", listener, t);
			}
		}
	}

	public static void fireContextDestroyed()
	{
		for (IContextListener listener : _listeners)
		{
			try
			{
				listener.contextDestroyed();
			}
			catch (Throwable t)
			{
				LOG.error("contextDestroyed failed : ", listener, t);
			}
		}
	}
}
