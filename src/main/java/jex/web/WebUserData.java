package jex.web;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jex.data.JexData;
import jex.log.JexLogger;

public class WebUserData {

	////////////////////////////////////////////////////////////////
	// flow 내부 변수(초기화 필요)
	////////////////////////////////////////////////////////////////
	protected HttpServletRequest _request = null;
	protected HttpServletResponse _response = null;
	protected InputStream _resultInput = null;
	protected JexData _resultData = null;
	protected JexData _inputData = null;
	protected String _strResultType = "default";
	protected String _strPagURL = "";
	protected JexLogger _LOG = null;

	////////////////////////////////////////////////////////////////
	// flow 정보
	////////////////////////////////////////////////////////////////
	protected Throwable _throwable = null;
	protected long _lTime = System.currentTimeMillis();//생성시간

	/**
	 * <pre>
	 * flow 결과 반환시 사용할 inputstream을
	 * 설정한다.
	 * </pre>
	 * @param result inputstream
	 * @param resultType 결과 데이터 타입
	 */
	public void setResult(InputStream result ,String resultType) {
		_resultInput = result;
		_strResultType = resultType;
	}
	
	/**
	 * <pre>
	 * flow 결과 반환시 사용할 데이터를 설정한다.
	 * </pre>
	 * @param result 결과 데이터
	 * @param resultType 결과 데이터 타입
	 */
	public void setResult(JexData result ,String resultType) {
		_resultData = result;
		_strResultType = resultType;
	}
}
