/*
 * Describes a web service: initiation loads the common service settings through the web parser,
 * then reads a login flag and resolves the action and view file paths. Each path stays null when
 * its file is missing or its lookup is turned off.
 */
package jex.web.sys;

import jex.JexContext;
import jex.data.JexData;
import jex.enums.JexDataType;
import jex.enums.JexServiceType;
import jex.sys.JexSystemConfig;
import jex.sys.info.impl.ServiceInfo;
import jex.util.StringUtil;
import jex.util.config.Config;
import jex.web.JexContextWeb;

public class WebServiceInfo extends ServiceInfo {

	private static final long serialVersionUID = -8694549343578905178L;

	public static final String KEY_DEFAULT_VIEWER = "default";

	public static final String KEY_USER_LOG_IN = "login";

	public static final String KEY_VIEW_USE_YN = "viewUseYn";

	public static final String KEY_ACT_USE_YN = "actUseYn";

	public static final String KEY_USER_DEVICE = "_USER_DEVICE_";

	private String _strAction = null;

	private String _strView = null;

	private boolean _bLogIn = false;

	@Override
	public void initiation(Config config) {
		_WebServiceInfoParser.parser(this, config);

		if (config != null) {
			// The login flag defaults to false when the key is absent.
			_bLogIn = StringUtil.toBoolean(config.get("jex", KEY_USER_LOG_IN), false);

			loadFileInfo(config);
		}
	}

	protected void loadFileInfo(Config config) {

		if (config != null) {
			String strTmp = config.get("jex", KEY_VIEW_USE_YN);
			// Each lookup is on unless its key turns it off; with no config, both paths are
			// resolved.
			if (StringUtil.toBoolean(strTmp, true)) {
				_strView = WebServiceInfoUtil.getViewFile(this);
			}

			strTmp = config.get("jex", KEY_ACT_USE_YN);
			if (StringUtil.toBoolean(strTmp, true)) {
				_strAction = WebServiceInfoUtil.getActionFile(this);
			}
		} else {
			_strAction = WebServiceInfoUtil.getActionFile(this);
			_strView = WebServiceInfoUtil.getViewFile(this);
		}
	}

	public boolean isLoginSvc() {
		return _bLogIn;
	}

	public String getAction() {
		return _strAction;
	}

	public String getView() {
		return _strView;
	}

	@Override
	public JexServiceType getServiceType() {
		return JexServiceType.WSVC;
	}

	public Config getConfig() {
		// Returns the global system configuration, not the Config passed to initiation.
		return JexSystemConfig.getInstance().getConfig();
	}

	@Override
	public JexContext createContext(JexData input) {
		return JexContextWeb.getContext(this, input);
	}

	@Override
	public boolean isInitTaskClass() {
		return false;
	}

	@Override
	public String getForceTarget(JexDataType dataType) {
		return null;
	}
}
