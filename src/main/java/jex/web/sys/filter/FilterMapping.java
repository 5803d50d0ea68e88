/*
 * Keeps a comma-separated set of Ant-style URL patterns and the chains registered under them.
 * isMatchURL tests a URL against the mapping's own patterns, and getFilterChain returns the first
 * registered chain whose own pattern fits the URL. An error filter is also kept for subclasses and
 * callers in the package.
 */
package jex.web.sys.filter;

import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.Filter;

import jex.log.JexLogFactory;
import jex.log.JexLogger;
import org.apache.shiro.util.AntPathMatcher;
import jex.util.StringUtil;

public class FilterMapping {

    private static JexLogger LOG = JexLogFactory.getLogger("FilterManager", FilterMapping.class, false);
    private String[] _patterns = null;

    private List<IFilterChain> _listChains = new LinkedList<IFilterChain>();

    private AntPathMatcher _pathMacher = new AntPathMatcher();

    private Filter _filterError = null;

    public FilterMapping(String pattern, Filter errorFilter) {
        _filterError = errorFilter;

        if (!StringUtil.isBlank(pattern)) {
            List<String> list = new LinkedList<String>();

            StringTokenizer st = new StringTokenizer(pattern, ",");

            while (st.hasMoreElements()) {
                list.add(st.nextToken().trim());
            }

            _patterns = new String[list.size()];
            list.toArray(_patterns);
        }
    }

    protected Filter getErrorFilter() {
        return _filterError;
    }

    public String[] getPatterns() {
        return _patterns;
    }

    protected void addFilterChain(IFilterChain chain) {
        // Nulls and chains already present (compared with equals) are ignored, so the order in
        // which chains are added sets their match priority.
        if (chain != null && _listChains.indexOf(chain) == -1) {
            _listChains.add(chain);
        }
    }

    public IFilterChain getFilterChain(String url) {
        IFilterChain filterChain = null;

        String pattern = null;

        for (IFilterChain chain : _listChains) {
            pattern = chain.getPattern();

            if (LOG.isDebug()) {
                LOG.debug("getExecuterFilterChain :: User pattern :: ", url,
                        " Chain pattern :: ", pattern, ":", pattern == null ? true : _pathMacher.match(pattern, url));
            }

            // A chain with a null pattern matches every URL, and no chain after the first match is
            // checked.
            if (pattern == null || _pathMacher.match(pattern, url)) {
                filterChain = chain;
                break;
            }
        }

        return filterChain;
    }

    public boolean isMatchURL(String url) {
        // With no patterns, every URL matches.
        if (getPatterns() == null) {
            return true;
        }

        for (String s : getPatterns()) {

            if (LOG.isDebug()) {
                LOG.debug("isMatchURL :: User pattern :: ", url,
                        " Chain pattern :: ", s, ":", (s == null ? true : _pathMacher.match(s, url)));
            }

            if (_pathMacher.match(s, url)) {
                return true;
            }
        }

        return false;
    }
}
