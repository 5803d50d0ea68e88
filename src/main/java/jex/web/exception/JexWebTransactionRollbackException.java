package jex.web.exception;

import java.util.Map;

import jex.data.JexData;
import jex.data.JexDataList;

/**
 * <pre>
 * 트랜잭션 Rollback Exception
 * exception 발생시 transaction 을 Rollback 한다.
 * </pre>
 */
public class JexWebTransactionRollbackException extends JexWebBIZException {

	private static final long serialVersionUID = -1840693924234166374L;

	/**
	 * 기본 생성자, 외부 Throwable Exception code 및 Message 를 처리한다.
	 */
	public JexWebTransactionRollbackException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * <pre>
	 * 유저정의 Exception
	 * code - LOCALEID:만의 CODE
	 * userMsg - 에러 파라메터
	 * </pre>
	 */
	public JexWebTransactionRollbackException(String code, String... userMsg) {
		super(code, userMsg);
	}

	/**
	 * <pre>
	 * JAVA Exception 처리
	 * code - LOCALEID:만의 CODE
	 * </pre>
	 */
	public JexWebTransactionRollbackException(String code, Throwable throwable) {
		super(code, throwable);
	}

	/**
	 * <pre>
	 * JAVA Exception 처리
	 * code - LOCALEID:만의 CODE
	 * userMsg - 에러 파라메터
	 * </pre>
	 */
	public JexWebTransactionRollbackException(String code, Throwable throwable, String... userMsg) {
		super(code, throwable, userMsg);
	}

	/**
	 * <pre>
	 * JexData 생성자 Exception 처리
	 * ERROR_THROWABLE_ => java throwable exception:option
	 * _ERROR_CODE_ => 에러코드:option
	 * _ERROR_MESSAGE_ => 에러메시지:option
	 * </pre>
	 */
	public JexWebTransactionRollbackException(JexData data) {
		super(data);
	}

	/**
	 * <pre>
	 * JexDataList 생성자 Exception 처리
	 * ERROR_THROWABLE_ => java throwable exception:option
	 * _ERROR_CODE_ => 에러코드:option
	 * _ERROR_MESSAGE_ => 에러메시지:option
	 * </pre>
	 */
	public JexWebTransactionRollbackException(JexDataList<JexData> data) {
		super(data);
	}
	
	/**
	 * <pre>
	 * Map Exception 처리
	 * ERROR_THROWABLE_ => java throwable exception:option
	 * _ERROR_CODE_    => 에러코드:option
	 * _ERROR_MESSAGE_ => 에러메시지:option
	 * </pre>
	 */
	public JexWebTransactionRollbackException(Map<?, ?> data) {
		super(data);
	}

	/**
	 * <pre>
	 * 트랜잭션 Rollback 처리
	 * rollback 처리 요청을 한다.
	 * </pre>
	 */
	@Override
	public int getErrorType() {
		return 3;
	}
}
