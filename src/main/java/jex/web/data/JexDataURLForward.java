package jex.web.data;

import jex.data.JexDataMap;

/**
 * <pre>
 * 페이지 이동
 * 호출 URL을 페이지 아이디로 사용
 * </pre>
 */
public class JexDataURLForward extends JexDataMap {

	private static final long serialVersionUID = 8641431227199094302L;

	/**
	 * id(pageName)
	 */
	public JexDataURLForward(String url) {
		super(url);
	}

	public String getUrl() {
		return super._getId();
	}
}
