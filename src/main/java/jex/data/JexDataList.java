package jex.data;

import java.io.Serializable;
import java.util.List;

/**
 * A list of records (JexData) with its own attributes (the same error keys as JexData); not itself a JexData.
 */
public interface JexDataList<T> extends List<T>, Serializable
{
	Object getAttribute(String key);
}
