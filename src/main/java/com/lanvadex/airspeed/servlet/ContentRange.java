package com.lanvadex.airspeed.servlet;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.input.BoundedInputStream;

/**
 * One byte range of an HTTP Range header ("bytes=first-last", "bytes=first-" or "bytes=-suffix")
 * within content of a known length.
 */
public class ContentRange {

	private final long m_first;
	private final long m_last;
	private final long m_length;

	private ContentRange(long first, long last, long length) {
		m_first = first;
		m_last = last;
		m_length = length;
	}

	/**
	 * The first range of the header, or null when it cannot be parsed or lies outside the content.
	 */
	public static ContentRange parseRange(String range, long length) {
		// Only the first range of a multi-range header is used, and only the "bytes" unit is
		// accepted.
		if (null == range || !range.startsWith("bytes=")) {
			return null;
		}
		String spec = range.substring("bytes=".length()).split(",")[0].trim();
		int dash = spec.indexOf('-');
		if (dash < 0) {
			return null;
		}
		try {
			String from = spec.substring(0, dash).trim();
			String to = spec.substring(dash + 1).trim();
			long first;
			long last;
			// With length 1000: "bytes=-100" gives 900-999, "bytes=500-" gives 500-999,
			// "bytes=0-5000" is cut to 0-999, and "bytes=1000-" gives first > last, so the result
			// is null.
			if (from.isEmpty()) {
				first = Math.max(0, length - Long.parseLong(to));
				last = length - 1;
			} else {
				first = Long.parseLong(from);
				last = to.isEmpty() ? length - 1 : Math.min(Long.parseLong(to), length - 1);
			}
			if (first < 0 || first > last) {
				return null;
			}
			return new ContentRange(first, last, length);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * For 900-999 of 1000 this gives "bytes 900-999/1000".
	 */
	public String toHeaderValue() {
		return "bytes " + m_first + "-" + m_last + "/" + m_length;
	}

	public long getContentLength() {
		return m_last - m_first + 1;
	}

	/** The stream positioned at the start of the range, ending with it. */
	public InputStream limitedInputStream(SeekableInputStream in) throws IOException {
		// The seek drops any buffered bytes, so the bound counts from the first byte of the range.
		in.seek(m_first);
		return BoundedInputStream.builder().setInputStream(in).setMaxCount(getContentLength()).get();
	}
}
