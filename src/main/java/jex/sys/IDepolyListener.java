package jex.sys;

/**
 * Listener told when the service definitions are redeployed (spellings as in the product).
 */
public interface IDepolyListener
{
	public void redepoly();
}
