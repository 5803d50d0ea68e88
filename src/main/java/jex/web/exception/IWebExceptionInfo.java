package jex.web.exception;

import jex.exception.IJexExceptionInfo2;

/**
 * <pre>
 * Exception 정보 인터페이스
 * 1. 에러 코드 및 Message 처리
 * 2. 에러발생당시 발생 데이터 설정 및 반환
 * </pre>
 */
public interface IWebExceptionInfo extends IJexExceptionInfo2{
	
	/**
	 * <pre>
	 * Exception 발생당시 발생 데이터
	 * </pre>
	 */
	public Object getProcessData();
}
