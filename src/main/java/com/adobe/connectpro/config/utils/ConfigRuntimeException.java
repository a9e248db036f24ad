/*
 * Unchecked counterpart of ConfigException with the same code-to-message lookup, rerun whenever
 * the code or the format arguments are set. Unlike ConfigException, any non-null looked-up text
 * wins in getMessage, and the code field is not transient.
 */
package com.adobe.connectpro.config.utils;

public class ConfigRuntimeException extends RuntimeException {

    protected ErrorCode m_errorCode = ErrorCodes.ERR_UNKNOWN;

    // Message looked up from the error code; when set it takes precedence over
    // the message given to the constructor.
    private String m_detailMessage = null;

    private Object[] m_messageFormatArgs = null;

    /**
     * With no error code given, the code stays ERR_UNKNOWN and no lookup runs, so the given
     * message is reported.
     */
    public ConfigRuntimeException(String message) {
        super(message);
    }

    public ConfigRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConfigRuntimeException(ErrorCode errorCode) {
        setErrorCode(errorCode);
    }

    public ConfigRuntimeException(ErrorCode errorCode, Object[] messageFormatArgs) {
        setErrorCode(errorCode);
        setMessageFormatArgs(messageFormatArgs);
    }

    public ConfigRuntimeException(ErrorCode errorCode, Throwable cause) {
        super(cause);
        setErrorCode(errorCode);
    }

    public ConfigRuntimeException(ErrorCode errorCode, Throwable cause, Object[] messageFormatArgs) {
        super(cause);
        setErrorCode(errorCode);
        setMessageFormatArgs(messageFormatArgs);
    }

    @Override
    public String toString() {
        // getLocalizedMessage defaults to getMessage, so any looked-up text replaces the
        // constructor message here.
        String s = getClass().getName() + "[" + m_errorCode + "]";
        String message = getLocalizedMessage();

        return (message != null) ? (s + ": " + message) : s;
    }

    @Override
    public String getMessage() {

        if (m_detailMessage == null)
            return super.getMessage();
        else
            return m_detailMessage;
    }

    public void setErrorCode(ErrorCode errorCode) {
        m_errorCode = errorCode;
        updateMessage();
    }

    public ErrorCode getErrorCode() {
        return m_errorCode;
    }

    public void setMessageFormatArgs(Object[] messageFormatArgs) {
        m_messageFormatArgs = messageFormatArgs;
        updateMessage();
    }

    /**
     * The lookup uses whatever arguments are set so far; the constructors set the code before the
     * arguments.
     */
    private void updateMessage() {
        if (m_errorCode != null)
            m_detailMessage = ErrorCodes.getString(m_errorCode, m_messageFormatArgs);
    }
}
