/*
 * Static data-access helpers for cloud storage requests and providers, each running one SQL
 * statement through the Context it is given and holding no state between calls. Request rows in
 * PPS_CLOUD_STOR_REQUEST are found by consumer and provider, or by id plus a key whose expiry is
 * still later than the database's current UTC time. The same key check gates storing an access
 * token, and invalidateKey clears the key. The provider queries first check the cloud storage
 * feature switch, returning false or empty rows when it is off, and skip providers whose DISABLED
 * column is set.
 */
package com.adobe.connect.dal;

import com.adobe.connect.cloudstor.CloudStorManager;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.db.SQLServerUtilityQueries;
import com.lanvadex.breeze.model.CloudStorRequest;

import java.util.Collections;

public class CloudStorDAL {

	public static Row getCloudStorRequest(Context ctx, CloudStorRequest request) throws Exception {
		// When the consumer id is absent or null, setConsumerId fills it in on the caller's
		// request object before the query, so the request is changed as a side effect.
		if (!request.contains(CloudStorRequest.CLOUD_STOR_CONSUMER_ID) || request.isNull(CloudStorRequest.CLOUD_STOR_CONSUMER_ID))
			request.setConsumerId();

		Statement ps = ctx.prepareStatement("SELECT * FROM PPS_CLOUD_STOR_REQUEST WHERE CLOUD_STOR_CONSUMER_ID = ? AND CLOUD_STOR_PROVIDER = ? ");
		ps.setString(1, request.getString(CloudStorRequest.CLOUD_STOR_CONSUMER_ID));
		ps.setString(2, request.getString(CloudStorRequest.CLOUD_STOR_PROVIDER));
		return ps.getRows().getRow();
	}

	public static Row getAndValidateCloudStorRequest(Context ctx, long cloudStorRequestId, String key, String provider) throws Exception {
		// The row matches only when id, provider and key all agree and the key has not expired by
		// the database's UTC clock, so a correct id with an expired key gives no row.
		Statement ps = ctx.prepareStatement("SELECT * FROM PPS_CLOUD_STOR_REQUEST WHERE CLOUD_STOR_REQUEST_ID = ? AND CLOUD_STOR_PROVIDER = ? AND CLOUD_STOR_KEY = ? AND CLOUD_STOR_KEY_EXPIRES > GETUTCDATE()");

		// Each set call takes the next index from i, so the set calls must stay in the same order
		// as the ? placeholders.
		int i = 1;
		ps.setLong(i++, cloudStorRequestId);
		ps.setString(i++, provider);
		ps.setString(i++, key);

		return ps.getRows().getRow();
	}

	public static Id updateRequest(Context ctx, CloudStorRequest cloudStorRequest) throws Exception {
		Id cloudStorRequestId = null;
		// The update runs first; the id is then read from the request when present, otherwise the
		// stored row is fetched from the request to get it.
		ctx.update(cloudStorRequest);

		if (cloudStorRequest.contains(CloudStorRequest.CLOUD_STOR_REQUEST_ID))
			cloudStorRequestId = cloudStorRequest.getId(CloudStorRequest.CLOUD_STOR_REQUEST_ID);
		else {
			Row cloudStorRequestInfo = ctx.fetch(cloudStorRequest);
			cloudStorRequestId = cloudStorRequestInfo.getId(CloudStorRequest.CLOUD_STOR_REQUEST_ID);
		}
		return cloudStorRequestId;
	}

	public static void persistToken(Context ctx, CloudStorRequest cloudStorRequest) throws Exception {
		// The token is written only while the key matches and has not expired; otherwise the
		// statement matches no row, and the affected count is not read here.
		Statement ps = ctx.prepareStatement("UPDATE PPS_CLOUD_STOR_REQUEST SET CLOUD_STOR_ACCESS_TOKEN = ? WHERE CLOUD_STOR_REQUEST_ID = ? AND CLOUD_STOR_KEY = ? AND CLOUD_STOR_KEY_EXPIRES > GETUTCDATE()");
		int i = 1;
		ps.setString(i++, cloudStorRequest.getString(CloudStorRequest.CLOUD_STOR_ACCESS_TOKEN));
		ps.setId(i++, cloudStorRequest.getId(CloudStorRequest.CLOUD_STOR_REQUEST_ID));
		ps.setString(i++, cloudStorRequest.getString(CloudStorRequest.CLOUD_STOR_KEY));

		ps.executeUpdate();
	}

	public static boolean validateKey(Context ctx, CloudStorRequest cloudStorRequest) throws Exception {
		String selectCmd = "SELECT * FROM PPS_CLOUD_STOR_REQUEST WHERE CLOUD_STOR_REQUEST_ID = ? AND CLOUD_STOR_KEY = ? AND CLOUD_STOR_KEY_EXPIRES > GETUTCDATE()";
		// wrapWithExists turns the select into an existence query, and the boolean is read from
		// the column named by the lowercased EXISTS result type.
		Statement ps = ctx.prepareStatement(SQLServerUtilityQueries.wrapWithExists(selectCmd));
		int i = 1;
		ps.setString(i++, cloudStorRequest.getString(CloudStorRequest.CLOUD_STOR_REQUEST_ID));
		ps.setString(i++, cloudStorRequest.getString(CloudStorRequest.CLOUD_STOR_KEY));

		return ps.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());
	}

	public static void invalidateKey(Context ctx, long requestId, String key) throws Exception {
		// Requiring the current key keeps a stale key from clearing a newer one; once set to NULL
		// the key can never satisfy a later "CLOUD_STOR_KEY = ?" check.
		Statement ps = ctx.prepareStatement("UPDATE PPS_CLOUD_STOR_REQUEST SET CLOUD_STOR_KEY = NULL WHERE CLOUD_STOR_REQUEST_ID = ? AND CLOUD_STOR_KEY = ? ");
		int i = 1;
		ps.setLong(i++, requestId);
		ps.setString(i++, key);

		ps.executeUpdate();
	}

	/*
	 * Check whether the provider exists and is not disabled
	 */
	public static boolean isProviderSupported(Context ctx, String providerName) throws Exception {
		// check to see if the Cloud storage feature is enabled.
		if (!CloudStorManager.isCloudStorFeatureEnabled())
			return false;
		// Any non-null DISABLED value counts as disabled.
		String selectCmd = "SELECT * FROM PPS_CLOUD_STOR_PROVIDERS p WHERE CLOUD_STOR_PROVIDER_NAME = ? AND DISABLED IS NULL ";
		Statement ps = ctx.prepareStatement(SQLServerUtilityQueries.wrapWithExists(selectCmd));
		ps.setString(1, providerName);
		return ps.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());
	}

	/**
	 * List Cloud storage providers
	 *
	 * @return Rows of providers
	 * @throws Exception
	 */
	public static Rows listSupportedProviders(Context ctx) throws Exception {
		// check to see if the Cloud storage feature is enabled.
		if (!CloudStorManager.isCloudStorFeatureEnabled())
			return Rows.getRows(Collections.emptyList());
		String sql = "SELECT * FROM PPS_CLOUD_STOR_PROVIDERS WHERE DISABLED IS NULL";
		Statement ps = ctx.prepareStatement(sql);
		return ps.getRows();
	}

	public static Rows listAccountProviderInfo(Context ctx, Id accountId) throws Exception {
		// check to see if the Cloud storage feature is enabled.
		if (!CloudStorManager.isCloudStorFeatureEnabled())
			return Rows.getRows(Collections.emptyList());
		// A details row for this account marks the provider as turned off: with no such row the
		// left join leaves d null and ENABLED is the string 'true', otherwise 'false'.
		Statement ps = ctx
				.prepareStatement("SELECT p.CLOUD_STOR_PROVIDER_ID, p.CLOUD_STOR_PROVIDER_NAME, "
						+ "(CASE WHEN d.CLOUD_STOR_PROVIDER_ID IS NULL THEN 'true' ELSE 'false' END) as ENABLED FROM PPS_CLOUD_STOR_PROVIDERS p "
						+ "LEFT OUTER JOIN PPS_CLOUD_STOR_PROVIDER_DETAILS d ON d.ACCOUNT_ID = ? AND d.CLOUD_STOR_PROVIDER_ID = p.CLOUD_STOR_PROVIDER_ID " + "WHERE p.DISABLED IS NULL ");
		ps.setId(1, accountId);
		return ps.getRows();
	}

	public static Rows listCloudStorAuthInfo(Context ctx, String consumerId, String[] providerArray) throws Exception {
		// check to see if the Cloud storage feature is enabled.
		if (!CloudStorManager.isCloudStorFeatureEnabled())
			return Rows.getRows(Collections.emptyList());
		// One placeholder per provider, so three providers give "?,?,?" for the IN list.
		StringBuilder paramBuilder = new StringBuilder();
		for (int i = 0; i < providerArray.length; i++) {
			if (i > 0)
				paramBuilder.append(",");
			paramBuilder.append("?");
		}
		Statement ps = ctx.prepareStatement("SELECT p.CLOUD_STOR_PROVIDER_ID, p.CLOUD_STOR_PROVIDER_NAME, p.CLOUD_STOR_PROVIDER_URL, (CASE WHEN r.CLOUD_STOR_ACCESS_TOKEN IS NULL THEN 'false' ELSE 'true' END) AS AUTHENTICATED FROM PPS_CLOUD_STOR_PROVIDERS p "
				+ "LEFT OUTER JOIN PPS_CLOUD_STOR_REQUEST r ON p.CLOUD_STOR_PROVIDER_NAME = r.CLOUD_STOR_PROVIDER AND r.CLOUD_STOR_CONSUMER_ID = ? "
				+ "WHERE p.DISABLED IS NULL  AND p.CLOUD_STOR_PROVIDER_NAME IN (" + paramBuilder.toString() + ")");
		// The consumer id is bound first because its placeholder sits in the join, before the IN
		// list.
		int i = 1;
		ps.setString(i++, consumerId);
		for (String provider : providerArray)
			ps.setString(i++, provider);
		return ps.getRows();
	}

	public static Rows listCloudStorAuthInfo(Context ctx, String consumerId, Id accountId) throws Exception {
		// check to see if the Cloud storage feature is enabled.
		if (!CloudStorManager.isCloudStorFeatureEnabled())
			return Rows.getRows(Collections.emptyList());

		// Like the array overload, but providers are chosen by excluding any with a details row
		// for the account; AUTHENTICATED is 'true' when the consumer's request row for that
		// provider has an access token.
		Statement ps = ctx.prepareStatement("SELECT p.CLOUD_STOR_PROVIDER_ID, p.CLOUD_STOR_PROVIDER_NAME, p.CLOUD_STOR_PROVIDER_URL, (CASE WHEN r.CLOUD_STOR_ACCESS_TOKEN IS NULL THEN 'false' ELSE 'true' END) AS AUTHENTICATED FROM PPS_CLOUD_STOR_PROVIDERS p "
				+ "LEFT OUTER JOIN PPS_CLOUD_STOR_REQUEST r ON p.CLOUD_STOR_PROVIDER_NAME = r.CLOUD_STOR_PROVIDER AND r.CLOUD_STOR_CONSUMER_ID = ? "
				+ "WHERE p.DISABLED IS NULL  AND NOT EXISTS ( SELECT * FROM PPS_CLOUD_STOR_PROVIDER_DETAILS d WHERE p.CLOUD_STOR_PROVIDER_ID = d.CLOUD_STOR_PROVIDER_ID AND d.ACCOUNT_ID = ? )");
		ps.setString(1, consumerId);
		ps.setId(2, accountId);
		return ps.getRows();
	}
}
