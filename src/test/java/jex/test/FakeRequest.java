/*
 * Builds an HttpServletRequest as a dynamic proxy backed by the public fields of this object. A
 * test fills parameters, attributes, contentType and body, then calls create; the proxy reads
 * those fields on every call, so changes made after create are still seen.
 */
package jex.test;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

/** Test helper: an HttpServletRequest with parameters, attributes, content type and body, for the binding rules. */
public class FakeRequest
{
	public final Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();
	public final Map<String, Object> attributes = new HashMap<String, Object>();
	public String contentType;
	public byte[] body = new byte[0];

	public HttpServletRequest create()
	{
		// Each method not named in the switch answers null, which a proxy can return only where
		// the method's return type is an object type.
		return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> {
					switch (method.getName())
					{
					case "getParameterNames": return Collections.enumeration(parameters.keySet());
					case "getParameterValues": return parameters.get(args[0]);
					// getParameter answers the first value of the parameter, or null when the name
					// is absent.
					case "getParameter": return parameters.containsKey(args[0]) ? parameters.get(args[0])[0] : null;
					case "getAttribute": return attributes.get(args[0]);
					case "setAttribute": return attributes.put((String) args[0], args[1]);
					case "getContentType": return contentType;
					// The content length follows the current body, for example 5 for the five
					// bytes of "hello".
					case "getContentLength": return body.length;
					// Encoding is fixed at UTF-8, so bodies must be written in UTF-8.
					case "getCharacterEncoding": return "UTF-8";
					case "getInputStream": return stream();
					default: return null;
					}
				});
	}

	private ServletInputStream stream()
	{
		// Every getInputStream call makes a fresh stream over the body, so each reader starts at
		// its first byte.
		final ByteArrayInputStream in = new ByteArrayInputStream(body);
		return new ServletInputStream()
		{
			public int read()
			{
				return in.read();
			}

			public boolean isFinished()
			{
				// The stream counts as finished once no bytes remain to read.
				return in.available() == 0;
			}

			public boolean isReady()
			{
				return true;
			}

			public void setReadListener(javax.servlet.ReadListener listener)
			{
			}
		};
	}
}
