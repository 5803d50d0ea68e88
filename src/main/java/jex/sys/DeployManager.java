package jex.sys;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Redeploy of the service definitions: clears JexSystem's service cache and tells the listeners.
 */
public class DeployManager
{
	private static final List<IDepolyListener> _listeners = new CopyOnWriteArrayList<IDepolyListener>();

	public static void addDeployListener(IDepolyListener listener)
	{
		if (listener != null)
		{
			_listeners.add(listener);
		}
	}

	public static void redeploy()
	{
		JexSystem.clearServiceCache();
		for (IDepolyListener listener : _listeners)
		{
			listener.redepoly();
		}
	}
}
