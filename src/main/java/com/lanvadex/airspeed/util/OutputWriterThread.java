/*
 * Thread that copies an input stream into an output stream in 4 KB blocks until the input ends,
 * and drains the input when no output is given.
 */
package com.lanvadex.airspeed.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class OutputWriterThread extends Thread {
    protected static final Logger logger = LogManager.getLogger(OutputWriterThread.class);
    private static final int COPYBUFFER_SIZE = 1024*4;

	private InputStream is;
    
	private OutputStream os;
    
	OutputWriterThread(InputStream is, OutputStream os) {
		this.is = is;
		this.os = os;
	}
	/**
	 * Stops when read returns 0 or -1, then flushes; an IOException is logged and ends the copy.
	 */
	public void run() {
		try {
			byte[] buf = new byte[COPYBUFFER_SIZE];
			int l;
			while ( (l=is.read(buf,0,COPYBUFFER_SIZE)) > 0 ) {
			    if (os !=null) {
                    os.write(buf,0,l);
                }
            }
			if (os !=null) {
                os.flush();
            }
		} catch (IOException ioe) {
			logger.error(ioe.getMessage(), ioe);
		}
	}
}
