package jex.util.seq.impl;

/**
 * In-memory sequence: 1, 2, ... zero-padded to the given length, back to 1 after the largest
 * number that length holds. Thread-safe.
 */
public class SeqForMemory
{
	private final int _length;
	private final long _max;
	private long _value = 0;

	public SeqForMemory(String name, int length)
	{
		_length = Math.max(1, Math.min(length, 18));
		long max = 1;
		for (int i = 0; i < _length; i++)
			max *= 10;
		_max = max - 1;
	}

	public String getSeqFormat()
	{
		long n;
		synchronized (this)
		{
			_value = _value >= _max ? 1 : _value + 1;
			n = _value;
		}
		StringBuilder sb = new StringBuilder(Long.toString(n));
		while (sb.length() < _length)
			sb.insert(0, '0');
		return sb.toString();
	}
}
