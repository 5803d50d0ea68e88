package jex.web.sys.exe.plugin.execute;

import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.sys.ErrorManager;
import jex.task.ITask;
import jex.web.ext.WebRequest;
import jex.web.ext.WebResponse;
import jex.web.sys.plugin.IWebPlugin;
import jex.web.sys.plugin.IWebPlugin2;
import jex.web.sys.plugin.info.PluginServiceInfo;
import jex.web.util.WebCommonUtil;

/**
 * <pre>
 * PLUGIN 에 대한 처리를 해주는 TASKUTIL
 * ACTION 처리시 생길 수 있는 CLASSLOADER 변경 및 에러 처리를 담당하는 역할을 한다.
 *
 *
 *
 * </pre>
 *
 */

public class PluginTaskUtil
{
    private static JexLogger LOG = JexLogFactory.getLogger(PluginTaskUtil.class);

    /**
     * 설명 : 서비스에서부터 받은 plugin action 을 동작 시킨다.
     * <pre>
     *
     * </pre>
     * @param service
     * @param request
     * @param response
     * @param util
     * @throws Throwable
     */
    public static void perfromAction(PluginServiceInfo service, WebRequest request, WebResponse response, WebCommonUtil util)
            throws Throwable
    {

        if (service.getPluginAction() != null)
        {
            // plugin 의 classloader 를 thread 에 반영한다.
            boolean bLoadClassLoader = false;
            ClassLoader oldLoader = null;
            Thread currentThread = null;

            try
            {
                currentThread = Thread.currentThread();
                oldLoader = currentThread.getContextClassLoader();
                bLoadClassLoader = true;

                response.setActionMode();
                currentThread.setContextClassLoader(service.getPluginAction().getClass().getClassLoader());

                ITask task = service.getPluginAction();
                if (task instanceof IWebPlugin2)
                {
                    IWebPlugin2 pluginTask = (IWebPlugin2)task;
                    pluginTask.checkAuth(request, response);
                    pluginTask.execute(request, response);
                }
                else
                {
                    ((IWebPlugin)task).execute(request, response);
                }
            }
            catch (Throwable t)
            {
                ErrorManager.checkRunTransactionRollback(t);
                throw t;
            }
            finally
            {
                if (bLoadClassLoader)
                {
                    Thread.currentThread().setContextClassLoader(oldLoader);
                }
            }
        }
    }

    /**
     * 설명 : 화면에 대해 보여지는 역할을 한다.
     * <pre>
     *
     * </pre>
     * @param service
     * @param request
     * @param response
     * @param util
     * @throws Throwable
     */
    public static void perfromView(PluginServiceInfo service, WebRequest request, WebResponse response, WebCommonUtil util)
            throws Throwable
    {

        if (service.getPluginView() != null)
        {
            // plugin 의 classloader 를 thread 에 반영한다.
            boolean bLoadClassLoader = false;
            ClassLoader oldLoader = null;
            Thread currentThread = null;

            try
            {
                currentThread = Thread.currentThread();
                oldLoader = currentThread.getContextClassLoader();
                bLoadClassLoader = true;

                response.setViewMode();
                currentThread.setContextClassLoader(service.getPluginView().getClass().getClassLoader());

                // servlet 대한 처리
                service.getPluginView().service(request, response);
            }
            catch (Throwable t)
            {
                ErrorManager.checkRunTransactionRollback(t);
                throw t;
            }
            finally
            {
                if (bLoadClassLoader)
                {
                    Thread.currentThread().setContextClassLoader(oldLoader);
                }
            }
        }
    }
}
