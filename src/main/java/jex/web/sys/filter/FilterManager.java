/*
 * Builds filter mappings from system configuration on construction and answers which filter chain
 * serves a URL. Each entry under jex/web/execute/filter-mapping becomes a FilterMapping holding
 * one or more chains. Each chain is a comma-separated filter list turned into linked FilterChain
 * nodes that end in a FilterChainLink carrying the index of the next mapping. Filters are created
 * once per id, initialized, cached and reused by every chain naming them, and destroy clears the
 * mappings and destroys each cached filter.
 */
package jex.web.sys.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.sys.JexSystemClassManager;
import jex.sys.JexSystemConfig;
import jex.util.StringUtil;
import jex.util.config.Config;
import jex.util.config.impl.XMLConfig;

public class FilterManager {
    private static final String KEY_JEX_EXECUTE = "jex/web/execute";
    private static final String KEY_JEX_FILTERMAPPING = "filter-mapping";
    private static final String KEY_JEX_FILTERS = "web/filters";
    private static final String KEY_JEX_CHAINS = "filter-chains";
    private static final String KEY_JEX_ATTR_PATTERN = "pattern";

    private static final JexLogger LOG = JexLogFactory.getLogger(FilterManager.class);

    private ServletContext _servletContext = null;

    /**
     * Order matters because getFilterChain scans by index and chain links carry indexes.
     */
    private List<FilterMapping> _listMappings = new ArrayList<FilterMapping>();

    private Map<String, Filter> _mapFilter
            = new ConcurrentHashMap<String, Filter>();

    /**
     * Loads every mapping immediately, so a bad entry makes construction fail with a
     * ServletException.
     */
    public FilterManager(ServletContext servletContext) throws ServletException {
        _servletContext = servletContext;
        loadMappings();
    }

    protected String KEY_JEX_EXECUTE() {
        return KEY_JEX_EXECUTE;
    }

    protected String KEY_JEX_FILTERMAPPING() {
        return KEY_JEX_FILTERMAPPING;
    }

    protected String KEY_JEX_FILTERS() {
        return KEY_JEX_FILTERS;
    }

    protected String KEY_JEX_CHAINS() {
        return KEY_JEX_CHAINS;
    }

    protected String KEY_JEX_ATTR_PATTERN() {
        return KEY_JEX_ATTR_PATTERN;
    }

    public void destroy() {

        if (_listMappings != null) {
            _listMappings.clear();
        }

        // Filters are copied out and the map is cleared before destroying them, and each destroy
        // failure is swallowed so the remaining filters still get destroyed.
        if (_mapFilter != null && _mapFilter.size() > 0) {
            Filter[] filters = new Filter[_mapFilter.size()];
            _mapFilter.values().toArray(filters);
            _mapFilter.clear();

            for (Filter filter : filters) {
                try {
                    filter.destroy();
                } catch (Throwable t) {

                }
            }
        }
    }

    protected void loadMappings() throws ServletException {
        List<FilterMapping> tmpMappings = new ArrayList<FilterMapping>();

        int filterMappingCount = JexSystemConfig.getCount(KEY_JEX_EXECUTE() + '/' + KEY_JEX_FILTERMAPPING());

        FilterMapping filterMapping = null;

        for (int i = 0; i < filterMappingCount; i++) {
            try {
                Config filterMappingConfig = JexSystemConfig.getSubConfig(KEY_JEX_EXECUTE() + '/' + KEY_JEX_FILTERMAPPING(), i);

                filterMapping = createFilterMapping((XMLConfig) filterMappingConfig, i);

                tmpMappings.add(filterMapping);

            } catch (Throwable t) {
                // Any failure while building a mapping, including the RuntimeException from
                // createFilter, surfaces as ServletException.
                if (t instanceof ServletException) {
                    throw (ServletException) t;
                } else {
                    throw new ServletException(t);
                }
            }
        }

        // Replaced only after every entry is built, so a failure leaves the previous list in
        // place.
        _listMappings = tmpMappings;
    }

    /**
     * Scans from index num and returns the first non-null chain of a mapping whose URL match
     * succeeds, or null when none matches or num is past the end. Example: with three mappings and
     * num 1, index 0 is never examined.
     */
    public IFilterChain getFilterChain(String url, int num) {
        IFilterChain filterChain = null;

        FilterMapping filterMapping = null;
        for (int i = num; i < _listMappings.size(); i++) {
            filterMapping = _listMappings.get(i);

            if (filterMapping.isMatchURL(url)) {
                filterChain = filterMapping.getFilterChain(url);
                if (filterChain != null) {
                    break;
                }
            }

        }
        return filterChain;
    }

    private IFilterChain getRootChain(IFilterChain chain) {
        return (chain.getParentChain() == null ? chain : getRootChain(chain.getParentChain()));
    }

    private FilterMapping createFilterMapping(XMLConfig config, int filterMappingNum) {
        // A missing pattern attribute becomes an empty string.
        String pattern = config.get(KEY_JEX_FILTERMAPPING(), KEY_JEX_ATTR_PATTERN(), "");

        Filter filterError = null;

        String strErrorFilter = config.get(KEY_JEX_FILTERMAPPING(), "onError");
        // The optional onError attribute names a filter id and is resolved through the same cache
        // as chain filters.
        if (!StringUtil.isBlank(strErrorFilter)) {
            filterError = createFilter(strErrorFilter);
        }

        FilterMapping filterMapping = new FilterMapping(pattern, filterError);

        int nCont = config.getCount(KEY_JEX_FILTERMAPPING() + '/' + KEY_JEX_CHAINS());

        IFilterChain filterChain = null;
        XMLConfig filterChainConfig = null;

        for (int i = 0; i < nCont; i++) {
            filterChainConfig = config.getSubConfig(KEY_JEX_FILTERMAPPING() + '/' + KEY_JEX_CHAINS(), i);
            filterChain = createChains(filterChainConfig, filterMapping, filterMappingNum);
            filterMapping.addFilterChain(filterChain);
        }

        return filterMapping;
    }

    /**
     * Turns one chains element into a linked chain and returns its first node. Example: the text
     * "a, b" creates node a with no parent, then node b whose parent is a, then a link after b
     * numbered filterMappingNum + 1, and walking parents from that link returns a.
     */
    protected IFilterChain createChains(XMLConfig filterChainConfig, FilterMapping mapping, int filterMappingNum) throws RuntimeException {
        String pattern = filterChainConfig.get(KEY_JEX_CHAINS(), KEY_JEX_ATTR_PATTERN());
        String filters = filterChainConfig.get("", KEY_JEX_CHAINS());

        IFilterChain result = null;

        if (!StringUtil.isBlank(filters)) {
            String[] straFilters = filters.split(",");

            for (String filter : straFilters) {
                result = new FilterChain(this, mapping, pattern, result, createFilter(filter.trim()));
            }
        } else {
            // A blank filter list still yields one node without a filter, which only forwards to
            // its child.
            result = new FilterChain(this, mapping, pattern, result, null);
        }

        // The link gets the index of the following mapping, for example 3 for the mapping at index
        // 2.
        result = createFilterChainLink(result, filterMappingNum + 1);

        result = getRootChain(result);

        return result;
    }

    protected FilterChainLink createFilterChainLink(IFilterChain parent, int nextChainNumber) {
        return new FilterChainLink(this, parent, nextChainNumber);
    }

    /**
     * Synchronized so concurrent callers cannot create and initialize the same id twice. A failed
     * creation is logged, rethrown as RuntimeException and not cached.
     */
    private synchronized Filter createFilter(final String id) throws RuntimeException {
        Filter result = _mapFilter.get(id);

        if (result == null) {

            try {
                // The class name comes first from the id attribute on web/filters, then from the
                // class attribute of the web/filters/id element.
                String strClassName = JexSystemConfig.get(KEY_JEX_FILTERS(), id);

                if (StringUtil.isBlank(strClassName)) {

                    strClassName = JexSystemConfig.get(KEY_JEX_FILTERS() + "/" + id, "class");

                }

                if (StringUtil.isBlank(strClassName)) {
                    throw new ClassNotFoundException(new StringBuilder("Filter id : ").append(id).append(" ClassName null").toString());
                }

                result = (Filter) JexSystemClassManager.getClass(strClassName).newInstance();

                Map<String, String> config = JexSystemConfig.getParameters(KEY_JEX_FILTERS() + "/" + id);

                Map<String, String> att = JexSystemConfig.getAttributes(KEY_JEX_FILTERS() + "/" + id);

                // Attributes are merged over parameters, so an attribute wins over a parameter
                // with the same name.
                if (att != null) {
                    config.putAll(att);
                }

                FilterConfig filterConfig = new FilterConfig(id, _servletContext, config);

                result.init(filterConfig);

                if (LOG.isInfo()) {
                    LOG.info("Create Filter :: ", id, "::", strClassName, "::", config);
                }
            } catch (Throwable t) {
                if (LOG.isError()) {
                    LOG.error(t);
                }
                throw new RuntimeException(t);
            }

            _mapFilter.put(id, result);
        }
        return result;
    }
}
