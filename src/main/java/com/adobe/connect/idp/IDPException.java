/*
 * Carries an IDP error kind together with a code and message. The two-argument constructor takes
 * the code from the kind's getTypeCode, and the three-argument one takes an explicit code.
 */
package com.adobe.connect.idp;

public class IDPException extends Exception {
	
	private IDPExceptionType type;
	
	private String idpErrorMessage;
	private String idpErrorCode;
	
	public static final String ERROR = "error";
	public static final String ERROR_DESC = "error_description";
	public static final String UKNOWN = "unknown";
	
	public IDPException(IDPExceptionType type, String idpErrorMessage){
		this.type = type;
		this.idpErrorMessage = idpErrorMessage;
		this.idpErrorCode = type.getTypeCode();
	}
	
	public IDPException(IDPExceptionType type, String idpErrorCode, String idpErrorMessage){
		this.type = type;
		this.idpErrorMessage = idpErrorMessage;
		this.idpErrorCode = idpErrorCode;
	}
	
	public IDPExceptionType getType(){
		return type;
	}
	
	public String getIDPErrorMessage(){
		return idpErrorMessage;
	}
	
	/**
	 * No message is passed to the superclass, so getMessage and toString are overridden to return
	 * the IDP message instead of null.
	 */
	public String getMessage(){
		return idpErrorMessage;
	}
	
	public String getIDPErrorCode(){
		return idpErrorCode;
	}
	
	public String toString(){
		return idpErrorMessage;
	}

}
