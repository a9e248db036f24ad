/*
 * Holds two log path strings plus warning and error flags, all set once by the constructor and
 * read through getters, with no setter to change them afterwards.
 */
package com.lanvadex.breeze.sync;

public class SyncResult
{
	private String logPath;
	private String warningLogPath;
	private boolean hasWarnings;
	private boolean hasErrors;

	public SyncResult(String logPath, String warningLogPath,
		boolean hasWarnings, boolean hasErrors)
	{
		this.logPath = logPath;
		this.warningLogPath = warningLogPath;
		this.hasWarnings = hasWarnings;
		this.hasErrors = hasErrors;
	}

	public String getLogPath()
	{
		return this.logPath;
	}

	public String getWarningLogPath()
	{
		return this.warningLogPath;
	}

	public boolean hasWarnings()
	{
		return this.hasWarnings;
	}

	public boolean hasErrors()
	{
		return this.hasErrors;
	}
}
