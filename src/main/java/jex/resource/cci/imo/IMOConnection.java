package jex.resource.cci.imo;

import jex.data.JexData;
import jex.data.JexDataList;
import jex.resource.ResourceSpec;

/**
 * Connection to a target system exchanging JexData (IMO). The constructor does not call initiation():
 * subclass field initialisers run after it; execute() calls it before the first call.
 */
public abstract class IMOConnection
{
	private final ResourceSpec _spec;

	private boolean _bInitiated = false;

	public IMOConnection(ResourceSpec spec)
	{
		_spec = spec;
	}

	protected void initiation()
	{
	}

	public ResourceSpec getSpec()
	{
		return _spec;
	}

	/** Runs data on the target; initiation() comes before the first call. */
	public JexData execute(JexData data) throws Throwable
	{
		synchronized (this)
		{
			if (!_bInitiated)
			{
				initiation();
				_bInitiated = true;
			}
		}
		return executeImpl(data);
	}

	public abstract JexData executeImpl(JexData data) throws Throwable;

	protected abstract JexDataList<JexData> executeListImpl(JexData data) throws Throwable;
}
