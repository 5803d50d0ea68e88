/*
 * Test request validator: init takes the "prefix" parameter from the config, and validation either
 * refuses NAME=nobody with a business exception or returns a wrapper whose NAME values carry that
 * prefix. Only getParameterValues is overridden, so getParameter still gives the unprefixed value.
 */
package jex.web.exe;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import jex.web.exception.JexWebBIZException;
import jex.web.sys.exe.IWebRequestValidator;

/** Test validator: refuses NAME=nobody, otherwise serves a request whose NAME carries the configured prefix. */
public class PrefixValidator implements IWebRequestValidator
{
	private String _prefix;

	public void init(Map<String, String> params)
	{
		_prefix = params.get("prefix");
	}

	public HttpServletRequest validation(HttpServletRequest request) throws JexWebBIZException
	{
		if ("nobody".equals(request.getParameter("NAME")))
		{
			throw new JexWebBIZException("SAMPLE0003", "Refused by the validator");
		}
		return new HttpServletRequestWrapper(request)
		{
			@Override
			public String[] getParameterValues(String name)
			{
				String[] values = super.getParameterValues(name);
				// Keeps only the first value: NAME=kim&NAME=lee with prefix "Mr. " gives ["Mr.
				// kim"]; a missing NAME stays null.
				return "NAME".equals(name) && values != null ? new String[] { _prefix + values[0] } : values;
			}
		};
	}
}
