/*
 * Error kind whose getTypeCode gives IDPException's default code.
 */
package com.adobe.connect.idp;

public interface IDPExceptionType {
	
	IDPExceptionType getType();
	
	String getTypeCode();
	
}
