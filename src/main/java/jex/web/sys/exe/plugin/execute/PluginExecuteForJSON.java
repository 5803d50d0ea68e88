/*
 * Runs JSON web services, sending plugin services down a plugin-specific path and all other
 * services to the parent class. setConfig makes DefaultPluginServiceLoader the default service
 * loader. init passes an ExecutePluginManager on to that loader. For a plugin service whose id is
 * "_code", the request goes to the code manager. Any other plugin service builds a
 * PluginCommonUtil instance, performs its task and processes the result data, clearing that
 * instance before and after.
 */
package jex.web.sys.exe.plugin.execute;

import java.util.Map;

import jex.data.JexData;
import jex.sys.info.impl.ServiceInfo;
import jex.web.JexContextWeb;
import jex.web.ext.WebRequest;
import jex.web.ext.WebResponse;
import jex.web.sys.exe.execute.WebExecuteForJSON;
import jex.web.sys.exe.plugin.DefaultPluginServiceLoader;
import jex.web.sys.exe.plugin.ExecutePluginManager;
import jex.web.sys.exe.plugin.IWebPluginServiceLoader;
import jex.web.sys.plugin.PluginCommonUtil;
import jex.web.sys.plugin.info.PluginServiceInfo;

/**
 * <pre>
 * PLUGIN 환경에서의 JSON EXECUTION
 *
 *
 *
 * </pre>
 *
 */

public class PluginExecuteForJSON extends WebExecuteForJSON
{

    private ExecutePluginManager _pluginManager = null;
    private PluginExecuteForCode _code          = new PluginExecuteForCode();

    @Override
    public void setConfig(Map<String, String> config)
    {
        // The default is filled in only when the key is absent, so a caller-supplied loader is
        // kept; the map must therefore be mutable. It is set before super.setConfig so the parent
        // sees it.
        if (config.get("serviceLoader") == null)
        {
            config.put("serviceLoader", DefaultPluginServiceLoader.class.getName());
        }
        super.setConfig(config);
    }

    @Override
    protected PluginExecuteForCode getCodeManager()
    {
        return _code;
    }

    @Override
    public void processServiceImpl(ServiceInfo service, JexData data, WebRequest request, WebResponse response) throws Throwable
    {
        JexData dataResult = null;
        if (service instanceof PluginServiceInfo)
        { // plugin
            JexContextWeb pcontext = null;
            PluginServiceInfo pservice = (PluginServiceInfo)service;
            pcontext = JexContextWeb.getContext(pservice);

            // The "_code" id returns early: no PluginCommonUtil is created and processResult is
            // never called.
            if ("_code".equals(pservice.getId()))
            { // code serviceid 이다.
                LOG.debug("CODE_SVC Group: " + request.getParameter("GROUP"));
                getCodeManager().execute(request, response);
                return;
            }

            if (LOG.isDebug())
            {
                LOG.debug("SVC_CD: ", pservice.getId(), ":", "_code");
            }

            // Clearing before getInstace keeps any leftover instance out of this call, and the
            // finally block clears it again even if perfromAction throws.
            PluginCommonUtil.removeInstance();
            PluginCommonUtil util = PluginCommonUtil.getInstace(pservice.getPluginInfo(), request, response, data);
            try
            {
                if (LOG.isDebug())
                {
                    if (util != null && util.getInputDomain() != null)
                    {
                        LOG.debug("Input Domain : ", util.getInputDomain().toString());
                    }
                }
                PluginTaskUtil.perfromAction(pservice, request, response, util);
                dataResult = util.getResultData();

                processResult(dataResult, util, request, response, false, "", "");
            }
            finally
            {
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

        // Only an ExecutePluginManager argument sets the plugin manager; any other object is
        // handled by super.init alone.
        if (obj instanceof ExecutePluginManager)
        {
            setPluginManager((ExecutePluginManager)obj);
        }
    }

    protected void setPluginManager(ExecutePluginManager manager)
    {
        _pluginManager = manager;
        // If the loader is not an IWebPluginServiceLoader, the manager is only stored in this
        // class.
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
