package com.lanvadex.airspeed.servlet;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A buffered, seekable stream over a file.
 */
public class RandomAccessFileBufferedInputStream extends SeekableInputStream {

	/**
	 * Invariant: bytes from m_pos up to m_count are unread file data that follows the last read.
	 */
	private static final int BUFFER_SIZE = 64 * 1024;

	private final RandomAccessFile m_file;
	private final byte[] m_buffer = new byte[BUFFER_SIZE];
	private int m_pos = 0;
	private int m_count = 0;

	public RandomAccessFileBufferedInputStream(File file) throws IOException {
		m_file = new RandomAccessFile(file, "r");
	}

	private boolean fill() throws IOException {
		m_pos = 0;
		// At end of file read gives -1. It is clamped to 0 so the buffer counts as empty.
		m_count = Math.max(0, m_file.read(m_buffer));
		return m_count > 0;
	}

	@Override
	public int read() throws IOException {
		if (m_pos >= m_count && !fill()) {
			return -1;
		}
		return m_buffer[m_pos++] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		if (m_pos >= m_count && !fill()) {
			return -1;
		}
		// Returns no more than is buffered, which can be fewer bytes than asked. Callers must loop
		// until -1.
		int n = Math.min(len, m_count - m_pos);
		System.arraycopy(m_buffer, m_pos, b, off, n);
		m_pos += n;
		return n;
	}

	@Override
	public void seek(long position) throws IOException {
		m_file.seek(position);
		// The buffer holds bytes from the old position, so it is emptied and the next read refills
		// from the new one.
		m_pos = 0;
		m_count = 0;
	}

	@Override
	public void close() throws IOException {
		m_file.close();
	}
}
