package jex.web.sys.execute;

/**
 * <pre>
 * jex2 를 사용하는 WEB 환경을 위한 WebExecutor
 *
 *
 *
 *
 * </pre>
 *
 */

public class WebExecuteForWeb extends jex.web.sys.exe.execute.WebExecuteForWeb
{
}
