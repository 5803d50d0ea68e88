package jex.util.biz;

/**
 * Type of the per-context business util (JexContext.getCommonUtil()).
 */
public interface JexCommonUtil
{
}
