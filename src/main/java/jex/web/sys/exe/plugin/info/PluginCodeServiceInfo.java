package jex.web.sys.exe.plugin.info;

import jex.web.sys.plugin.info.IPluginInfo;
import jex.web.sys.plugin.info.PluginServiceInfo;

/**
 * plugin manager 에서 code service 에 대한 처리를 하기 위해 별도로 code service 를 생성할때 정보가 필요한다.
 * <pre>
 *
 *
 *
 * </pre>
 *
 */

public class PluginCodeServiceInfo extends PluginServiceInfo
{
    private static final long serialVersionUID = 4100711098140606689L;

    public PluginCodeServiceInfo(IPluginInfo info)
    {
        super(info);

        setId("_code");
    }
}
