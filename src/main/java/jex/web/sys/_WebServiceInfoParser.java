/*
 * Holds one shared parser so WebServiceInfo can load its settings through a static call to the
 * inherited loadConfig.
 */
package jex.web.sys;

import jex.sys.info.impl.ServiceInfo;
import jex.sys.info.impl._ServiceInfoParser;
import jex.util.config.Config;

class _WebServiceInfoParser extends _ServiceInfoParser {

	private static _WebServiceInfoParser _instance = new _WebServiceInfoParser();

	public static _WebServiceInfoParser getInstance() {
		return _instance;
	}

	public static void parser(ServiceInfo info, Config config) {
		getInstance().loadConfig(info, config);
	}

	protected _WebServiceInfoParser() {
		super();
	}
}
