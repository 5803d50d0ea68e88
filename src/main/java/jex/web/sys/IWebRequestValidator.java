package jex.web.sys;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jex.web.exception.JexWebBIZException;
import jex.web.exception.JexWebException;

/**
 * 클라이언트 요청 값을 사용자 정의 형태로 치환 및 점검해 준다.
 *
 */
public interface IWebRequestValidator {
	/**
	 * 초기화한다. 
	 * @param config 초기화 환경 설정
	 * @throws JexWebBIZException 사용자 정의 예외
	 */
	void init(Map<String, String> config) throws JexWebBIZException;
	
	/**
	 * 점검한다.
	 * @param request servlet request
	 * @return 추가 설정된 servlet request
	 * @throws JexWebException 웹 예외
	 * @throws JexWebBIZException 사용자 정의 예외
	 */
	HttpServletRequest validation(HttpServletRequest request) throws JexWebException, JexWebBIZException;
}
