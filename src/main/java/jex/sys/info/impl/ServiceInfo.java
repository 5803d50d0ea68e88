package jex.sys.info.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import jex.JexContext;
import jex.data.JexData;
import jex.data.impl.bcs.JexDataInBCS;
import jex.data.impl.ido.JexDataInIDO;
import jex.data.impl.imo.JexDataInIMO;
import jex.data.impl.svc.JexDataInSVC;
import jex.data.rule.AbstractRule;
import jex.data.rule.RuleBCS;
import jex.data.rule.RuleIDO;
import jex.data.rule.RuleIMO;
import jex.data.rule.RuleSVC;
import jex.enums.JexDataType;
import jex.enums.JexServiceType;
import jex.sys.JexSystem;
import jex.sys.info.IServiceInfo;
import jex.util.config.Config;

/**
 * A service definition (&lt;JEX home&gt;/xml/service/&lt;TYPE&gt;/&lt;TYPE&gt;.&lt;id&gt;.xml): id, name, package,
 * log level, attributes, the in/out rule and an optional Java task class.
 */
public class ServiceInfo implements IServiceInfo
{
	private static final long serialVersionUID = 1L;

	private static final _ServiceInfoParser PARSER = new _ServiceInfoParser();

	private final JexServiceType _type;

	private String _strId = null;

	private String _strName = null;

	String _strPackage = "";

	Level _logLevel = null;

	final Map<String, String> _attributes = new HashMap<String, String>();

	AbstractRule _rule = null;

	private Class<?> _serviceClass = null;

	private transient Method _serviceMethod = null;

	public ServiceInfo()
	{
		this(JexServiceType.SVC);
	}

	public ServiceInfo(JexServiceType type)
	{
		_type = type != null ? type : JexServiceType.SVC;
	}

	/** Parses a definition; config may be null. */
	public void initiation(Config config)
	{
		PARSER.loadConfig(this, config);
	}

	public String getId()
	{
		return _strId;
	}

	protected void setId(String id)
	{
		_strId = id;
	}

	public String getName()
	{
		return _strName;
	}

	protected void setName(String name)
	{
		_strName = name;
	}

	/** Never null. */
	public String getPakage()
	{
		return _strPackage != null ? _strPackage : "";
	}

	public JexServiceType getServiceType()
	{
		return _type;
	}

	public AbstractRule getRule()
	{
		return _rule;
	}

	/** Any other child of the definition's root; null if absent. */
	public String getAttribute(String key)
	{
		return _attributes.get(key);
	}

	/** A new input from the rule; null without a rule. */
	public JexData createInputData()
	{
		if (_rule == null)
		{
			return null;
		}

		JexServiceType type = getServiceType();
		if (type == JexServiceType.BCS)
		{
			return new JexDataInBCS((RuleBCS) _rule);
		}
		else if (type == JexServiceType.IMO)
		{
			return new JexDataInIMO((RuleIMO) _rule);
		}
		else if (type == JexServiceType.IDO)
		{
			return new JexDataInIDO((RuleIDO) _rule);
		}
		return new JexDataInSVC((RuleSVC) _rule);
	}

	/** The thread's context bound to this service and input. */
	public JexContext createContext(JexData input)
	{
		JexContext context = JexContext.getContext();
		context.setServiceInfo(this);
		if (input != null)
		{
			context.setServiceData(input);
		}
		return context;
	}

	public boolean isInitTaskClass()
	{
		return false;
	}

	/** Forced resource target for the data type; null: none. */
	public String getForceTarget(JexDataType dataType)
	{
		return null;
	}

	/** Null: default level. */
	public Level getServiceLogLevel()
	{
		return _logLevel;
	}

	public Class<?> getServiceClass()
	{
		return _serviceClass;
	}

	protected void setServiceClass(Class<?> serviceClass)
	{
		_serviceClass = serviceClass;
	}

	protected void setServiceMethod(Method method)
	{
		_serviceMethod = method;
	}

	/** Tasks are created per call: no singleton instance. */
	public Object getServiceInstance()
	{
		return null;
	}

	public InputStream getInputStream(JexServiceType type, String id) throws IOException
	{
		return new FileInputStream(getServiceFile(type, id));
	}

	public boolean hasService(JexServiceType type, String id)
	{
		return getServiceFile(type, id).isFile();
	}

	public void destory()
	{
		_serviceClass = null;
		_serviceMethod = null;
	}

	private static File getServiceFile(JexServiceType type, String id)
	{
		return new File(JexSystem.getJexHome(), "xml/service/" + type + "/" + type + "." + id + ".xml");
	}
}
