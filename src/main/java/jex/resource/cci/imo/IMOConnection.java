package jex.resource.cci.imo;

import jex.data.JexData;
import jex.data.JexDataList;
import jex.resource.ResourceSpec;

/**
 * Connection to a target system exchanging JexData (IMO). The constructor does not call initiation():
 * subclass field initialisers run after it; the creator calls initiation() once the object is built.
 */
public abstract class IMOConnection
{
	private final ResourceSpec _spec;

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

	public abstract JexData executeImpl(JexData data) throws Throwable;

	protected abstract JexDataList<JexData> executeListImpl(JexData data) throws Throwable;
}
