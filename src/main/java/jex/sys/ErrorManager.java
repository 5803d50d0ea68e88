package jex.sys;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;

import jex.JexContext;
import jex.data.JexData;
import jex.data.JexDataMap;
import jex.enums.JexLANG;
import jex.exception.IJexExceptionInfo;
import jex.exception.IJexExceptionInfo2;
import jex.resource.ResourceManager;
import jex.util.DomainUtil;
import jex.util.JexUtil;
import jex.util.StringUtil;

/**
 * Error messages of the JEX codes (Korean, English for other languages), error codes of throwables,
 * and error results carried in-band in a JexData.
 */
public class ErrorManager
{
	private static final String CODE_SYSTEM_ERROR = "JEXS0000000";

	/** code -> { Korean, English } */
	private static final Map<String, String[]> _messages = new HashMap<String, String[]>();

	static
	{
		_messages.put("JEXS0000000", new String[] { "{0}", "{0}" });
		_messages.put("JEXS3000001", new String[] { "서비스[{0}] 화면/액션 정보를 찾을 수 없습니다. {1}", "Service [{0}] not found: no page or action. {1}" });
		_messages.put("JEXS3000005", new String[] { "설정값을 복호화하지 못했습니다.", "Failed to decrypt a configuration value." });
		_messages.put("JEXU3000001", new String[] { "서비스[{0}]의 보안 화면 정보가 세션에 없거나 올바르지 않습니다.", "Security view data of service [{0}] is missing or invalid in the session." });
		_messages.put("JEXU3000002", new String[] { "로그인이 필요한 서비스입니다. ({0})", "Service [{0}] requires a login." });
		_messages.put("JEXU3000005", new String[] { "정의되지 않은 항목입니다. ({0})", "Undefined item. ({0})" });
		_messages.put("JEXU3000007", new String[] { "필수 입력 항목[{0}]이 없습니다.", "Required input item [{0}] is missing." });
		_messages.put("SESSION", new String[] { "{0}", "{0}" });
	}

	/** Message of code in lang (null: the user's language), {0} {1} .. replaced by args; unknown code: its args (a user message), else the code (free text) and args. */
	public static String getErrorMessage(String code, JexLANG lang, String... args)
	{
		String[] messages = code == null ? null : _messages.get(code);
		if (messages == null && code != null && code.indexOf(' ') == -1 && args != null && args.length > 0)
		{
			return parseMessage(null, args);
		}
		if (messages == null)
		{
			StringBuilder sb = new StringBuilder(String.valueOf(code));
			if (args != null)
			{
				for (String arg : args)
				{
					if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ' ')
					{
						sb.append(' ');
					}
					sb.append(arg);
				}
			}
			return sb.toString();
		}

		JexLANG realLang = lang != null ? lang : JexUtil.getUserLang();
		return parseMessage(realLang == JexLANG.KO || realLang == null ? messages[0] : messages[1], args);
	}

	/** Framework code to site code: identity. */
	public static String toSiteErrorCode(String code)
	{
		return code;
	}

	/** args into msg's {0} {1} ..; msg null: the args joined. */
	public static String parseMessage(String msg, String... args)
	{
		if (msg == null)
		{
			if (args == null)
			{
				return null;
			}
			StringBuilder sb = new StringBuilder();
			for (String arg : args)
			{
				if (sb.length() > 0)
				{
					sb.append(' ');
				}
				sb.append(arg);
			}
			return sb.toString();
		}

		String result = msg;
		if (args != null)
		{
			for (int i = 0; i < args.length; i++)
			{
				result = result.replace("{" + i + "}", args[i] != null ? args[i] : "");
			}
		}
		return result.replaceAll("\\{\\d+\\}", "").trim();
	}

	/** Code of the first IJexExceptionInfo in the cause chain, else JEXS0000000. */
	public static String getJexErrorCode(Throwable t)
	{
		IJexExceptionInfo info = findInfo(t);
		return info != null ? info.getCode() : CODE_SYSTEM_ERROR;
	}

	/** Message of the first IJexExceptionInfo in the cause chain, else the throwable's message. */
	public static String getJexErrorMessage(Throwable t)
	{
		IJexExceptionInfo info = findInfo(t);
		if (info != null)
		{
			return info.getMessage();
		}
		if (t == null)
		{
			return null;
		}
		return t.getMessage() != null ? t.getMessage() : t.toString();
	}

	/** Marks the context's resource manager for rollback unless the error is one that keeps the transaction. */
	public static void checkRunTransactionRollback(Throwable t)
	{
		if (t == null)
		{
			return;
		}
		if (t instanceof IJexExceptionInfo2)
		{
			IJexExceptionInfo2 info = (IJexExceptionInfo2) t;
			if (!info.isErrorTranaction() && info.getErrorType() != 3)
			{
				return;
			}
		}

		JexContext context = JexContext.getContext(false);
		ResourceManager manager = context != null ? context.getResourceManager(false) : null;
		if (manager != null)
		{
			manager.rollback();
		}
	}

	/** Unwraps servlet/reflection wrappers: the first IJexExceptionInfo with a code, else the deepest cause. */
	public static Throwable getOriginalException(Throwable t)
	{
		Throwable current = t;
		int depth = 0;
		while (current != null && depth++ < 100)
		{
			if (current instanceof IJexExceptionInfo && ((IJexExceptionInfo) current).getCode() != null)
			{
				return current;
			}
			Throwable next = getNext(current);
			if (next == null || next == current)
			{
				return current;
			}
			current = next;
		}
		return current != null ? current : t;
	}

	/** Error result for input: its reverse data carrying code, message and throwable. */
	public JexData makeErrorResult(JexData input, Throwable t)
	{
		JexData result = input != null ? input.createReverseData() : null;
		if (result == null)
		{
			result = new JexDataMap(input != null ? input._getId() : "ERROR");
		}
		setErrorResult(result, t);
		return result;
	}

	public void setErrorResult(JexData result, Throwable t)
	{
		DomainUtil.setErrorData(result, getJexErrorCode(t), getJexErrorMessage(t), t);
	}

	private static IJexExceptionInfo findInfo(Throwable t)
	{
		Throwable current = t;
		int depth = 0;
		while (current != null && depth++ < 100)
		{
			if (current instanceof IJexExceptionInfo && ((IJexExceptionInfo) current).getCode() != null)
			{
				return (IJexExceptionInfo) current;
			}
			Throwable next = getNext(current);
			if (next == current)
			{
				break;
			}
			current = next;
		}
		return null;
	}

	private static Throwable getNext(Throwable t)
	{
		if (t instanceof ServletException && ((ServletException) t).getRootCause() != null)
		{
			return ((ServletException) t).getRootCause();
		}
		if (t instanceof InvocationTargetException && ((InvocationTargetException) t).getTargetException() != null)
		{
			return ((InvocationTargetException) t).getTargetException();
		}
		return t.getCause();
	}
}
