package com.lanvadex.airspeed.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Overrides the flush() method of the
 * ByteArrayOutputStream to force the output
 * to the log file rather than to stdout
 *
 *
 */class DebugLogOutputStream extends ByteArrayOutputStream {

    @Override
    public void flush() throws IOException {
		// The buffered text is logged at info level and then reset, so the next flush logs only
		// new output.
		ShellUtil.logger.info(super.toString());
        super.reset();
        super.flush();
    }
}
