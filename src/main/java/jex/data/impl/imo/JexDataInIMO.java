package jex.data.impl.imo;

import jex.data.AbstractJexData;
import jex.data.JexData;
import jex.data.item.DataItem;
import jex.data.rule.RuleIMO;
import jex.enums.JexDataType;
import jex.enums.JexIOType;
import jex.enums.JexState;
import jex.util.DomainUtil;

/**
 * Input of an IMO call: the I/O with the target system is done by including the page
 * &lt;prefix&gt;/&lt;target&gt;/&lt;id&gt;&lt;suffix&gt;, which reads this input and sets the result (a JexDataOutIMO).
 */
public class JexDataInIMO extends AbstractJexData
{
	private static final long serialVersionUID = 6404218765139430841L;

	private final RuleIMO _rule;

	private JexState _state;

	public JexDataInIMO(RuleIMO rule)
	{
		super(rule == null ? null : rule.getId(), JexDataType.IMO);
		_rule = rule;
	}

	protected DataItem[] _getDataItems()
	{
		return _rule == null ? DomainUtil.ZERO_ITEM : _rule.getInputDataItems();
	}

	public JexIOType _getIOType()
	{
		return JexIOType.INPUT;
	}

	protected JexData createReverseDataImpl()
	{
		return new JexDataOutIMO(_rule);
	}

	/** The state of the call (INIT, RUNNABLE, SHUTDOWN, TERMINATED). */
	public void _setState(JexState state)
	{
		_state = state;
	}

	/** The IMO target (the rule's target), the page folder. */
	public String _getTarget()
	{
		return _rule == null ? null : _rule.getTarget();
	}
}
