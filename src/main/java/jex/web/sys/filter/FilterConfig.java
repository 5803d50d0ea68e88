/*
 * Gives a filter its name, its servlet context and its init parameters, taken from a map supplied
 * at construction, through the javax.servlet.FilterConfig contract.
 */
package jex.web.sys.filter;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import jex.util.StringUtil;

public class FilterConfig implements javax.servlet.FilterConfig {
    private Map<String, String> _config = new HashMap<String, String>();
    private String _filterId = null;
    private ServletContext _servletContext = null;

    public FilterConfig(final String filterId
            , ServletContext servletContext
            , final Map<String, String> config) {
        _filterId = filterId;
        _config = config;

        // A null map is replaced by an empty one, so parameter lookups and the name enumeration
        // never meet null.
        if (_config == null) {
            _config = new HashMap<String, String>();
        }

        _servletContext = servletContext;
    }

    public String getFilterName() {
        return _filterId;
    }

    public String getInitParameter(String param) {
        // A blank name returns null without looking in the map.
        if (StringUtil.isBlank(param)) {
            return null;
        }

        return _config.get(param);
    }

    public Enumeration getInitParameterNames() {
        return Collections.enumeration(_config.keySet());
    }

    public ServletContext getServletContext() {
        return _servletContext;
    }
}
