package jex.web.data.formatter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jex.json.parser.IDataFormatter;

/**
 * <pre>
 * Formatter 인터페이스
 * 1. initiation() 호출후 formatting method를 사용한다.
 * </pre>
 */
public interface IWebDataFormatter extends IDataFormatter {

	/**
	 * <pre>
	 * 기본 데이터 설정
	 * formatting 하기 전에 반드시 호출해야 한다.
	 * request 는 JexData 복호화를 위해 필요할 수 있다.
	 * response 는 JsonRpc 셋팅시 필요하다.
	 * </pre>
	 */
	public void initiation(HttpServletRequest request, HttpServletResponse response);

}
