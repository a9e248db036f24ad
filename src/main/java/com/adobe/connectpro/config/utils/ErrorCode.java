/*
 * Holds one error code string; toString returns that raw code.
 */
package com.adobe.connectpro.config.utils;

public class ErrorCode {
    
	private String m_errorCode = null;
	
	public ErrorCode(String errorCode)
	{
		m_errorCode = errorCode;
	}
	
	public String toString()
	{
		return getErrorCode();
	}
	
	public String getErrorCode() {
		return m_errorCode;
	}

}
