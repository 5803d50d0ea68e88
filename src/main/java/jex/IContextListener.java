package jex;

/**
 * JEX lifecycle callbacks, fired when the web app starts and stops (see JexContextManager).
 */
public interface IContextListener
{
	public void contextInitialized();

	public void contextDestroyed();
}
