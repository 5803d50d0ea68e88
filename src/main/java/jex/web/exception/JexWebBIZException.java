/*
 * Business-error servlet exception that carries an error code converted to the site's form, a
 * message, optional message parameters, a list of sub-errors and an opaque processing object. It
 * can be built from a code, a throwable, a map or a JexData/JexDataList. The data forms read the
 * ERROR_THROWABLE_, _ERROR_CODE_, _ERROR_MESSAGE_ and _ERROR_SUB_ attributes and fall back to
 * DomainUtil for the code and message. When no message is supplied, processMessage resolves one
 * from the code and user parameters through ErrorManager, so setCode and setUserMessage must run
 * before it. A non-null cause passes the exception to the class manager's exception observer,
 * except when the cause is an IJexExceptionInfo adopted as is.
 */
package jex.web.exception;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.List;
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
 * 행위 Exception
 * </pre>
 */
public class JexWebBIZException extends ServletException implements IWebExceptionInfo {

	private static final long serialVersionUID = 1L;

	/**
	 * Always holds the value returned by ErrorManager.toSiteErrorCode, never the raw code that was
	 * passed in.
	 */
	private String _strCode = null;

	private String _strMessage = null;

	private String[] _straUserMsg = null;

	/**
	 * Only stored and returned by this class; it plays no part in messages or traces.
	 */
	private Object _objProcessData = null;
	
	/**
	 * Stays null until the first sub-exception is added, and getSubExceptionSize reports 0 in that
	 * case.
	 */
	private List<JexSubException> _listSubException = null;

	/**
	 * 기본 생성자, 외부 Throwable Exception code 및 Message 를 처리한다.
	 */
	public JexWebBIZException(Throwable throwable) {
		super(throwable);
		// The code and message are copied from the cause, processMessage is not called, and the
		// observer is not notified.
		if (throwable instanceof IJexExceptionInfo) {
			IJexExceptionInfo  _IJexException = ((IJexExceptionInfo) throwable);
			setCode(_IJexException.getCode());
			setMessage(_IJexException.getMessage());
		} else if( throwable != null ) {
			notiManager();
		}
	}

	/**
	 * <pre>
	 * 유저정의 Exception
	 * code - LOCALEID:만의 CODE
	 * userMsg - 에러 파라메터
	 * </pre>
	 */
	public JexWebBIZException(String code, String... userMsg) {
		// ServletException receives the raw code as its message, but getMessage is overridden to
		// return the resolved _strMessage instead.
		super(code);
		setCode(code);
		setUserMessage(userMsg);
		// Runs last because it reads both the code and the user parameters set just above.
		processMessage();
	}

	/**
	 * <pre>
	 * JAVA Exception 처리
	 * code - LOCALEID:만의 CODE
	 * </pre>
	 */
	public JexWebBIZException(String code, Throwable throwable) {
		super(throwable);
		setCode(code);
		// No user parameters are set here, so the message is resolved with a null parameter array.
		processMessage();
		if( throwable != null ) {
			notiManager();
		}
	}

	/**
	 * <pre>
	 * JAVA Exception 처리
	 * code - LOCALEID:만의 CODE
	 * userMsg - 에러 파라메터
	 * </pre>
	 */
	public JexWebBIZException(String code, Throwable throwable, String... userMsg) {
		super(throwable);
		setCode(code);
		setUserMessage(userMsg);
		processMessage();
		if( throwable != null ) {
			notiManager();
		}
	}
	
	/**
	 * <pre>
	 * Map Exception 처리
	 * ERROR_THROWABLE_	=> java throwable exception:option
	 * _ERROR_CODE_		=> 에러코드:option
	 * _ERROR_MESSAGE_	=> 에러메시지:option
	 * _ERROR_SUB_		=> 에러 리스트:option
	 * </pre>
	 */
	public JexWebBIZException(Map<?, ?> data) {
		
		// The no-argument super constructor runs first. If the attribute map is null, the code,
		// message and cause all stay unset.
		Map<String, Object> att = DomainUtil.getAttribute(data);
		
		if(att != null) {
			
			Throwable throwable = att.get("ERROR_THROWABLE_") instanceof Throwable ? (Throwable)att.get("ERROR_THROWABLE_") : null;

			if (throwable != null) {
				// initCause is used because the implicit super() attached no cause.
				initCause(throwable);
			}
			// An explicit attribute wins over the DomainUtil lookup. A value that is not a String
			// fails the cast with ClassCastException.
			setCode(att.get("_ERROR_CODE_") != null ? (String)att.get("_ERROR_CODE_") : DomainUtil.getErrorCode(data));
			setMessage(att.get("_ERROR_MESSAGE_") != null ? (String)att.get("_ERROR_MESSAGE_") : DomainUtil.getErrorMessage(data));
			if( att.get("_ERROR_SUB_") instanceof List ){
				addSubExcepion((List)att.get("_ERROR_SUB_"));
			}
			
			// The message is resolved from the code only when no usable message was found.
			if (StringUtil.isBlank(getMessage())) {
				processMessage();
			}
			
			if (throwable != null) {
				notiManager();
			}
		}
	}

	/**
	 * <pre>
	 * JexData 생성자 Exception 처리
	 * ERROR_THROWABLE_ => java throwable exception:option
	 * _ERROR_CODE_ => 에러코드:option
	 * _ERROR_MESSAGE_ => 에러메시지:option
	 * _ERROR_SUB_ => 에러 리스트:option
	 * </pre>
	 */
	public JexWebBIZException(JexData data) {
		// Uses the same precedence as the map form, reading each attribute up to twice, and then
		// delegates to the protected constructor.
		this(data.getAttribute("_ERROR_CODE_") != null ? (String)data.getAttribute("_ERROR_CODE_") : DomainUtil.getErrorCode(data),
			 data.getAttribute("_ERROR_MESSAGE_") != null ? (String)data.getAttribute("_ERROR_MESSAGE_") : DomainUtil.getErrorMessage(data),
			 data.getAttribute("ERROR_THROWABLE_") instanceof Throwable ? (Throwable)data.getAttribute("ERROR_THROWABLE_") : null,
			 data.getAttribute("_ERROR_SUB_") instanceof List ? (List)data.getAttribute("_ERROR_SUB_") : null
			);
	}

	/**
	 * <pre>
	 * JexDataList 생성자 Exception 처리
	 * ERROR_THROWABLE_ => java throwable exception:option
	 * _ERROR_CODE_ => 에러코드:option
	 * _ERROR_MESSAGE_ => 에러메시지:option
	 * _ERROR_SUB_ => 에러 리스트:option
	 * </pre>
	 */
	public JexWebBIZException(JexDataList<?> data) {
		this(data.getAttribute("_ERROR_CODE_") != null ? (String)data.getAttribute("_ERROR_CODE_") : DomainUtil.getErrorCode(data),
			 data.getAttribute("_ERROR_MESSAGE_") != null ? (String)data.getAttribute("_ERROR_MESSAGE_") : DomainUtil.getErrorMessage(data),
			 data.getAttribute("ERROR_THROWABLE_") instanceof Throwable ? (Throwable)data.getAttribute("ERROR_THROWABLE_") : null,
			 data.getAttribute("_ERROR_SUB_") instanceof List ? (List)data.getAttribute("_ERROR_SUB_") : null
			);
	}

	/**
	 * A non-blank supplied message suppresses processMessage. Sub-errors are added after the
	 * message is settled.
	 */
	protected JexWebBIZException(String code, String msg, Throwable throwable, List<?> subExcep ) {
		super(throwable);
		setCode(code);
		setMessage(msg);
		if (StringUtil.isBlank(getMessage())) {
			processMessage();
		}
		addSubExcepion(subExcep);
		if (throwable != null) {
			notiManager();
		}
	}
	
	/**
	 * Only Map elements are kept, each giving an _C_ code and an _M_ message. String.valueOf turns
	 * a missing key into the text "null", so {_C_=E01} yields code "E01" and message "null".
	 */
	protected void addSubExcepion(List<?> list) {
		if( list == null || list.size() <= 0 ) return;
		for( Object t_Obj : list ){
			if( t_Obj instanceof Map ){
				Map<?, ?> t_Map = (Map)t_Obj;
				JexSubException t_Exception = new JexSubException();
				t_Exception.setCode(String.valueOf(t_Map.get("_C_")));
				t_Exception.setMessage(String.valueOf(t_Map.get("_M_")));
				addSubExcepion(t_Exception);
			}
		}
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
		// The conversion is applied on every set, so codes that come from data or a throwable are
		// converted too.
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
		// Code "E100" with message "Not found" gives "E100 Not found". A null message gives the
		// code alone.
		if (getMessage() == null) {
			return getCode();
		}
		return getCode() + " " + getMessage();
	}

	public boolean isBIZException() {
		return true;
	}

	@Override
	public void printStackTrace() {
		printStackTrace(System.err);
	}

	@Override
	public void printStackTrace(PrintStream s) {
		// Debug mode prints the full trace. Otherwise a one-line summary is printed only when the
		// view flag is set, and nothing is printed when neither flag is set.
		if (JexSystem.isDebugMode()) {
			super.printStackTrace(s);
		} else if (JexSystem.isViewBizErrorMsg()) {
			StringBuilder sb = new StringBuilder();
			sb.append("Business Error [").append(ErrorManager.getJexErrorCode(this)).append("][").append(ErrorManager.getJexErrorMessage(this)).append("]");
			s.println(sb.toString());
		}
	}

	/**
	 * <pre>
	 * SubException 추가
	 * </pre>
	 */
	public void addSubExcepion( JexSubException _subException ){
		if( _subException == null ) return;
		if( _listSubException == null ){
			_listSubException = new LinkedList<JexSubException>();
		}
		_listSubException.add(_subException);
	}
	
	/**
	 * <pre>
	 * SubException 삭제
	 * </pre>
	 */
	public void removeSubException( JexSubException _subException ){
		if( _listSubException == null ) return;
		_listSubException.remove(_subException);
	}
	
	/**
	 * <pre>
	 * SubException 삭제
	 * n>=0
	 * </pre>
	 */
	public void removeSubException(int n){
		if( _listSubException == null || _listSubException.size() <= n ) return;
		_listSubException.remove(n);
	}
	
	@Override
	public void printStackTrace(PrintWriter s) {
		if (JexSystem.isDebugMode()) {
			super.printStackTrace(s);
		} else if (JexSystem.isViewBizErrorMsg()) {
			// Unlike the PrintStream variant, this summary also includes the caller frame and any
			// sub-errors.
			s.println(toStringStackTrace());
		}
	}

	/**
	 * <pre>
	 * toString 시 stacktrace 정보가 필요할때 사용된다.
	 * Exception Throwable 정보란, 에러 발생 위치 및 ID 등을 전달한다.
	 * </pre>
	 */
	protected String toStringStackTrace() {
		StringBuilder sb = new StringBuilder();
		StackTraceElement[] elements = super.getStackTrace();
		StackTraceElement _elementInfo = null; //호출 정보에 대한 stack

		if (elements != null && elements.length > 0) {
			for (StackTraceElement _temp : elements) {
				// Picks the first frame whose class name does not contain JexExceptionManager, so
				// the location points past that manager. If every frame matches, the top frame is
				// used.
				if (_temp.getClassName().indexOf("JexExceptionManager") == -1) {
					_elementInfo = _temp;
					break;
				}
			}
			if (_elementInfo == null ) {
				_elementInfo = elements[0];
			}
		}
		sb.append("Business Error [");
		if (_elementInfo != null) {
			sb.append(_elementInfo.toString()).append("][");
		} else {
			// With no frames the location slot stays empty: "Business Error [][code][message]".
			sb.append("][");
		}
		sb.append(ErrorManager.getJexErrorCode(this)).append("][").append(ErrorManager.getJexErrorMessage(this)).append("]");
		if(_listSubException != null ){
			for(JexSubException exception : _listSubException){
				// Each sub-error is appended on the same line, preceded by a tab.
				sb.append("\t Sub[").append(exception.getCode()).append("][").append(exception.getMessage()).append("]");
			}
		}
		return sb.toString();
	}

	public boolean isErrorTranaction() {
		return true;
	}

	public void setProcessData(Object json) {
		_objProcessData = json;
	}

	public Object getProcessData() {
		return _objProcessData;
	}

	public int getErrorType() {
		return 1;
	}
	
	public JexSubException getSubException(int n) {
		// With no sub-exceptions the list is null and this throws NullPointerException, so check
		// getSubExceptionSize first.
		return _listSubException.get(n);
	}

	public int getSubExceptionSize() {
		return (_listSubException != null) ? _listSubException.size() : 0;
	}
	
	public void notiManager() {
		// The observer is notified only when both the class manager and its observer exist;
		// otherwise the call does nothing.
		if( JexSystem.getClassManager() != null ){ 
			if( JexSystem.getClassManager().getExceptionObserver() != null  ){
				JexSystem.getClassManager().getExceptionObserver().process(this);
			}
		}
	}
}
