package com.lanvadex.airspeed.servlet;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that can be positioned, so a byte range of content can be sent.
 */
public abstract class SeekableInputStream extends InputStream {

	/** Moves to the given byte offset from the start. */
	public abstract void seek(long position) throws IOException;
}
