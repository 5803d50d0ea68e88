/*
 * Passes a DataRuleIMO straight to the RuleSVC constructor and adds no behavior of its own.
 */
package jex.web.sys.plugin.extension.rule;

import jex.data.rule.RuleSVC;
import jex.data.rule.data.DataRuleIMO;

/**
 * 外部插件规则
 */
public class ExtRuleInfo extends RuleSVC {
	private static final long serialVersionUID = -8577511545069790233L;

	public ExtRuleInfo(DataRuleIMO dataInfo) {
		super(dataInfo);
	}
}
