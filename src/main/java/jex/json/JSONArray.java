package jex.json;

import java.util.ArrayList;

/**
 * JSON array: a List whose toString() is the compact JSON array text (elements written as JSONObject describes).
 */
public class JSONArray extends ArrayList<Object>
{
	private static final long serialVersionUID = -6108325406430866364L;

	public JSONArray()
	{
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		JSONObject.write(sb, this);
		return sb.toString();
	}
}
