package com.adobe.connect.cloudstor;

import com.adobe.connect.dal.ServiceHostDAL;
import com.lanvadex.airspeed.Context;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The cloud storage feature is on while at least one cloud storage service host is registered and
 * active.
 */
public class CloudStorManager {
	private static final Logger logger = LogManager.getLogger(CloudStorManager.class);

	public static boolean isCloudStorFeatureEnabled() {
		Context ctx = null;
		try {
			ctx = new Context("isCloudStorFeatureEnabled");
			return ServiceHostDAL.getActiveCloudStorageServiceHostsFromDB(ctx, null, null).rowCount() > 0;
		} catch (Exception e) {
			// Any failure, including a database that cannot be reached, reads as the feature being
			// off rather than as an error.
			logger.debug("No cloud storage service available: " + e.getMessage());
			return false;
		} finally {
			if (ctx != null) {
				try {
					// A failure to close is only logged, so it never replaces the result already
					// being returned.
					ctx.close();
				} catch (Exception e) {
					logger.debug("Exception thrown", e);
				}
			}
		}
	}
}
