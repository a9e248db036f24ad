/*
 * JMX management interface to enable or disable PDF-to-SWF conversion, abort one conversion by pid
 * or all of them, and set a concurrency limit.
 */
package com.lanvadex.breeze.monitoring.mbean;

/** MBean definition **/
public interface Pdf2SwfMonitorMBean {
    public void enablePdf2Swf(boolean status);
	public void abortPdf2SwfConversion(long pid) throws Exception;
	public void abortAllPdf2SwfConversions();
	public void setConcurrencyLimit(int concurrencyLimit);
}
