package jex.data.loader;

import jex.data.impl.bcs.JexDataInBCS;
import jex.data.impl.ido.JexDataInIDO;
import jex.data.impl.imo.JexDataInIMO;
import jex.data.rule.RuleBCS;
import jex.data.rule.RuleIDO;
import jex.data.rule.RuleIMO;
import jex.enums.JexServiceType;
import jex.exception.JexException;
import jex.sys.JexSystem;

/**
 * Creates input data from the global service definitions (JexSystem.getServiceInfo); an unknown id throws
 * JexRuntimeException JEXS3000001. The boolean flag has no known meaning and is ignored.
 */
public class JexDataCreator
{
	private JexDataCreator()
	{
	}

	public static JexDataInIDO createIDOData(String id, boolean flag) throws JexException
	{
		return new JexDataInIDO((RuleIDO) JexSystem.getServiceInfo(JexServiceType.IDO, id).getRule());
	}

	public static JexDataInIMO createIMOData(String id, boolean flag) throws JexException
	{
		return new JexDataInIMO((RuleIMO) JexSystem.getServiceInfo(JexServiceType.IMO, id).getRule());
	}

	public static JexDataInBCS createBCSData(String id, boolean flag) throws JexException
	{
		return new JexDataInBCS((RuleBCS) JexSystem.getServiceInfo(JexServiceType.BCS, id).getRule());
	}
}
