package jex.util.date;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Current date/time as text.
 */
public class DateTime
{
	private static final DateTime _instance = new DateTime();

	public static DateTime getInstance()
	{
		return _instance;
	}

	/**
	 * Now, formatted with a SimpleDateFormat pattern (e.g. yyyyMMdd).
	 */
	public String getDate(String format)
	{
		return new SimpleDateFormat(format).format(new Date());
	}
}
