package jex.sys.interceptor;

import java.io.IOException;

import jex.data.JexData;
import jex.sys.info.impl.ServiceInfo;

/**
 * Interceptors around a service run and around sending its output (JexContext.getInterceptorChain(); null when none).
 */
public interface InterceptorChain
{
	public void startService(ServiceInfo service, JexData input, Object[] args);

	public void endService(ServiceInfo service, JexData input, JexData result, Object[] args);

	public void endService(ServiceInfo service, JexData input, Throwable t, Object[] args);

	public void startSend(Object[] args) throws IOException;

	public void endSend(Object[] args) throws IOException;
}
