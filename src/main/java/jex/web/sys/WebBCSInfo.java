/*
 * After the base BCSInfo initiation from config, the action file is resolved through
 * WebServiceInfoUtil.getActionFile and kept for getAction; isInitTaskClass returns false.
 */
package jex.web.sys;

import jex.sys.info.impl.BCSInfo;
import jex.util.config.Config;

/**
 * 웹 쪽에서 사용될 BCS 서비스 정보를 정의한다.
 * 
 *
 */
public class WebBCSInfo extends BCSInfo {
	private static final long serialVersionUID = -6598086276932780305L;
	private String _strAction = null;

	public WebBCSInfo() {
	}

	public void initiation(Config config) {
		super.initiation(config);
		loadFileInfo();
	}
	
	protected void loadFileInfo() {
		_strAction = WebServiceInfoUtil.getActionFile(this);
	}
	
	public String getAction() {
		return _strAction;
	}
	
	public boolean isInitTaskClass() {
		return false;
	}
}
