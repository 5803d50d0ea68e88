package jex.adapter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Base of filters in front of an external-system adapter: while the adapter is available requests go to
 * doFilterImpl, otherwise to disable(request, response, code, message).
 * Init-parameters: {@code available} (true/false or Y/N, default true), {@code code} (default JEXS0000000)
 * and {@code message} handed to disable.
 */
public abstract class AdapterFilter implements Filter
{
	private boolean _available = true;
	private String _code = "JEXS0000000";
	private String _message = "adapter not available";

	public AdapterFilter()
	{
	}

	public void init(FilterConfig config) throws ServletException
	{
		// A null config keeps the defaults: available, code JEXS0000000, message "adapter not
		// available".
		if (config == null)
			return;
		String available = config.getInitParameter("available");
		if (available != null)
			_available = !("false".equalsIgnoreCase(available.trim()) || "N".equalsIgnoreCase(available.trim()));
		if (config.getInitParameter("code") != null)
			_code = config.getInitParameter("code");
		if (config.getInitParameter("message") != null)
			_message = config.getInitParameter("message");
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		// The flag is set only in init, so a change of availability takes effect only after the
		// filter is initialised again.
		if (_available)
			doFilterImpl(request, response, chain);
		else
			disable(request, response, _code, _message);
	}

	public void destroy()
	{
	}

	public abstract void doFilterImpl(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException;

	public abstract void disable(ServletRequest request, ServletResponse response, String code, String messages) throws IOException, ServletException;
}
