package jex.util.function;

/**
 * A named conversion applied to IMO data items (see {@link DomainFunctionManager}).
 */
public interface IDomainFunction
{
}
