/*
 * Checked exception that carries an ErrorCode and optional format arguments. Each call to
 * setErrorCode or setMessageFormatArgs, including those from the constructors, rebuilds the detail
 * message through ErrorCodes.getString. getMessage prefers that text over the constructor message,
 * and toString puts the class name and code in front of it.
 */
package com.adobe.connectpro.config.utils;

public class ConfigException extends Exception {

    private static final long serialVersionUID = 4541676583048302515L;

    /**
     * Because this field is transient, it is null after deserialization rather than ERR_UNKNOWN.
     */
    protected transient ErrorCode m_errorCode = ErrorCodes.ERR_UNKNOWN;

    // Message looked up from the error code; getMessage() falls back to the
    // constructor's message when this is null or starts with '!'.
    private String m_detailMessage = null;

    private Object[] m_messageFormatArgs = null;

    /**
     * Message-only constructors skip setErrorCode, so the code stays ERR_UNKNOWN, no lookup runs
     * and getMessage returns the given message.
     */
    public ConfigException(String message) {
		super(message);
	}

	public ConfigException(String message, Throwable cause) {
		super(message, cause);
	}

	public ConfigException(ErrorCode errorCode) {
        setErrorCode(errorCode);
    }

    /**
     * The code is set before the arguments; each setter reruns the lookup, and only the second run
     * sees both.
     */
    public ConfigException(ErrorCode errorCode, Object[] messageFormatArgs) {
        setErrorCode(errorCode);
        setMessageFormatArgs(messageFormatArgs);
    }

    public ConfigException(ErrorCode errorCode, String message, Object[] messageFormatArgs) {
        super(message);
        setErrorCode(errorCode);
        setMessageFormatArgs(messageFormatArgs);
    }

    public ConfigException(ErrorCode errorCode, String message) {
        super(message);
        setErrorCode(errorCode);
    }

    public ConfigException(ErrorCode errorCode, Throwable cause) {
        super(cause);
        setErrorCode(errorCode);
    }

    public ConfigException(ErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        setErrorCode(errorCode);
    }

    public ConfigException(ErrorCode errorCode, Throwable cause, Object[] messageFormatArgs) {
        super(cause);
        setErrorCode(errorCode);
        setMessageFormatArgs(messageFormatArgs);
    }

    @Override
    public String toString() {
        // getLocalizedMessage defaults to getMessage, so the looked-up text appears here when it
        // applies.
        String s = getClass().getName() + "[" + m_errorCode + "]";
        String message = getLocalizedMessage();

        return (message != null) ? s + ": " + message : s;
    }

    @Override
    public String getMessage() {

        if ((m_detailMessage != null) && !m_detailMessage.startsWith("!"))
            return m_detailMessage;
        else
            return super.getMessage();
    }

    public void setErrorCode(ErrorCode errorCode) {
        m_errorCode = errorCode;
        updateMessage();
    }

    public ErrorCode getErrorCode() {
        return m_errorCode;
    }

    public String getErrorText() {
        return m_errorCode.getErrorCode();
    }

    public void setMessageFormatArgs(Object[] messageFormatArgs) {
        m_messageFormatArgs = messageFormatArgs;
        updateMessage();
    }

    private void updateMessage() {
        // A null code leaves the current detail message unchanged.
        if (m_errorCode != null)
            m_detailMessage = ErrorCodes.getString(m_errorCode, m_messageFormatArgs);
    }

}
