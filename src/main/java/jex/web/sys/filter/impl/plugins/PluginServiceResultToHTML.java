/*
 * An HTML result renderer that uses a PluginTaskUtil, built from its config converted to a map, as
 * its service helper.
 */
package jex.web.sys.filter.impl.plugins;

import jex.web.sys.filter.impl.execute.FilterServiceUtil;
import jex.web.sys.filter.impl.execute.WebServiceResultToHTML;
import jex.web.util.WebUtil;

public class PluginServiceResultToHTML extends WebServiceResultToHTML {
	@Override
	protected FilterServiceUtil createServiceUtil() {
		return new PluginTaskUtil(WebUtil.toMap(getConfig()));
	}
}
