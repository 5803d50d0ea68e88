package jex.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jex.data.JexData;
import jex.data.JexDataList;
import jex.data.item.DataItem;
import jex.exception.IJexExceptionInfo2;
import jex.exception.JexBIZException;
import jex.exception.JexSubException;
import jex.json.JSONArray;
import jex.json.JSONObject;
import jex.json.parser.JSONParser;

/**
 * Helpers over JexData: field access and the error model. Errors are attributes (_ERROR_CODE_, _ERROR_MESSAGE_,
 * ERROR_THROWABLE_, _ERROR_SUB_ = list of {_C_, _M_} maps); a plain Map holds them in its "attribute" map.
 * Every method accepts null data.
 */
public class DomainUtil
{
	public static final DataItem[] ZERO_ITEM = new DataItem[0];

	private static final String ATTRIBUTE = "attribute";
	private static final String ERROR_CODE = "_ERROR_CODE_";
	private static final String ERROR_MESSAGE = "_ERROR_MESSAGE_";
	private static final String ERROR_THROWABLE = "ERROR_THROWABLE_";
	private static final String ERROR_SUB = "_ERROR_SUB_";

	private DomainUtil()
	{
	}

	/** Marks data as failed: code and message (null as ""), and t if given; isError holds afterwards. */
	public static void setErrorData(Map<String, Object> data, String code, String msg, Throwable t)
	{
		if (data == null)
			return;
		setError(data, ERROR_CODE, code == null ? "" : code);
		setError(data, ERROR_MESSAGE, msg == null ? "" : msg);
		if (t != null)
			setError(data, ERROR_THROWABLE, t);
	}

	/** As setErrorData with e's code, message and e itself, plus its sub-exceptions under _ERROR_SUB_. */
	public static void setErrorData(Map<String, Object> data, JexBIZException e)
	{
		if (data == null || e == null)
			return;
		setErrorData(data, e.getCode(), e.getMessage(), e);
		if (e.getSubExceptionSize() < 1)
			return;
		List<Map<String, Object>> subs = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < e.getSubExceptionSize(); i++)
		{
			JexSubException sub = e.getSubException(i);
			if (sub == null)
				continue;
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("_C_", sub.getCode());
			map.put("_M_", sub.getMessage());
			subs.add(map);
		}
		setError(data, ERROR_SUB, subs);
	}

	@SuppressWarnings("unchecked")
	private static void setError(Map<String, Object> data, String key, Object value)
	{
		if (data instanceof JexData)
		{
			((JexData) data).setAttribute(key, value);
			return;
		}
		Object attribute = data.get(ATTRIBUTE);
		if (!(attribute instanceof Map))
		{
			attribute = new HashMap<String, Object>();
			data.put(ATTRIBUTE, attribute);
		}
		((Map<String, Object>) attribute).put(key, value);
	}

	public static boolean isError(JexData data)
	{
		return data != null && (data.getAttribute(ERROR_CODE) != null || data.getAttribute(ERROR_THROWABLE) instanceof Throwable);
	}

	public static Throwable getErrorTrace(JexData data)
	{
		Object t = getErrorTraceObject(data);
		return t instanceof Throwable ? (Throwable) t : null;
	}

	public static Object getErrorTraceObject(JexData data)
	{
		return data == null ? null : data.getAttribute(ERROR_THROWABLE);
	}

	public static String getErrorCode(Map<?, ?> data)
	{
		return toString(error(data, ERROR_CODE));
	}

	public static String getErrorCode(JexDataList<?> data)
	{
		return data == null ? null : toString(data.getAttribute(ERROR_CODE));
	}

	public static String getErrorMessage(Map<?, ?> data)
	{
		return toString(error(data, ERROR_MESSAGE));
	}

	public static String getErrorMessage(JexDataList<?> data)
	{
		return data == null ? null : toString(data.getAttribute(ERROR_MESSAGE));
	}

	/**
	 * The error attributes: of a JexData a new map of its non-null error attributes, of a plain Map its
	 * "attribute" map; null if there is none.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getAttribute(Map<?, ?> data)
	{
		if (data instanceof JexData)
		{
			Map<String, Object> result = new HashMap<String, Object>();
			for (String key : new String[] {ERROR_CODE, ERROR_MESSAGE, ERROR_THROWABLE, ERROR_SUB})
			{
				Object value = ((JexData) data).getAttribute(key);
				if (value != null)
					result.put(key, value);
			}
			return result;
		}
		Object attribute = data == null ? null : data.get(ATTRIBUTE);
		return attribute instanceof Map ? (Map<String, Object>) attribute : null;
	}

	private static Object error(Map<?, ?> data, String key)
	{
		if (data instanceof JexData)
			return ((JexData) data).getAttribute(key);
		Map<String, Object> attribute = getAttribute(data);
		return attribute == null ? null : attribute.get(key);
	}

	private static String toString(Object value)
	{
		return value == null ? null : value.toString();
	}

	public static int getSubErrorSize(JexData data)
	{
		Object subs = data == null ? null : data.getAttribute(ERROR_SUB);
		return subs instanceof List ? ((List<?>) subs).size() : 0;
	}

	/** _ERROR_SUB_ as a JSONArray of {"CODE", "MESSAGE"} objects; null if none. */
	@SuppressWarnings("unchecked")
	public static Object getSubExceptionInfo(JexData data)
	{
		if (getSubErrorSize(data) < 1)
			return null;
		JSONArray result = new JSONArray();
		for (Object o : (List<?>) data.getAttribute(ERROR_SUB))
		{
			if (o instanceof Map)
				result.add(subError(((Map<?, ?>) o).get("_C_"), ((Map<?, ?>) o).get("_M_")));
		}
		return result;
	}

	/** The sub-exceptions of a JexBIZException (or IJexExceptionInfo2) as in getSubExceptionInfo(JexData); null if none. */
	public static Object getSubExceptionInfo(Throwable t)
	{
		JSONArray result = new JSONArray();
		if (t instanceof JexBIZException)
		{
			JexBIZException e = (JexBIZException) t;
			for (int i = 0; i < e.getSubExceptionSize(); i++)
				addSubError(result, e.getSubException(i));
		}
		else if (t instanceof IJexExceptionInfo2)
		{
			IJexExceptionInfo2 e = (IJexExceptionInfo2) t;
			for (int i = 0; i < e.getSubExceptionSize(); i++)
				addSubError(result, e.getSubException(i));
		}
		return result.isEmpty() ? null : result;
	}

	private static void addSubError(JSONArray result, JexSubException sub)
	{
		if (sub != null)
			result.add(subError(sub.getCode(), sub.getMessage()));
	}

	@SuppressWarnings("unchecked")
	private static JSONObject subError(Object code, Object message)
	{
		JSONObject json = new JSONObject();
		json.put("CODE", code);
		json.put("MESSAGE", message);
		return json;
	}

	/**
	 * Whether id may be set: with items, whether id is one; without, flag (true = may add) or an existing key.
	 */
	public static boolean hasField(JexData data, String id, boolean flag)
	{
		if (data == null)
			return false;
		if (data._getItemSize() > 0)
			return data._getDataItem(id) != null;
		return flag || data.hasField(id);
	}

	public static void setValue(JexData data, String id, Object value)
	{
		if (data != null)
			data.put(id, value);
	}

	public static Object getValue(JexData data, DataItem item)
	{
		return data == null || item == null ? null : data.get(item.getId());
	}

	/** Fills data from map as JSONParser.parser does (record lists included), without a formatter. */
	public static void setMap2JexData(JexData data, Map<?, ?> map)
	{
		JSONParser.parser(null, data, map);
	}

	public static String toJSONString(JexData data)
	{
		return data == null ? null : data.toJSONString();
	}

	/** The public method methodName of cls (the first found), null if none. */
	public static Method getServiceMethodInfo(String id, Class<?> cls, String methodName)
	{
		if (cls == null || methodName == null)
			return null;
		for (Method m : cls.getMethods())
		{
			if (methodName.equals(m.getName()))
				return m;
		}
		return null;
	}
}
