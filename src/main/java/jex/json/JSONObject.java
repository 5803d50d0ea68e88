/*
 * Parses JSON text into nested JSONObject, JSONArray, String, number, Boolean and null values, and
 * writes such trees back as compact JSON text. fromObject hands the text to a Reader, a
 * recursive-descent parser that moves one position `_pos` through `value`, `object`, `array`,
 * `string` and `number`; `parse` then allows only whitespace after the first value. Output goes
 * through the static `write`, which recurses over maps, collections and arrays and escapes strings
 * in `quote`; JSONArray.toString uses the same `write`. getJSONObject and getJSONArray convert
 * plain Maps, Collections and arrays in place, so later reads see the JSON types.
 */
package jex.json;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON object: a raw, insertion-ordered Map that parses JSON text (fromObject) and writes itself as
 * compact RFC 8259 JSON (toString / toJSONString). Values: JSONObject, JSONArray, String, Long/Double/BigDecimal,
 * Boolean, null; any Map/Collection/array put in is written as object/array, anything else as a quoted String.valueOf.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class JSONObject extends LinkedHashMap
{
	private static final long serialVersionUID = 3207640470352312472L;

	public JSONObject()
	{
	}

	/**
	 * Parses JSON text (String.valueOf(obj)); null (or the text "null") gives null, text that is not an object throws
	 * IllegalArgumentException.
	 */
	public static JSONObject fromObject(Object obj)
	{
		if (obj == null)
			return null;
		Object result = new Reader(String.valueOf(obj)).parse();
		// The text "null" parses to null and passes this test; an array, string, number or Boolean
		// at top level falls through to the exception.
		if (result == null || result instanceof JSONObject)
			return (JSONObject) result;
		throw new IllegalArgumentException("JSON text is not an object");
	}

	/** The object under key (a plain Map is converted and stored back), null if absent or not a Map. */
	public JSONObject getJSONObject(String key)
	{
		Object value = get(key);
		if (value instanceof JSONObject)
			return (JSONObject) value;
		if (!(value instanceof Map))
			return null;
		JSONObject json = new JSONObject();
		json.putAll((Map) value);
		// The copy is stored back, so later calls return this same JSONObject and changes to it
		// stay in this map; the original Map is no longer held here.
		put(key, json);
		return json;
	}

	/** The array under key (a Collection or array is converted and stored back), null if absent or neither. */
	public JSONArray getJSONArray(String key)
	{
		Object value = get(key);
		if (value instanceof JSONArray)
			return (JSONArray) value;
		// The array is created before the type test; if the value is neither a Collection nor an
		// array, it is dropped and null is returned without changing the map.
		JSONArray array = new JSONArray();
		if (value instanceof Collection)
			array.addAll((Collection) value);
		else if (value != null && value.getClass().isArray())
			for (int i = 0; i < Array.getLength(value); i++)
				array.add(Array.get(value, i));
		else
			return null;
		put(key, array);
		return array;
	}

	public String getString(String key)
	{
		Object value = get(key);
		return value == null ? null : String.valueOf(value);
	}

	public Enumeration<String> keys()
	{
		List<String> keys = new ArrayList<String>();
		// The raw map can hold keys that are not Strings if they were put directly, so each key is
		// passed through String.valueOf; a null key becomes "null".
		for (Object key : keySet())
			keys.add(String.valueOf(key));
		return Collections.enumeration(keys);
	}

	public String toJSONString()
	{
		return toString();
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		write(sb, this);
		return sb.toString();
	}

	/** Writes value as compact JSON. */
	static void write(StringBuilder sb, Object value)
	{
		if (value == null)
			sb.append("null");
		else if (value instanceof Map)
		{
			sb.append('{');
			boolean first = true;
			// Keys go through String.valueOf, so an Integer key 1 is written as "1"; entries are
			// written in the map's iteration order, which for a JSONObject is insertion order.
			for (Object o : ((Map) value).entrySet())
			{
				Map.Entry e = (Map.Entry) o;
				if (!first)
					sb.append(',');
				first = false;
				quote(sb, String.valueOf(e.getKey()));
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		}
		else if (value instanceof Collection)
		{
			sb.append('[');
			boolean first = true;
			for (Object o : (Collection) value)
			{
				if (!first)
					sb.append(',');
				first = false;
				write(sb, o);
			}
			sb.append(']');
		}
		else if (value.getClass().isArray())
		{
			sb.append('[');
			for (int i = 0; i < Array.getLength(value); i++)
			{
				if (i > 0)
					sb.append(',');
				write(sb, Array.get(value, i));
			}
			sb.append(']');
		}
		else if (value instanceof Boolean)
			sb.append(value);
		else if (value instanceof Number && isFinite((Number) value))
			sb.append(value);
		else
			quote(sb, String.valueOf(value));
	}

	private static boolean isFinite(Number n)
	{
		if (n instanceof Double || n instanceof Float)
			return !Double.isNaN(n.doubleValue()) && !Double.isInfinite(n.doubleValue());
		return true;
	}

	private static void quote(StringBuilder sb, String s)
	{
		sb.append('"');
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\b': sb.append("\\b"); break;
				case '\f': sb.append("\\f"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < 0x20)
						sb.append(String.format("\\u%04x", (int) c));
					else
						sb.append(c);
			}
		}
		sb.append('"');
	}

	/** Recursive-descent reader of one JSON text: objects → JSONObject, arrays → JSONArray. */
	private static class Reader
	{
		private final String _text;
		private int _pos;

		Reader(String text)
		{
			_text = text;
		}

		Object parse()
		{
			Object value = value();
			skip();
			// Text after the first value, for example "{} x", is rejected, so two joined texts are
			// not accepted.
			if (_pos < _text.length())
				throw error("unexpected text");
			return value;
		}

		private Object value()
		{
			skip();
			if (_pos >= _text.length())
				throw error("unexpected end");
			char c = _text.charAt(_pos);
			switch (c)
			{
				case '{': return object();
				case '[': return array();
				case '"': return string();
				case 't': return literal("true", Boolean.TRUE);
				case 'f': return literal("false", Boolean.FALSE);
				case 'n': return literal("null", null);
				default:
					if (c == '-' || (c >= '0' && c <= '9'))
						return number();
					throw error("unexpected character '" + c + "'");
			}
		}

		private JSONObject object()
		{
			JSONObject json = new JSONObject();
			_pos++;
			skip();
			// `peek` returns 0 at the end of the text, so an unterminated "{" fails at the key
			// check and does not raise an index error.
			if (peek() == '}')
			{
				_pos++;
				return json;
			}
			while (true)
			{
				skip();
				if (peek() != '"')
					throw error("expected a string key");
				String key = string();
				skip();
				expect(':');
				// A repeated key overwrites the earlier value but keeps the position of its first
				// occurrence, as LinkedHashMap does.
				json.put(key, value());
				skip();
				// After a comma the loop expects another key, so a trailing comma such as {"a":1,}
				// throws "expected a string key".
				if (peek() == ',')
					_pos++;
				else
				{
					expect('}');
					return json;
				}
			}
		}

		private JSONArray array()
		{
			JSONArray array = new JSONArray();
			_pos++;
			skip();
			if (peek() == ']')
			{
				_pos++;
				return array;
			}
			while (true)
			{
				array.add(value());
				skip();
				if (peek() == ',')
					_pos++;
				else
				{
					expect(']');
					return array;
				}
			}
		}

		private String string()
		{
			StringBuilder sb = new StringBuilder();
			_pos++;
			while (true)
			{
				if (_pos >= _text.length())
					throw error("unterminated string");
				char c = _text.charAt(_pos++);
				if (c == '"')
					return sb.toString();
				// An unescaped control character, such as a raw newline, is rejected inside a
				// string.
				if (c < 0x20)
					throw error("control character in string");
				if (c != '\\')
				{
					sb.append(c);
					continue;
				}
				if (_pos >= _text.length())
					throw error("unterminated string");
				c = _text.charAt(_pos++);
				switch (c)
				{
					case '"': case '\\': case '/': sb.append(c); break;
					case 'b': sb.append('\b'); break;
					case 'f': sb.append('\f'); break;
					case 'n': sb.append('\n'); break;
					case 'r': sb.append('\r'); break;
					case 't': sb.append('\t'); break;
					case 'u':
						if (_pos + 4 > _text.length())
							throw error("bad \\u escape");
						try
						{
							sb.append((char) Integer.parseInt(_text.substring(_pos, _pos + 4), 16));
						}
						catch (NumberFormatException e)
						{
							throw error("bad \\u escape");
						}
						_pos += 4;
						break;
					default:
						throw error("bad escape \\" + c);
				}
			}
		}

		private Object number()
		{
			int start = _pos;
			boolean integer = true;
			if (peek() == '-')
				_pos++;
			boolean zero = peek() == '0';
			// When the first digit is 0, the integer part may contain only that digit. For "-012",
			// `_pos - start` is 4, which is greater than 2, so it throws; for "-0" it is 2, which
			// is accepted.
			if (!digits() || zero && _pos - start > (_text.charAt(start) == '-' ? 2 : 1))
				throw error("bad number");
			if (peek() == '.')
			{
				integer = false;
				_pos++;
				if (!digits())
					throw error("bad number");
			}
			if (peek() == 'e' || peek() == 'E')
			{
				integer = false;
				_pos++;
				if (peek() == '+' || peek() == '-')
					_pos++;
				if (!digits())
					throw error("bad number");
			}
			String text = _text.substring(start, _pos);
			// The text has already been checked against the JSON number grammar, so the BigDecimal
			// constructor accepts it.
			BigDecimal big = new BigDecimal(text);
			if (integer)
			{
				try
				{
					// An integer that overflows long, such as 9223372036854775808, makes
					// Long.valueOf throw, and the BigDecimal is returned instead.
					return Long.valueOf(text);
				}
				catch (NumberFormatException e)
				{
					return big;
				}
			}
			double d = big.doubleValue();
			// A fraction or exponent becomes a Double only when the double's decimal form compares
			// equal to the text: "0.5" and "0.1" give Doubles, while "1e400" (infinite) and
			// "1.00000000000000000001" (rounded) stay BigDecimal.
			if (!Double.isInfinite(d) && new BigDecimal(Double.toString(d)).compareTo(big) == 0)
				return Double.valueOf(d);
			return big;
		}

		private boolean digits()
		{
			int start = _pos;
			while (_pos < _text.length() && _text.charAt(_pos) >= '0' && _text.charAt(_pos) <= '9')
				_pos++;
			return _pos > start;
		}

		private Object literal(String word, Object value)
		{
			// The whole word must match, so "tru" throws here; "trueX" passes here and fails later
			// as unexpected text or a missing delimiter.
			if (!_text.startsWith(word, _pos))
				throw error("unexpected literal");
			_pos += word.length();
			return value;
		}

		private void expect(char c)
		{
			if (peek() != c)
				throw error("expected '" + c + "'");
			_pos++;
		}

		private char peek()
		{
			return _pos < _text.length() ? _text.charAt(_pos) : 0;
		}

		private void skip()
		{
			while (_pos < _text.length())
			{
				char c = _text.charAt(_pos);
				if (c != ' ' && c != '\t' && c != '\n' && c != '\r')
					return;
				_pos++;
			}
		}

		private IllegalArgumentException error(String what)
		{
			// The message reports `_pos` at the point of failure, which can be past the offending
			// character, as for a bad escape.
			return new IllegalArgumentException("Invalid JSON at " + _pos + ": " + what);
		}
	}
}
