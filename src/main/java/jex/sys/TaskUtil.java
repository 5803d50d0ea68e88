package jex.sys;

import jex.sys.perform.impl.PerformBCS_LOCAL;

/**
 * Answers how BCS services run: as Java classes (true) or as JSP pages (false), as the BCS performer says.
 */
public class TaskUtil
{
	private static volatile PerformBCS_LOCAL _performerBCS = null;

	/** False until a BCS performer is set; the web one (PerformBCS_WEB) answers false as well. */
	public static boolean isClassTypeBCS()
	{
		PerformBCS_LOCAL performer = _performerBCS;
		return performer != null && performer.isClassTypeBCS();
	}

	static PerformBCS_LOCAL getBCSPerformer()
	{
		return _performerBCS;
	}

	static void setBCSPerformer(PerformBCS_LOCAL performer)
	{
		_performerBCS = performer;
	}
}
