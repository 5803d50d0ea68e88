package jex.web.sys.execute;

/**
 * <pre>
 * 코드 매니저 를 실제 실행 시킬 수 있도록 해준다.
 *
 *
 *
 * </pre>
 *
 */

public class WebExecuteForCode extends jex.web.sys.exe.execute.WebExecuteForCode
{
    public WebExecuteForCode()
    {
    }

    public WebExecuteForCode(String contextType)
    {
        super(contextType);
    }
}
