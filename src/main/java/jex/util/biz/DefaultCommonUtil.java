package jex.util.biz;

/**
 * Default business util; the web layer's WebCommonUtil extends it.
 */
public class DefaultCommonUtil implements JexCommonUtil
{
}
