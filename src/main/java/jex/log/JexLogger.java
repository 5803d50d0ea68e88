package jex.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger of the framework over java.util.logging: debug = FINE, info = INFO, error = SEVERE.
 * The arguments of a call are concatenated; a Throwable among them goes with the record.
 */
public class JexLogger
{
	private final Logger _logger;

	/** class shown as the source of the records */
	private final String _strSource;

	JexLogger(Logger logger, String source)
	{
		_logger = logger;
		_strSource = source;
	}

	public boolean isDebug()
	{
		return _logger.isLoggable(Level.FINE);
	}

	public boolean isInfo()
	{
		return _logger.isLoggable(Level.INFO);
	}

	public boolean isError()
	{
		return _logger.isLoggable(Level.SEVERE);
	}

	public void debug(Object... args)
	{
		log(Level.FINE, args);
	}

	public void info(Object... args)
	{
		log(Level.INFO, args);
	}

	public void error(Object... args)
	{
		log(Level.SEVERE, args);
	}

	private void log(Level level, Object[] args)
	{
		if (!_logger.isLoggable(level))
		{
			return;
		}
		StringBuilder sb = new StringBuilder();
		Throwable thrown = null;
		if (args == null)
		{
			sb.append("null");
		}
		else
		{
			for (Object arg : args)
			{
				sb.append(String.valueOf(arg));
				if (thrown == null && arg instanceof Throwable)
				{
					thrown = (Throwable) arg;
				}
			}
		}
		_logger.logp(level, _strSource, null, sb.toString(), thrown);
	}
}
