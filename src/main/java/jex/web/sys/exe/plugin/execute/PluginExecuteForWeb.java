/*
 * Routes plugin requests either to static resource serving or to the parent class's service
 * pipeline. setConfig picks a run type from the "type" entry and supplies a default service
 * loader. init stores an ExecutePluginManager, which both the static lookups and a plugin-aware
 * service loader use. For plugin services, processServiceImpl builds a PluginCommonUtil for the
 * call and then runs the plugin's action and view through PluginTaskUtil. All other services are
 * passed to the parent.
 */
package jex.web.sys.exe.plugin.execute;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jex.data.JexData;
import jex.sys.info.impl.ServiceInfo;
import jex.util.StreamUtil;
import jex.util.StringUtil;
import jex.web.ext.WebRequest;
import jex.web.ext.WebResponse;
import jex.web.sys.exe.execute.WebExecuteForWeb;
import jex.web.sys.exe.plugin.DefaultPluginServiceLoader;
import jex.web.sys.exe.plugin.ExecutePluginManager;
import jex.web.sys.exe.plugin.IWebPluginServiceLoader;
import jex.web.sys.plugin.PluginCommonUtil;
import jex.web.sys.plugin.info.IPluginInfo;
import jex.web.sys.plugin.info.PluginServiceInfo;

/**
 * <pre>
 * PLUGIN 을 위한 starter
 *
 *
 *
 *
 * </pre>
 *
 */

public class PluginExecuteForWeb extends WebExecuteForWeb
{
    /**
     * TYPE_AUTO decides per request: a URI such as "/x/list.act" takes the dynamic path, and
     * "/x/list.html" takes the static path.
     */
    private static final int   TYPE_AUTO     = 0; // url 이 .act 로 끝나면 dynamic, 아니면 static
    private static final int   TYPE_STATIC   = 1;
    private static final int   TYPE_DYNAMIC  = 2;

    private ExecutePluginManager _pluginManager = null;
    /**
     * Stays TYPE_AUTO unless setConfig finds "static" or "dynamic" in the config, compared
     * ignoring case.
     */
    private int                  _nRunType = TYPE_AUTO;

    @Override
    public void setConfig(Map<String, String> config)
    {
        String strType = config.get(WebResponse.class.getSimpleName());
        strType = config.get(WebRequest.class.getSimpleName());

        // stage type
        strType = config.get("type");
        // A blank or unrecognised type value leaves the run type at its current value.
        if (!StringUtil.isBlank(strType))
        {
            if ("static".equalsIgnoreCase(strType))
            {
                _nRunType = TYPE_STATIC;
            }
            else if ("dynamic".equalsIgnoreCase(strType))
            {
                _nRunType = TYPE_DYNAMIC;
            }
        }

        // The default is put into the map before super.setConfig, so the parent class receives it
        // along with the other entries.
        if (config.get("serviceLoader") == null)
        {
            config.put("serviceLoader", DefaultPluginServiceLoader.class.getName());
        }
        super.setConfig(config);
    }

    public int getRunType()
    {
        return _nRunType;
    }

    @Override
    public void execute(ServletContext servletContext, HttpServletRequest request, HttpServletResponse response) throws IOException,
            ServletException
    {
        // TYPE_DYNAMIC always goes to the parent. TYPE_STATIC always serves a resource. TYPE_AUTO
        // serves a resource only when the URI does not end in ".act".
        if (getRunType() == TYPE_STATIC || (getRunType() == TYPE_AUTO && request.getRequestURI().endsWith(".act") == false))
        {
            performStaticHtml(servletContext, request, response);
        }
        else
        {
            super.execute(servletContext, request, response);
        }
    }

    /**
     * static html 에 대해 처리를 한다.
     *
     * @param servletContext
     * @param request
     * @param response
     * @throws IOException
     * @throws ServletException
     */
    protected void performStaticHtml(ServletContext servletContext, HttpServletRequest request,
                                                HttpServletResponse response) throws IOException, ServletException
    {
        // The plugin is looked up from the request, and the URI is mapped to a resource path
        // within it. If either the plugin or its resource is missing, the response is 404.
        IPluginInfo info = getPluginManager().getPluginInfoFotStatic(request);
        String strURI = getPluginManager().toStaticRequestURI(request);

        InputStream in = null;
        try
        {
            in = info != null ? info.getResouce(strURI) : null;

            if (in != null)
            {
                // The MIME type is taken from the servlet container's mapping for the resource
                // path. If it is blank, no content type is set.
                String strMimeType = servletContext.getMimeType(strURI);
                if (!StringUtil.isBlank(strMimeType))
                {
                    response.setContentType(strMimeType);
                }
                if (in.available() != -1)
                {
                    response.setContentLength(in.available());
                }

                // The whole stream is copied to the response. The finally block then closes it,
                // and any close error is ignored.
                StreamUtil.copyStream(response.getOutputStream(), in, -1);
            }
            else
            {
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            }
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (Throwable t)
                {
                }
            }
        }
    }

    @Override
    public void processServiceImpl(ServiceInfo service, JexData data, WebRequest request, WebResponse response) throws Throwable
    {
        if (service instanceof PluginServiceInfo)
        { // plugin
            PluginServiceInfo pservice = (PluginServiceInfo)service;

            // Clears any instance left from an earlier call, so the util built below belongs to
            // this service only.
            PluginCommonUtil.removeInstance();
            try
            {
                PluginCommonUtil util = PluginCommonUtil.getInstace(pservice.getPluginInfo(), request, response, data);

                if (LOG.isDebug())
                {
                    if (util != null && util.getInputDomain() != null)
                    {
                        LOG.debug("Input Domain : ", util.getInputDomain().toString());
                    }
                }

                // The action runs before the view. PluginTaskUtil skips either step if the service
                // has no action or no view.
                PluginTaskUtil.perfromAction(pservice, request, response, util);
                PluginTaskUtil.perfromView(pservice, request, response, util);
            }
            finally
            {
                // Runs even when the action or view throws, so no util outlives the call.
                PluginCommonUtil.removeInstance();
            }
        }
        else
        {
            super.processServiceImpl(service, data, request, response);
        }
    }

    @Override
    public void init(Object obj)
    {
        super.init(obj);

        // Objects that are not an ExecutePluginManager are handled only by the parent's init.
        if (obj instanceof ExecutePluginManager)
        {
            setPluginManager((ExecutePluginManager)obj);
        }
    }

    protected void setPluginManager(ExecutePluginManager manager)
    {
        _pluginManager = manager;
        // If the loader is not plugin-aware, only this executor keeps the manager.
        if (getWebServiceLoader() instanceof IWebPluginServiceLoader)
        {
            ((IWebPluginServiceLoader)getWebServiceLoader()).setPluginManager(manager);
        }
    }

    public ExecutePluginManager getPluginManager()
    {
        return _pluginManager;
    }
}
