/*
 * Loads code definitions from the files a plugin file loader lists, grouping them by the path
 * segment before the first slash. At construction the loader is stored and every group is loaded:
 * group names are collected from the file list, each group's files are parsed into a map ordered
 * by numeric prefix, sorted, and handed to the inherited copyCodes. initiation replaces the
 * inherited pool and reloads only while a loader is set; destroy releases the loader, so later
 * initiation calls load nothing.
 */
package jex.web.sys.plugin.info.impl;

import java.io.InputStream;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import jex.util.JexUtil;
import jex.util.StringUtil;
import jex.util.code.CodeUtil;
import jex.util.code.DefaultCodeManagerForFile;
import jex.web.sys.plugin.loader.IPluginFileLoader;

/**
 * 
 * <p>Title : PluginCodeManagerForZip</p>
 * <code>PluginCodeManagerForZip</code> 클래스
 *
 *  jar 파일 형태로 압축 할 경우에 코드에 대한 정보를 관리하는 클래스
 *  
 * <p>Description : 코드 관리 객체</p>
 */
public class PluginCodeManagerForZip extends DefaultCodeManagerForFile {
    /** 로딩대상  IPluginFileLoader */
    IPluginFileLoader _loader = null;

    /**
     * Constructor
     * @param loader 
     */
    public PluginCodeManagerForZip(IPluginFileLoader loader) {
        super(null);
        _loader = loader;
        // The loader must be set first and must be non-null, because every lookup in loadAll goes
        // through getLoader.
        loadAll();
    }

    /**
     * 소멸 처리
     * 
     */
    public void destroy() {
        if (_loader != null) {
            // Clearing the field after destroy lets a second destroy call skip the loader and
            // stops initiation from reloading.
            _loader.destroy();
            _loader = null;
        }
    }

    /**
     * 초기화 처리
     * @param root
     * 
     */
    @Override
    public void initiation(String root) {
        // A fresh empty pool drops all previously copied codes before reloading.
        _pool = new ConcurrentHashMap<String, Map<String, Map<String, String[]>>>();
        if (getLoader() != null)
            loadAll();
    }

    /**
     * 
     * 파일로더 반환
     * @return IPluginFileLoader
     */
    protected IPluginFileLoader getLoader() {
        return _loader;
    }

    /**
     * 코드 정보 로딩
     */
    private void loadAll() {
        // A null result means the loader listed no files, so nothing is copied.
        List<String> groupIds = getCodeGroups();
        if (groupIds == null || groupIds.size() < 1)
            return;

        for (String s : groupIds) {
            if (StringUtil.isBlank(s))
                continue;

            // A null codeId means no placeholder entry is added for a missing code.
            Map<String, Map<String, String[]>> map = this.loadCodeFile(s, null);

            this.copyCodes(s, map);
        }

    }

    /**
     * 코드파일 로딩
     * @param groupId
     * @param codeId
     * @return Map<String,Map<String,String[]>> 
     * 
     */
    protected Map<String, Map<String, String[]>> loadCodeFile(String groupId, String codeId) {
        Map<String, Map<String, String[]>> result = null;
        // Entries go into a map ordered by numeric file prefix, so the later sort starts from that
        // order.
        Map<String, Map<String, String[]>> resultTmp = createMap();
        List<String> list = getCodeGroupFile(groupId);
        if (list == null || list.size() < 1) {
            if (resultTmp.size() < 0)
                result = _NULL_GRUP_;
            else
                result = CodeUtil.toSortMap(resultTmp);
        }
        else {
            InputStream input = null;

            for (String file : list) {
                try {
                    input = this.getLoader().getCodeInputStream(file);
                    // The group prefix is stripped from the name, e.g. "CUR/1_KRW" becomes
                    // "1_KRW"; the fourth argument is true only for the group "RSPS_CD".
                    CodeUtil.loadCode(resultTmp, file.substring(file.indexOf("/") + 1), input, "RSPS_CD".equals(groupId), true);
                }
                catch (Exception e) {
                    // A failing file is logged and skipped, and the remaining files of the group
                    // still load.
                    LOG.error(new StringBuilder("코드 정보 로드중 오류 발생  ").append(file).toString(), e);
                }
                finally {
                    if (input != null) {
                        try {
                            input.close();
                        }
                        catch (Exception e) {
                        }
                    }
                }
            }

            result = CodeUtil.toSortMap(resultTmp);

            // A requested code id with no entry gets the _NULL_CODE_ placeholder, so the map
            // records it as missing.
            if (!StringUtil.isBlank(codeId) && result.get(codeId) == null)
                result.put(codeId, _NULL_CODE_);
        }

        return result;
    }

    /**
     * 코드 파일 그룹 반환
     * @param gruop
     * @return List<String> 
     * 
     */
    protected List<String> getCodeGroupFile(String gruop) {
        String[] files = getLoader().getCodeFiles();
        if (files == null || files.length < 1)
            return null;

        List<String> result = new LinkedList<String>();
        // Including the slash keeps group "CD" from matching files of group "CD2"; a null group
        // becomes "null/".
        String strKey = new StringBuilder(String.valueOf(gruop)).append("/").toString();
        for (String s : files) {
            if (s.startsWith(strKey))
                result.add(s);
        }

        return result;
    }

    /**
     * 코드 그룹 반환
     * @return List<String> 
     * 
     */
    protected List<String> getCodeGroups() {
        String[] files = getLoader().getCodeFiles();
        if (files == null || files.length < 1)
            return null;

        List<String> result = new LinkedList<String>();
        for (String s : files) {
            if (StringUtil.isBlank(s))
                continue;

            // The group is the text before the first slash, e.g. "CUR/1_KRW" gives "CUR".
            String strGroup = s.substring(0, s.indexOf("/"));
            // The linear lookup drops repeated groups and keeps them in first-seen order.
            if (result.indexOf(strGroup) == -1)
                result.add(strGroup);

        }

        return result;
    }

    /**
     * 숫자 접두어("번호_") 순으로 정렬하는 Map 생성
     * @return Map<String, Map<String, String[]>>
     */
    private Map<String, Map<String, String[]>> createMap() {
        // Nulls sort last, then keys without an underscore, while keys with a numeric prefix sort
        // by number, e.g. "2_b" before "10_a", although plain string order puts "10_a" first.
        return new TreeMap<String, Map<String, String[]>>(new Comparator<String>() {
            public int compare(String s1, String s2) {
                if (s1 == null)
                    return 1;
                if (s2 == null)
                    return -1;

                int n1 = s1.indexOf("_");
                int n2 = s2.indexOf("_");

                if (n1 == -1 && n2 == -1)
                    return s1.compareTo(s2);
                else if (n1 == -1 && n2 != -1)
                    return 1;
                else if (n1 != -1 && n2 == -1)
                    return -1;

                String sn1 = s1.substring(0, n1);
                String sn2 = s2.substring(0, n2);

                // A prefix that converts to -1 is treated as non-numeric and sorts after numeric
                // ones.
                n1 = JexUtil.toInt(sn1, -1);
                n2 = JexUtil.toInt(sn2, -1);

                if (n1 == -1 && n2 == -1)
                    return s1.compareTo(s2);
                else if (n1 == -1 && n2 != -1)
                    return 1;
                else if (n1 != -1 && n2 == -1)
                    return -1;

                // Equal numbers fall back to full string order, so "1_a" and "1_b" stay separate
                // keys instead of one replacing the other.
                return (n1 < n2 ? -1 : (n1 > n2 ? 1 : s1.compareTo(s2)));
            }
        });
    }

}
