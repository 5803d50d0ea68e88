package jex.web.exception;

import jex.data.JexData;
import jex.data.JexDataList;

/**
 * <pre>
 * 트랜잭션에 사용되지 않는 예외처리
 * 명시적으로 rollback 함수를 사용해야 한다.
 * </pre>
 */
public class JexWebHostException extends JexWebBIZException {

	private static final long serialVersionUID = 58475804867576985L;

	/**
	 * 기본 생성자, 외부 Throwable Exception code 및 Message 를 처리한다.
	 */
	public JexWebHostException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * <pre>
	 * 유저정의 Exception
	 * code - LOCALEID:만의 CODE
	 * userMsg - 에러 파라메터
	 * </pre>
	 */
	public JexWebHostException(String code, String... userMsg) {
		super(code, userMsg);
	}

	/**
	 * <pre>
	 * JAVA Exception 처리
	 * code - LOCALEID:만의 CODE
	 * </pre>
	 */
	public JexWebHostException(String code, Throwable throwable) {
		super(code, throwable);
	}

	/**
	 * <pre>
	 * JAVA Exception 처리
	 * code - LOCALEID:만의 CODE
	 * userMsg - 에러 파라메터
	 * </pre>
	 */
	public JexWebHostException(String code, Throwable throwable, String... userMsg) {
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
	public JexWebHostException(JexData data) {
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
	public JexWebHostException(JexDataList<JexData> data) {
		super(data);
	}

	@Override
	public boolean isErrorTranaction() {
		return false;
	}
}
