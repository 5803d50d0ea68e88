package jex.sys.excepiton;

/**
 * Observer told of system exceptions (the class manager's exceptionObserver).
 */
public interface IExceptionObserver
{
	public void process(Throwable t);
}
