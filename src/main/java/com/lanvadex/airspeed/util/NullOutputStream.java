/*
 * Output stream that discards every byte written to it.
 */
package com.lanvadex.airspeed.util;

import java.io.OutputStream;

class NullOutputStream extends OutputStream {

	public void write(int b){}

}
