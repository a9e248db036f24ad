package com.lanvadex.okta.client;

import com.adobe.connect.dal.SAMLIDPDAL;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.breeze.model.SAMLAssertions;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;

/**
 * Records each SAML nonce per account and reports a nonce already seen as a replay.
 */
public class ReplayAttackSSOUtil {

	private static final Logger logger = LogManager.getLogger(ReplayAttackSSOUtil.class);
	/**
	 * Checks if a SAMLResponse is replay attack
	 * 
	 * @param nonce The SAMLNonce to check
	 * @param expirationTime Expiration time
	 * @param accountID Account Id to be inserted or Updated for saml-replay-cache for samlNonce.
	 * @return boolean true means, its a replay attack (true) else false
	 */
	public static boolean isSAMLResponseIsReplayAttack(String nonce, DateTime expirationTime, String accountID) {

		Context ctx = new Context("saml-nonce-cleanup-sweeper");
		// Starts as true, so any failure while storing a new nonce reports a replay.
		boolean isReplayAttack = true;
		SAMLAssertions samlAssertion = null;
		Row replayAttack = null;
		try {
			replayAttack = SAMLIDPDAL.getNonceForReplayAttack(ctx, accountID, nonce);
		}catch(Exception e) {
			logger.warn(" Not a Replay Attack");
		}
		try {
		// No stored row means the nonce is new. It is saved with its account and expiry, so a
		// later call with the same nonce finds it.
		if(replayAttack == null) { 
			isReplayAttack = false;
			samlAssertion = new SAMLAssertions();
			// A non-numeric accountID throws here, which the catch below turns into a replay
			// result.
			samlAssertion.set(SAMLAssertions.ACCOUNT_ID, Long.parseLong(accountID)); 
			samlAssertion.set(SAMLAssertions.SAML_NONCE, nonce); 
			samlAssertion.set(SAMLAssertions.EXPIRATION_TIME, expirationTime.toString());
			ctx.update(samlAssertion);
		}
		}catch (Exception e) {
			logger.warn(e.getMessage());
			isReplayAttack = true;
		} finally {
			try {
				// A failure to close is only logged and does not change the result.
				ctx.close();
			} catch (Exception e) {
				logger.warn(e.getMessage());
			}
		}
		return isReplayAttack;
	}

	/**
	 * Cleanup SAMLNonce
	 * @param ctx A {@link Context} instance
	 * @throws Exception Thrown when SAMLIDP DAL fails
	 */
	public static void samlNonceCleanup(Context ctx) throws Exception {
		SAMLIDPDAL.cleanSAMLNonce(ctx);
	}

}
