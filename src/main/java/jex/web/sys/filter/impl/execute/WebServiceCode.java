/*
 * A servlet filter that answers code-lookup requests with JSON itself rather than handing them on,
 * since the shown doFilter never calls the chain. It reads DV_CD, GROUP and KEY either from a
 * URL-encoded _JSON_ parameter or from plain request parameters. It resolves the user's language
 * from a parameter, a cookie or the system default. It then asks the system code manager for one
 * code, one sub-code, or every key of a group, sorting the list case with the inner comparator.
 * Every reply carries a COMMON_HEAD with CODE, MESSAGE and ERROR, plus RESULT when a lookup
 * succeeds.
 */
package jex.web.sys.filter.impl.execute;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jex.enums.JexLANG;
import jex.json.JSONObject;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.sys.JexSystem;
import jex.util.JexUtil;
import jex.util.StringUtil;
import jex.util.code.ICodeManager;
import jex.web.JexContextWeb;
import jex.web.sys.filter.impl.AbstractFilter;

public class WebServiceCode extends AbstractFilter {

    // Constants -------------------------------------------------------------
    private class KeyValueComparator implements Comparator<Map<String, String>> {
        private static final int VALUE_ORDER_ASC = 1;
        private static final int VALUE_ORDER_DESC = 2;
        private String _orderBase = null;
        private int    nOrder     = VALUE_ORDER_ASC;

        public KeyValueComparator(String type, String order) {
            // Sorting by VALUE reads the "CODE" entry, because list entries store the looked-up
            // text under CODE. Any other type, such as "KEY", is used directly as the map key.
            _orderBase = ORDER_BASE_VALUE.equals(type) ? "CODE" : type;
            nOrder = VALUE_ORDER_ASC;
            // Only "ASC", in any letter case, sorts ascending; any other order value, including
            // the empty string, sorts descending.
            if (!"ASC".equalsIgnoreCase(order)) nOrder = VALUE_ORDER_DESC;
        }

        @Override
        public int compare(Map<String, String> h1, Map<String, String> h2) {
            int result = 0;
            if (nOrder == VALUE_ORDER_ASC) {
                // Entries compare as plain strings, so the keys "10" and "9" sort as "10" first in
                // ascending order.
                result = h1.get(_orderBase).compareTo(h2.get(_orderBase));
            } else {
                result = h2.get(_orderBase).compareTo(h1.get(_orderBase));
            }
            return result;
        }
    }

    protected static JexLogger LOG           = JexLogFactory.getLogger(WebServiceCode.class);
    public static final String ORDER_BASE_USR = "USR";
    public static final String ORDER_BASE_KEY = "KEY";
    public static final String ORDER_BASE_VALUE = "VALUE";

    public static final String KEY_CODE_SVC   = "_code";
    public static final String VALUE_DV_CD_GRP = "1";
    public static final String VALUE_DV_CD_SUB = "2";
    public static final String VALUE_DV_CD_ALL = "3";

    // Members ---------------------------------------------------------------
    private String            _strContextType = null;

    // Logic -----------------------------------------------------------------

    /**
     * 생성자.
     */
    public WebServiceCode() {
        this("application/json");
    }

    /**
     * 생성자.
     */
    public WebServiceCode(String contextType) {
        super();
        _strContextType = contextType;
    }

    protected String getResponseContextType() {
        return _strContextType;
    }

    /**
     * When a _JSON_ object was parsed, only it is consulted and request parameters are ignored. A
     * missing value falls back to def, for example "" for an absent GROUP.
     */
    protected String getParameter(HttpServletRequest request, JSONObject json, String key, String def) {
        String strResult = null;
        if (json != null) {
            strResult = json.getString(key);
        } else {
            strResult = request.getParameter(key);
        }
        return StringUtil.null2void(strResult, def);
    }

    /**
     * The manager is looked up from JexSystem on every call rather than kept in a field.
     */
    protected ICodeManager getCodeManager() {
        if (LOG.isDebug()) LOG.debug("CodeManager :: ", JexSystem.getClassManager().getCodeManager().getClass());
        return JexSystem.getClassManager().getCodeManager();
    }

    public String getCode(HttpServletRequest request, String group, String key, JexLANG lang) {
        return getCodeManager().getCode(group, key, lang);
    }

    public String getSubCode(HttpServletRequest request, String group, String id, JexLANG lang) {
        return getCodeManager().getSubCode(group, id, lang);
    }

    public Iterator<String> getKeys(HttpServletRequest request, String group) {
        return getCodeManager().getKeys(group);
    }

    /**
     * Precedence is a valid JEX_LANG parameter, then the JEX_LANG cookie, then the JexUtil
     * default. A parameter that names no JexLANG constant is silently ignored, but a cookie value
     * is parsed without a catch, so an unknown cookie value throws IllegalArgumentException.
     */
    public JexLANG getUserLang(HttpServletRequest request, HttpServletResponse response) {
        JexLANG lang = null;
        if (request.getParameter("JEX_LANG") != null) {
            try {
                lang = JexLANG.valueOf(request.getParameter("JEX_LANG"));
            } catch (IllegalArgumentException ig) {
            }
        }
        if (lang != null) {
            // A null response lets callers resolve the language without writing a cookie;
            // otherwise the chosen parameter is remembered site-wide under path "/".
            if (response != null) {
                Cookie cookie = new Cookie("JEX_LANG", lang.toString());
                cookie.setPath("/");
                cookie.setMaxAge(JexContextWeb.VALUE_COOKEI_MAX_AGE); // 1년 (초 단위)
                response.addCookie(cookie);
            }
        } else {
            Cookie cookies[] = request.getCookies();
            if (cookies != null) {
                for (Cookie cookie : cookies) {
                    if ("JEX_LANG".equals(cookie.getName())) {
                        lang = JexLANG.valueOf(cookie.getValue());
                        break;
                    }
                }
            }
        }

        if (lang == null) lang = JexUtil.getUserLang();

        return lang;
    }

    @Override
    public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
        // The encodings must be set before any parameter is read, or the container may already
        // have decoded the parameters with its own default.
        if (StringUtil.isBlank(request.getCharacterEncoding()))
            request.setCharacterEncoding(JexSystem.getCharSet());
        if (StringUtil.isBlank(response.getCharacterEncoding()))
            response.setCharacterEncoding(JexSystem.getCharSet());

        JSONObject result = new JSONObject();
        JSONObject commonHead = new JSONObject();
        commonHead.put("CODE", "");
        commonHead.put("MESSAGE", "");
        commonHead.put("ERROR", false);

        JSONObject json = null;
        // The parameter is URL-decoded as UTF-8 before parsing; when it is present, it replaces
        // all plain parameters for DV_CD, GROUP, KEY, ORDER_BASE and ORDER.
        if (request.getParameter("_JSON_") != null) json = JSONObject.fromObject(URLDecoder.decode(request.getParameter("_JSON_"), "UTF-8"));

        String dvCd = getParameter(request, json, "DV_CD", "");
        String group = getParameter(request, json, "GROUP", "");
        String key = getParameter(request, json, "KEY", "");

        JexLANG lang = getUserLang(request, response);
        if (VALUE_DV_CD_GRP.equals(dvCd)) {
            // The lookup runs twice, once to test and once to store. A missing code leaves RESULT
            // out while ERROR stays false, so callers must treat an absent RESULT as not found.
            if (getCode(request, group, key, lang) != null) {
                result.put("RESULT", getCode(request, group, key, lang));
            } else {
                if (LOG.isDebug()) LOG.debug(new StringBuilder("getCode null !! [").append(group).append("][").append(key).append("]").toString());
            }
        } else if (VALUE_DV_CD_SUB.equals(dvCd)) {
            if (getSubCode(request, group, key, lang) != null) {
                result.put("RESULT", getSubCode(request, group, key, lang));
            } else {
                if (LOG.isDebug()) LOG.debug(new StringBuilder("getSubCode null !! [").append(group).append("][").append(key).append("]").toString());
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
                strCd = bMsg ? getCode(request, group, strKey, lang) : getSubCode(request, group, strKey, lang);
                // Keys whose lookup returns null are logged and skipped, so the list can be
                // shorter than the group's key set.
                if (strCd != null) {
                    map = new HashMap<String, String>();
                    map.put("KEY", strKey);
                    map.put("CODE", strCd);
                    list.add(map);
                } else {
                    if (LOG.isDebug()) LOG.debug(new StringBuilder("getCode2 null !! [").append(group).append("][").append(strKey).append("]").toString(),
                            " Lang :: ", JexUtil.getUserLang(), " default Lang:", JexSystem.getDefaultLang());
                }
            }

            // ORDER_BASE "USR" keeps the manager's iteration order. Otherwise the defaults are KEY
            // and ASC; for example, ORDER_BASE=VALUE with ORDER=DESC sorts by the CODE text from
            // highest to lowest.
            if (!ORDER_BASE_USR.equals(orderBase)) Collections.sort(list, new KeyValueComparator(orderBase, order));
            result.put("RESULT", list);
        } else {
            // An unrecognised DV_CD, including an empty one, sets ERROR and echoes the value in
            // MESSAGE, and no RESULT is added.
            commonHead.put("ERROR", true);
            commonHead.put("MESSAGE", new StringBuilder("요청 타입을 알수 없습니다.").append(dvCd).append("].").toString());
        }

        result.put("COMMON_HEAD", commonHead);
        // The response is forced to UTF-8 here, overriding the system charset set earlier, so the
        // charset in the content type matches the bytes written below.
        response.setCharacterEncoding("UTF-8");
        response.setContentType(new StringBuilder(String.valueOf(getResponseContextType())).append("; charset=").append(response.getCharacterEncoding()).toString());
        // The JSON is written straight to the output stream, and no later filter or servlet in the
        // chain runs for this request.
        response.getOutputStream().write(result.toJSONString().getBytes("UTF-8"));
    }
}
