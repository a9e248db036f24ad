/*
 * Maps error constants to localized message text from a resource bundle that is loaded lazily and
 * cached in a static field. Each constant wraps a key. getString looks up that key and fills
 * {0}-style placeholders with MessageFormat when an argument array is given. If the bundle lacks
 * the key, it falls back to the key between exclamation marks. The getArgs helpers build the
 * arrays the overloads pass on, and resetBundle clears the cache so the next lookup reloads it.
 */
package com.adobe.connectpro.config.utils;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Holds only static members; being abstract, the class is not instantiated itself.
 */
public abstract class ErrorCodes {

    /**
     * Base name resolved on the classpath, so locale variants are searched under
     * configmessages/ErrorMessages with locale suffixes before the base file.
     */
    private static final String BUNDLE_NAME = "configmessages.ErrorMessages"; //$NON-NLS-1$

	/**
	 * Shared cache for every lookup; null means not yet loaded or cleared by resetBundle.
	 */
	private static ResourceBundle ms_resourceBundle = null;

	public static String getErrorHeading(ErrorCode errorCode) {
		// The heading text comes from the Task.Error key, and the code is shown in its own string
		// form. Unlike getString, a missing bundle or key is not caught here, so
		// MissingResourceException reaches the caller.
		return getBundle().getString("Task.Error") + " [" + errorCode + "] ";
	}
	
	public static String getString(ErrorCode errorCode) {
		// A null array skips MessageFormat, so quotes and braces in the stored text come back
		// exactly as written.
		return getString(errorCode, (Object[])null);
	}

	public static String getString(ErrorCode errorCode, Object errorArg) {
		// Even a null argument becomes a one-element array, so formatting still runs and {0} is
		// replaced by the text null.
		Object[] arguments = getArgs(errorArg);
		return getString(errorCode, arguments);
	}

	public static String getString(ErrorCode errorCode, Object errorArg1, Object errorArg2) {
		Object[] arguments = getArgs(errorArg1, errorArg2);
		return getString(errorCode, arguments);
	}

	public static String getString(ErrorCode errorCode, Object errorArg1, Object errorArg2, Object errorArg3) {
		Object[] arguments = getArgs(errorArg1, errorArg2, errorArg3);
		return getString(errorCode, arguments);
	}

	/**
	 * getBundle is called inside the try, so a missing bundle is caught as well as a missing key.
	 * With arguments, MessageFormat rules apply: text File {0} not found with {"a.ini"} yields
	 * File a.ini not found, and extra arguments are ignored.
	 */
	public static String getString(ErrorCode errorCode, Object[] arguments) {
		try {
			String msg = getBundle().getString(errorCode.getErrorCode());
			if (arguments != null) {
				msg = MessageFormat.format(msg, arguments);
			}
			return msg;
		}
		catch (MissingResourceException e) {
			// A char plus a String concatenates, so a code X whose key is absent yields !X!,
			// making an untranslated key visible instead of failing.
			return '!' + errorCode.getErrorCode() + '!'; //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Elements are in placeholder order: the first fills {0}, the second {1}, and so on.
	 */
	public static Object[] getArgs(Object errorArg1) {
		return new Object[] {errorArg1};
	}

	public static Object[] getArgs(Object errorArg1, Object errorArg2) {
		return new Object[] {errorArg1, errorArg2};
	}

	public static Object[] getArgs(Object errorArg1, Object errorArg2, Object errorArg3) {
		return new Object[] {errorArg1, errorArg2, errorArg3};
	}

	/**
	 * Loads on first use with the default locale at that moment; later changes to the default
	 * locale apply only after resetBundle.
	 */
	private static ResourceBundle getBundle() {
		if (ms_resourceBundle == null) {
			ms_resourceBundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault());
		}
		return ms_resourceBundle;
	}

	/**
	 * The next lookup reloads the bundle, picking up the current default locale.
	 */
	public static void resetBundle() { 
		ms_resourceBundle = null;
	}

  /***************************************************************************************
	 * Error Codes
   ***************************************************************************************/

	// New temp error code
	public static final ErrorCode ERR_TEMP_CODE					    = new ErrorCode("ACON-CONF-000-999");
	/**
	 * Each string is the key getString looks up in the bundle; the middle number groups codes by
	 * the area named in the section comments.
	 */
	public static final ErrorCode ERR_UNKNOWN					    = new ErrorCode("ACON-CONF-000-000");	
	
  // Configuration File Errors
	
	public static final ErrorCode ERR_CANNOT_LOAD_CUSTOM_INI		= new ErrorCode("ACON-CONF-100-001");
	public static final ErrorCode ERR_CANNOT_LOAD_VERSION_FILE		= new ErrorCode("ACON-CONF-100-002");
	public static final ErrorCode ERR_CANNOT_WRITE_FILE				= new ErrorCode("ACON-CONF-100-003");
	public static final ErrorCode ERR_CANNOT_WRITE_ENV_VARIABLE		= new ErrorCode("ACON-CONF-100-004");
	public static final ErrorCode ERR_SHARED_STORAGE				= new ErrorCode("ACON-CONF-100-005");
	public static final ErrorCode ERR_PROPERTY						= new ErrorCode("ACON-CONF-100-006");
	public static final ErrorCode ERR_BACKUP_PATH					= new ErrorCode("ACON-CONF-100-007");
	public static final ErrorCode ERR_PROPERTY_FILE					= new ErrorCode("ACON-CONF-100-008");
	public static final ErrorCode ERR_REQUIRED_PROPERTY				= new ErrorCode("ACON-CONF-100-009");
	public static final ErrorCode ERR_VERSION_FILE_MISSING			= new ErrorCode("ACON-CONF-100-010");
	public static final ErrorCode ERR_PREVIOUS_FILE_MISSING			= new ErrorCode("ACON-CONF-100-011");
	public static final ErrorCode ERR_CQ_SHARED_STORAGE				= new ErrorCode("ACON-CONF-100-012");
	public static final ErrorCode ERR_FILE_NOT_EXITS				= new ErrorCode("ACON-CONF-100-013");


	public static final ErrorCode ERR_PROPERTY_XPATH				= new ErrorCode("ACON-CONF-100-100");
	public static final ErrorCode ERR_MIGRATION_XPATH				= new ErrorCode("ACON-CONF-100-101");
	
	// Database errors
	
	public static final ErrorCode ERR_RUNNING_DATEBASE_SCRIPTS		= new ErrorCode("ACON-CONF-200-001");
	public static final ErrorCode ERR_SQL_ERROR						= new ErrorCode("ACON-CONF-200-002");
	public static final ErrorCode ERR_SQL_METADATA_ERROR			= new ErrorCode("ACON-CONF-200-003");
	public static final ErrorCode ERR_DB_CONNECTION					= new ErrorCode("ACON-CONF-200-004");
	public static final ErrorCode ERR_DB_FAILED_AUTHORIZATION		= new ErrorCode("ACON-CONF-200-005");
	
	public static final ErrorCode ERR_INVALID_DB_UPGRADE            = new ErrorCode("ACON-CONF-200-010");
	public static final ErrorCode ERR_CONNECT_HOME_NOT_SET			= new ErrorCode("ACON-CONF-300-001");	

	// Environment errors
	
	public static final ErrorCode ERR_SERVICE_USER_CANNOT_BE_SET   = new ErrorCode("ACON-CONF-300-100");
	public static final ErrorCode ERR_SERVICE_USER_CANNOT_START    = new ErrorCode("ACON-CONF-300-101");
	
	// Configuration Installation errors
	
	public static final ErrorCode ERR_MIGRATION_FAILED				= new ErrorCode("ACON-CONF-400-001");

	// Files and Services Errors
	
	public static final ErrorCode ERR_FILE_READ_FAILED				= new ErrorCode("ACON-CONF-500-001");	
	public static final ErrorCode ERR_XML_FILE_PARSE_FAILED		= new ErrorCode("ACON-CONF-500-101");

	// CQ specific Errors
	
	public static final ErrorCode ERR_CQ_HEALTH_CHECK_FAILED		                 = new ErrorCode("ACON-CONF-610-001");
	public static final ErrorCode ERR_CQ_SHARED_STORAGE_WRITE_FAILED	         = new ErrorCode("ACON-CONF-610-002");
	public static final ErrorCode ERR_CQ_SHARED_STORAGE_READ_FAILED		         = new ErrorCode("ACON-CONF-610-003");
	public static final ErrorCode ERR_CQ_REPLICATION_FAILED					         = new ErrorCode("ACON-CONF-610-004");
	public static final ErrorCode ERR_CQ_UPLOAD_FAILED						             = new ErrorCode("ACON-CONF-610-005");
	public static final ErrorCode ERR_CQ_INSTALL_FAILED						             = new ErrorCode("ACON-CONF-610-005");
	public static final ErrorCode ERR_CQ_PROPERTY_SET_FAILED					         = new ErrorCode("ACON-CONF-610-006");
	public static final ErrorCode ERR_CQ_GEOMETRIXX_UNINSTALL_FAILED		         = new ErrorCode("ACON-CONF-610-007");
	public static final ErrorCode ERR_CQ_NOT_RUNNING						             = new ErrorCode("ACON-CONF-610-008");
	public static final ErrorCode ERR_CQ_MICROSITE_UPDATION_FAILED			           = new ErrorCode("ACON-CONF-610-009");
		
	// Staging error code
	public static final ErrorCode ERR_STAGING_TIMED_OUT         					   = new ErrorCode("ACON-CONF-700-001");
	public static final ErrorCode ERR_COPY_FILES  						               = new ErrorCode("ACON-CONF-700-002");
	
	// Promote and Revert error codes
	public static final ErrorCode ERR_CANNOT_REVERT_INCOMPATIBLE        = new ErrorCode("ACON-CONF-800-001");

	
}
