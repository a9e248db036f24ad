/*
 * Maps PPS_USERS rows holding a user's password hash, salt, reset and opt-out keys and
 * login-attempt tracking. validate hashes a newly set clear password on save: it draws a fresh
 * salt, stores it in PASSWORD_SALT and replaces PASSWORD with a "#V1#"-prefixed digest.
 * comparePasswords later recomputes that digest from the clear text and the stored salt and
 * compares the strings.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.util.SecureHashUtil;
import com.lanvadex.airspeed.util.TextUtil;

import java.security.MessageDigest;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class User extends Info {
	private static final Logger logger = LogManager.getLogger(User.class);
	private static final Fields fields = new Fields("PPS_USERS");
	public static final String 	ID = fields.primaryKey("user-id");
	public static final String 	PASSWORD = fields.addSensitiveString("password", 0, 64);
	public static final String 	PASSWORD_KEY = fields.addSensitiveString("password-key", 1, 30);
	public static final String 	PASSWORD_EXPIRES = fields.addDate("password-expires");
	public static final String 	PASSWORD_SALT = fields.addSensitiveString("password-salt", 0, 32);
	public static final String 	LOGIN_ATTEMPTS = fields.addId("login-attempts");
	public static final String 	LOGIN_ATTEMPT_TIMEOUT = fields.addDate("login-attempt-timeout");
	public static final String 	UNLOCK_DATE = fields.addDate("unlock-date");
	public static final String 	CHANGE_PASSWORD_ATTEMPTS = fields.addLong("change-password-attempts");
	public static final String 	DEFAULT_MIN_PWD_LENGTH = "4";
	public static final String 	DEFAULT_MAX_PWD_LENGTH = "32";
	private static final int    PASSWORD_SALT_LEN = 16;
	private static final int    PASSWORD_HASH_ITERATION_COUNT = 1000;
		
	public static final String 	OPT_OUT_KEY = fields.addSensitiveString("opt-out-key", 1, 30);
	public static final String 	OPT_OUT_KEY_EXPIRES = fields.addDate("opt-out-key-expires");
	public static final String 	OPT_OUT_UPDATED = fields.addDate("opt-out-updated");
	
	static {
		fields.fields.get(PASSWORD).special=Info.Field.HIDDEN;
		fields.fields.get(PASSWORD_KEY).special=Info.Field.HIDDEN;
		fields.fields.get(OPT_OUT_KEY).special=Info.Field.HIDDEN;
	}
	
	@Override
	protected Fields getFields() {
		return fields;
	}

	public User() {
	}

	public User(Row row) {
		super(row);
	}

	public User(Id id) throws StatusException {
		set(ID, id);
	}

	@Override
	protected void validate(Context context, List<StatusException> sequence)
			throws StatusException.Invalid, Exception 
	{
		if (contains(PASSWORD)) {
			// Values already starting with "#V" are hashes and are left as they are, so saving a
			// loaded user does not hash its hash again; a null password is also left alone.
			if (!isNull(PASSWORD) && !getString(PASSWORD).startsWith("#V")) {
				// Each save of a new clear password gets a new salt, so the same password gives a
				// different stored hash on each save.
				String salt = getPasswordSalt();
				set(PASSWORD_SALT, salt);
				set(PASSWORD, hashPassword(getString(PASSWORD), salt));
			}
		}
	}

	/**
	 * Unsalted hash, used when no salt is available.
	 * @param password
	 * @return hashedPassword
	 * @throws Exception
	 */
	private static String hashPassword(String password) throws Exception {
		// SHA1
		MessageDigest sha = MessageDigest.getInstance("SHA-1");
		// The bytes come from the platform default charset, so hashing and comparing must run
		// under the same charset to match.
		sha.update(password.getBytes());
		byte[] hash = sha.digest();
		return "#V1#" + TextUtil.base64encode(hash);
	}
	
	public static String getPasswordSalt() throws Exception {
		return SecureHashUtil.getRandomString(PASSWORD_SALT_LEN);
	}
	// SHA256 algorithm, iterated PASSWORD_HASH_ITERATION_COUNT times
	public static String hashPassword(String password, String salt) throws Exception {
		String 	hashedPassword = null;
		
		// A null password is rejected with Missing on PASSWORD rather than hashed; a null salt
		// falls back to the unsalted SHA-1 form, with the same #V1# prefix.
		if (password == null)
			throw new StatusException.Invalid.Missing(PASSWORD, 0);
		if (salt == null) {
			// use SHA-1 if no salt
			hashedPassword = hashPassword(password);
		} else {
			String work = salt + password;
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			byte[] hash = work.getBytes();
			// Each round digests the previous result: round one hashes salt plus password, round
			// two the 32-byte digest from round one, and so on for 1000 rounds; digest() resets
			// sha, so no state carries between rounds.
			for (int i = 0; i < PASSWORD_HASH_ITERATION_COUNT; i++) {
				sha.update(hash);
				hash = sha.digest();
			}
			hashedPassword = "#V1#" + TextUtil.base64encode(hash);
		}
		return hashedPassword;
	}
	
	public static boolean comparePasswords(String storedPassword, String clearPassword, String passwordSalt) {
		boolean result = false;
		// Either value null returns false without hashing.
		if ((storedPassword != null) && (clearPassword != null)) {
			try {
				String hashedPassword = hashPassword(clearPassword, passwordSalt);
				// Stored values without the #V prefix are compared as clear text, but hashing
				// still runs first, so a hashing error makes the result false in either case.
				if (storedPassword.startsWith("#V")) {
					result = storedPassword.equals(hashedPassword);
				} else {
					result = storedPassword.equals(clearPassword);
				}
			} catch (Exception e) {
				logger.warn("User.comparePasswords(), exception caught, e=" + e);
			}
		}
		return result;
	}
	
}
