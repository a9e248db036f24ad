/*
 * Classifies an account status string against the Account status constants, returning a boxed
 * Boolean that is never null.
 */
package com.lanvadex.breeze.account;

import com.lanvadex.breeze.model.Account;

/**
 * Collection of util functions related to account. 
 *
 */
public class AccountUtils {

	public static Boolean isTrialAccount(String status)
	{
		Boolean result = Boolean.FALSE;

		if (Account.STATUS_TRIAL.equals(status)) {
			result = Boolean.TRUE;
		}

		return result;
	}

	public static Boolean isActiveAccount(String status)
	{
		Boolean result = Boolean.FALSE;

		// Seven statuses count as active; a null or unknown status matches none of them and leaves
		// the result FALSE.
		if (Account.STATUS_ACTIVE.equals(status)
				|| Account.STATUS_FREE.equals(status)
				|| Account.STATUS_PARTNER.equals(status)
				|| Account.STATUS_MARKETING.equals(status)
				|| Account.STATUS_TEST_QE.equals(status)
				|| Account.STATUS_INTERNAL.equals(status)
				|| Account.STATUS_TEMP_EXTENSION.equals(status)) {
			result = Boolean.TRUE;
		}

		return result;
	}
}
