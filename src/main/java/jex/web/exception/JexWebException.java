/*
 * Wraps a failure as a servlet exception that carries a site error code, a resolved message,
 * optional user message parameters and the data being processed when it failed. Each constructor
 * stores the code through setCode, which converts it with ErrorManager.toSiteErrorCode, then takes
 * the message from a wrapped IJexExceptionInfo, from map or data attributes, or by resolving the
 * code through processMessage. Every constructor ends with notiManager, so the exception observer
 * sees the code and message already set. getMessage returns only the stored message, never the
 * cause's.
 */
package jex.web.exception;

import java.util.Map;

import javax.servlet.ServletException;

import jex.data.JexData;
import jex.data.JexDataList;
import jex.exception.IJexExceptionInfo;
import jex.exception.JexSubException;
import jex.sys.ErrorManager;
import jex.sys.JexSystem;
import jex.util.DomainUtil;
import jex.util.StringUtil;

/**
 * <pre>
 * 환경 Exception
 * </pre>
 */
public class JexWebException extends ServletException implements IWebExceptionInfo {

	private static final long serialVersionUID = 1L;

	private String _strCode = null;

	private String _strMessage = null;

	private String[] _straUserMsg = null;

	private Object _objProcessData = null;

	/**
	 * 기본 생성자, 외부 Throwable Exception code 및 Message 를 처리한다.
	 */
	public JexWebException(Throwable throwable) {
		super(throwable);
		// A throwable that is not an IJexExceptionInfo leaves both the code and the message null,
		// so getLocalizedMessage then returns null.
		if (throwable instanceof IJexExceptionInfo) {
			IJexExceptionInfo  _IJexException = ((IJexExceptionInfo) throwable);
			setCode(_IJexException.getCode());
			setMessage(_IJexException.getMessage());
		}
		notiManager();
	}

	/**
	 * <pre>
	 * 유저정의 Exception
	 * code - LOCALEID:만의 CODE
	 * userMsg - 에러 파라메터
	 * </pre>
	 */
	public JexWebException(String code, String... userMsg) {
		super(code);
		setCode(code);
		setUserMessage(userMsg);
		// Must follow setUserMessage, because processMessage reads the user parameters to fill the
		// message for this code.
		processMessage();
		notiManager();
	}

	/**
	 * <pre>
	 * JAVA Exception 처리
	 * code - LOCALEID:만의 CODE
	 * </pre>
	 */
	public JexWebException(String code, Throwable throwable) {
		super(throwable);
		setCode(code);
		processMessage();
		notiManager();
	}

	/**
	 * <pre>
	 * JAVA Exception 처리
	 * code - LOCALEID:만의 CODE
	 * userMsg - 에러 파라메터
	 * </pre>
	 */
	public JexWebException(String code, Throwable throwable, String... userMsg) {
		super(throwable);
		setCode(code);
		setUserMessage(userMsg);
		processMessage();
		notiManager();
	}
	
	/**
	 * <pre>
	 * Map Exception 처리
	 * ERROR_THROWABLE_	=> java throwable exception:option
	 * _ERROR_CODE_		=> 에러코드:option
	 * _ERROR_MESSAGE_	=> 에러메시지:option
	 * </pre>
	 */
	public JexWebException(Map<?, ?> data) {
		
		Map<String, Object> att = DomainUtil.getAttribute(data);
		
		if(att != null) {
			
			// A value that is missing or is not a Throwable gives no cause, and initCause is
			// skipped.
			Throwable throwable = att.get("ERROR_THROWABLE_") instanceof Throwable ? (Throwable)att.get("ERROR_THROWABLE_") : null;

			if (throwable != null) {
				initCause(throwable);
			}
			setCode(att.get("_ERROR_CODE_") != null ? (String)att.get("_ERROR_CODE_") : DomainUtil.getErrorCode(data));
			setMessage(att.get("_ERROR_MESSAGE_") != null ? (String)att.get("_ERROR_MESSAGE_") : DomainUtil.getErrorMessage(data));

			// An explicit or domain message wins; only a blank one is rebuilt from the code.
			if (StringUtil.isBlank(getMessage())) {
				processMessage();
			}
		}
		
		notiManager();
	}

	/**
	 * <pre>
	 * JexData 생성자 Exception 처리
	 * ERROR_THROWABLE_ => java throwable exception:option
	 * _ERROR_CODE_ => 에러코드:option
	 * _ERROR_MESSAGE_ => 에러메시지:option
	 * </pre>
	 */
	public JexWebException(JexData data) {
		// The cause is picked inside the super call, so a missing or non-Throwable attribute
		// passes null as the cause.
		super(data.getAttribute("ERROR_THROWABLE_") instanceof Throwable ? (Throwable)data.getAttribute("ERROR_THROWABLE_") : null);
		
		setCode(data.getAttribute("_ERROR_CODE_") != null ? (String)data.getAttribute("_ERROR_CODE_") : DomainUtil.getErrorCode(data));
		setMessage(data.getAttribute("_ERROR_MESSAGE_") != null ? (String)data.getAttribute("_ERROR_MESSAGE_") : DomainUtil.getErrorMessage(data));
		
		if (StringUtil.isBlank(getMessage())) {
			processMessage();
		}
		
		notiManager();
	}

	/**
	 * <pre>
	 * JexDataList 생성자 Exception 처리
	 * ERROR_THROWABLE_ => java throwable exception:option
	 * _ERROR_CODE_ => 에러코드:option
	 * _ERROR_MESSAGE_ => 에러메시지:option
	 * </pre>
	 */
	public JexWebException(JexDataList<JexData> data) {
		super(data.getAttribute("ERROR_THROWABLE_") instanceof Throwable ? (Throwable)data.getAttribute("ERROR_THROWABLE_") : null);
		
		setCode(data.getAttribute("_ERROR_CODE_") != null ? (String)data.getAttribute("_ERROR_CODE_") : DomainUtil.getErrorCode(data));
		setMessage(data.getAttribute("_ERROR_MESSAGE_") != null ? (String)data.getAttribute("_ERROR_MESSAGE_") : DomainUtil.getErrorMessage(data));
		
		if (StringUtil.isBlank(getMessage())) {
			processMessage();
		}
		
		notiManager();
	}

	/**
	 * <pre>
	 * Exception Message 재설정
	 * </pre>
	 */
	protected void processMessage() {
		//parse message
		setMessage(ErrorManager.getErrorMessage(getCode(), null, getUserMessage()));
	}

	/**
	 * 기본 Message 설정
	 */
	protected void setMessage(String message) {
		_strMessage = message;
	}

	/**
	 * 기본 에러 코드 설정, 기본 사이트별 코드로 변환하여 설정한다.
	 */
	protected void setCode(String code) {
		// Every code path goes through here, so getCode always returns the site-converted form,
		// not the raw argument.
		_strCode = ErrorManager.toSiteErrorCode(code);
	}

	protected void setUserMessage(String... userMessage) {
		_straUserMsg = userMessage;
	}

	public String[] getUserMessage() {
		return _straUserMsg;
	}

	public String getCode() {
		return _strCode;
	}

	@Override
	public String getMessage() {
		return _strMessage;
	}

	@Override
	public String getLocalizedMessage() {
		if (getMessage() == null) {
			return getCode();
		}

		// With code "E001" and message "not found" this gives "E001 not found"; with a null
		// message it gives just "E001".
		return getCode() + " " + getMessage();
	}

	public boolean isBIZException() {
		return false;
	}

	/**
	 * Returns true here; JexWebHostException overrides it to false.
	 */
	public boolean isErrorTranaction() {
		return true;
	}

	public void setProcessData(Object json){
		_objProcessData = json;
	}

	public Object getProcessData() {
		return _objProcessData;
	}

	/**
	 * Replaces the code-based message with one built from the user parameters alone, passing null
	 * as the first argument.
	 */
	public void forceUserMessage() {
		setMessage(ErrorManager.parseMessage(null, getUserMessage()));
	}

	/**
	 * Type 0 here; JexWebTransactionRollbackException returns 3 to request a rollback.
	 */
	public int getErrorType() {
		return 0;
	}

	/**
	 * Sub exceptions are not stored, so getSubExceptionSize stays 0 and getSubException returns
	 * null.
	 */
	public void addSubExcepion( JexSubException _subException ){
	}

	public JexSubException getSubException(int n) {
		return null;
	}

	public int getSubExceptionSize() {
		return 0;
	}
	
	public void notiManager() {
		// Does nothing when either the class manager or its exception observer is null.
		if( JexSystem.getClassManager() != null ){ 
			if( JexSystem.getClassManager().getExceptionObserver() != null  ){
				JexSystem.getClassManager().getExceptionObserver().process(this);
			}
		}
	}
}
