/*
 * Builds a data rule for a service, keyed by the service's id, with SVC data type and RULE rule
 * type.
 */
package jex.web.sys.plugin.extension.rule;

import jex.data.rule.RuleType;
import jex.data.rule.data.AbstractDataRule;
import jex.enums.JexDataType;
import jex.sys.info.IServiceInfo;

/**
 * 外部种件数据规则
 */
public class ExtDataRule extends AbstractDataRule {
	private static final long serialVersionUID = 5671352348543914866L;

	public ExtDataRule(IServiceInfo service) {
		// Reads the id from the service argument, so a null service fails here.
		super(service, service.getId(), JexDataType.SVC, RuleType.RULE, null);
	}
}
