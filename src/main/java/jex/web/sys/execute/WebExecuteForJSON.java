package jex.web.sys.execute;

/**
 * <pre>
 * JSON Type 에 대한 Execution
 *
 *
 *
 * </pre>
 *
 */

public class WebExecuteForJSON extends jex.web.sys.exe.execute.WebExecuteForJSON
{
}
