/*
 * Serves the code-lookup service by reading DV_CD, GROUP and KEY and answering with one code
 * value, one sub-code value, or a list covering every key of a group. Parameters come from the
 * URL-decoded _JSON_ parameter when present, otherwise from plain request parameters. Lookups go
 * through the code manager held by JexSystem. The reply is a JSON object holding RESULT and
 * COMMON_HEAD, written as UTF-8 bytes. For DV_CD 3 and 4 each found key becomes a KEY/CODE map,
 * and the list is sorted by KeyValueComparator unless ORDER_BASE is USR.
 */
package jex.web.sys.exe.execute;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jex.json.JSONObject;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.sys.JexSystem;
import jex.util.JexUtil;
import jex.util.StringUtil;
import jex.util.code.ICodeManager;
import jex.web.ext.WebRequest;
import jex.web.ext.WebResponse;
import jex.web.sys.exe.WebCodeServiceInfo;

public class WebExecuteForCode {
	public static final String ORDER_BASE_USR = "USR";
	public static final String ORDER_BASE_KEY = "KEY";
	public static final String ORDER_BASE_VALUE = "VALUE";

	/*
	 * 코드서비스 (서비스 ID : _code)
	 * 
	 * <PARAMETER> (_JSON_ 값이 있으면 그 JSON에서, 없으면 요청 파라미터에서 읽음)
	 * 
	 *	DV_CD       : 1:코드그룹의값  2:코드그룹의서브코드값 3:코드그룹의모든값(정렬순서넣음) 4:코드그룹의모든서브코드값
	 *	GROUP       : 코드그룹구분코드
	 *	KEY         : DV_CD가 1이나 2일때만 셋팅
	 *	ORDER       : 정렬순서(DV_CD가 3, 4 일 때만)
	 *	ORDER_BASE  : 정렬할 기준문자(DV_CD가 3, 4 일 때만)
	 * 
	 * <RESPONSE DATA>
	 * [COMMON_HEAD]에 MESSAGE와 ERROR상태 넣어줌. 조회한 데이터를 [RESULT]의 value로 셋팅 후 return
	 * 
	 * [COMMON_HEAD]
	 * 	   "CODE": "",
	 *     "ERROR": false,
	 *     "MESSAGE": "" 
	 *     
	 * [RESULT]
	 *     [1, 2] =>  "RESULT": "코드그룹안의 값"
	 *     [3, 4] =>  "RESULT": [{
	 *                     "CODE": "코드그룹의 값 또는 서브코드값",
	 *                     "KEY"  : "코드 키"
	 *               }]
	 */
	public static final WebCodeServiceInfo SERVICE = new WebCodeServiceInfo();
	
	protected static JexLogger LOG = JexLogFactory.getLogger(WebExecuteForCode.class);

	/**
	 * Orders the KEY/CODE maps built in execute. ORDER_BASE VALUE is mapped to the CODE entry, and
	 * any other base is used directly as the map key, so KEY sorts by key. Only ORDER equal to
	 * ASC, ignoring case, sorts ascending; any other string, including an empty one, sorts
	 * descending.
	 */
	private class KeyValueComparator implements Comparator<Map<String, String>> {
		private static final int VALUE_ORDER_ASC = 1;
		private static final int VALUE_ORDER_DESC = 2;
		
		private String _orderBase = null;
		private int nOrder = VALUE_ORDER_ASC;
		
		public KeyValueComparator(String type, String order) {
			_orderBase = ORDER_BASE_VALUE.equals(type) ? "CODE" : type;
			nOrder = "ASC".equalsIgnoreCase(order) ? VALUE_ORDER_ASC : VALUE_ORDER_DESC;
		}
		
		public int compare(Map<String, String> o1, Map<String, String> o2) {
			int result = 0;

			if (nOrder == VALUE_ORDER_ASC) {
				// String.compareTo compares character by character, so "10" sorts before "9".
				result = o1.get(_orderBase).compareTo(o2.get(_orderBase));
			} else {
				result = o2.get(_orderBase).compareTo(o1.get(_orderBase));
			}
			return result;
		}
	}

	public static final String KEY_CODE_SVC = "_code";

	public static final String VALUE_DV_CD_GRP = "1";
	public static final String VALUE_DV_CD_SUB = "2";
	public static final String VALUE_DV_CD_ALL = "3";
	
	private String _strContextType = null;
	
	public WebExecuteForCode() {
		this("application/json");
	}
	
	public WebExecuteForCode(String contextType) {
		_strContextType = contextType;
	}
	
	protected String getResponseContextType() {
		return _strContextType;
	}
	
	/**
	 * When _JSON_ was sent, request parameters are never consulted, even if the JSON lacks the
	 * key; a missing value falls back to def through null2void.
	 */
	protected String getParameter(WebRequest request, JSONObject json, String key, String def) {
		String strResult = null;
		if (json != null) {
			strResult = json.getString(key);
		} else {
			strResult = request.getParameter(key);
		}
		return StringUtil.null2void(strResult, def);
	}
	
	/**
	 * The manager is fetched from JexSystem on every call rather than cached in this object.
	 */
	protected ICodeManager getCodeManager() {
		if(LOG.isDebug()) {
			LOG.debug("CodeManager :: ", JexSystem.getClassManager().getCodeManager().getClass());
		}
		return JexSystem.getClassManager().getCodeManager();
	}
	
	// _code service  java api start
	
	public String getCode(WebRequest request, String group, String key) {
		return getCodeManager().getCode(group, key);
	}
	
	public String getSubCode(WebRequest request, String group, String id) {
		return getCodeManager().getSubCode(group, id);
	}
	
	public Iterator<String> getKeys(WebRequest request, String group) {
		return getCodeManager().getKeys(group);
	}
	
	// _code service java api end
	
	public void execute(WebRequest request, WebResponse response) throws Throwable {
		JSONObject result = new JSONObject();
		JSONObject commonHead = new JSONObject();
		commonHead.put("CODE", "");
		commonHead.put("MESSAGE", "");
		commonHead.put("ERROR", false);
		
		JSONObject json = null;
		// The _JSON_ parameter is URL-decoded as UTF-8 before parsing, so the client must
		// URL-encode it.
		if (request.getParameter("_JSON_") != null) {
			json = JSONObject.fromObject(URLDecoder.decode(request.getParameter("_JSON_"), "UTF-8"));
		}
		
		String dvCd = getParameter(request, json, "DV_CD", "");
		String group = getParameter(request, json, "GROUP", "");
		String key = getParameter(request, json, "KEY", "");
		
		if (VALUE_DV_CD_GRP.equals(dvCd)) {
			// A null lookup leaves RESULT out of the reply entirely while ERROR stays false, so
			// clients must treat a missing RESULT as "not found".
			if (getCode(request, group, key) != null) {
				result.put("RESULT", getCode(request, group, key));
			} else {
				if(LOG.isDebug()) {
					LOG.debug("getCode null !! ["+group+"]["+key+"]");
				}
			}
		} else if (VALUE_DV_CD_SUB.equals(dvCd)) {
			if (getSubCode(request, group, key) != null) {
				result.put("RESULT", getSubCode(request, group, key));
			} else {
				if(LOG.isDebug()) {
					LOG.debug("getSubCode null !! ["+group+"]["+key+"]");
				}
			}
			
		} else if (VALUE_DV_CD_ALL.equals(dvCd) || "4".equals(dvCd)) {
			String orderBase = getParameter(request, json, "ORDER_BASE", ORDER_BASE_KEY);
			String order = getParameter(request, json, "ORDER", "ASC");
			
			Iterator<String> it = getKeys(request, group);
			Map<String, String> map = null;
			String strKey = null;
			String strCd = null;
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			boolean bMsg = VALUE_DV_CD_ALL.equals(dvCd);
			while (it.hasNext()) {
				strKey = it.next();
				strCd = bMsg ? getCode(request, group, strKey) : getSubCode(request, group, strKey);
				// Keys whose lookup returns null are dropped, so the list can be shorter than the
				// group's key set.
				if (strCd != null) {
					map = new HashMap<String, String>();
					map.put("KEY", strKey);
					map.put("CODE", strCd);
					list.add(map);
				} else {
					if(LOG.isDebug()) {
						LOG.debug("getCode2 null !! ["+group+"]["+strKey+"]", " Lang :: ", JexUtil.getUserLang(), " default Lang:", JexSystem.getDefaultLang());
					}
				}
			}
			
			// ORDER_BASE USR skips sorting and keeps the order the manager's iterator returned.
			if (!ORDER_BASE_USR.equals(orderBase)) {
				Collections.sort(list, new KeyValueComparator(orderBase, order));
			}
			result.put("RESULT", list);
		} else {
			// Any other DV_CD, including a missing one that defaulted to empty, yields ERROR true
			// and no RESULT.
			commonHead.put("ERROR", true);
			commonHead.put("MESSAGE", "요청 타입을 알수 없습니다.[" + dvCd + "].");
		}
		
		result.put("COMMON_HEAD", commonHead);
		
		// The encoding is set first so that getCharacterEncoding yields UTF-8 for the content
		// type, giving "application/json; charset=UTF-8" with the default constructor.
		response.setCharacterEncoding("UTF-8");
		response.setContentType(getResponseContextType()+"; charset="+response.getCharacterEncoding());
		
		response.getOutputStream().write(result.toJSONString().getBytes("UTF-8"));
	}
}
