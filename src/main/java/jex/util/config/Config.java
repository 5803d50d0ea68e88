package jex.util.config;

import java.util.List;
import java.util.Map;

/**
 * Read access to a hierarchical configuration. Paths are '/'-separated element names starting with
 * the root element's name; "" is the document itself.
 */
public interface Config
{
	/**
	 * @return attribute key of the first element at path, else the trimmed own text of its first child
	 *         element key, else null
	 */
	String get(String path, String key);

	/**
	 * @return get(path, key), or def when that is null
	 */
	String get(String path, String key, String def);

	/**
	 * @return how many elements match path
	 */
	int getCount(String path);

	/**
	 * @return the index-th element at path as a configuration of its own, null out of range
	 */
	Config getSubConfig(String path, int index);

	/**
	 * @return names of the child elements of the first element at path, in order (empty if none)
	 */
	List<String> keys(String path);

	/**
	 * @return the attributes of the first element at path, null if there is none
	 */
	Map<String, String> getAttributes(String path);

	/**
	 * @return the children of path/parameters as name -> text; never null, mutable
	 */
	Map<String, String> getParameters(String path);
}
