package jex.web.sys.exe.plugin.execute;

import jex.util.code.ICodeManager;
import jex.web.sys.exe.execute.WebExecuteForCode;
import jex.web.sys.plugin.PluginCodeManager;

/**
 * <pre>
 * PLUGIN CODE 에 대한 실행 관리자
 * PLUGINCODEMANAGER 를 변경하기 위해 만들어졌다.
 *
 *
 *
 * </pre>
 *
 */

public class PluginExecuteForCode extends WebExecuteForCode
{
    @Override
    protected ICodeManager getCodeManager()
    {
        if (LOG.isDebug())
        {
            LOG.debug("CodeManager :: Plugin ::", PluginCodeManager.getInstance().getClass());
        }

        return PluginCodeManager.getInstance();
    }
}
