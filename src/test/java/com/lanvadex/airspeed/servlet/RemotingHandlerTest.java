package com.lanvadex.airspeed.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.db.TestDatabase;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.model.Acl;

import flex.messaging.FlexContext;
import flex.messaging.io.amf.ASObject;

/**
 * Flash and Flex remoting: a batch of actions sent with the host ticket runs on one request whose
 * remoting arguments (underscored names, lists, single values) become action parameters, and the
 * result map carries the status and the actions' rows; short argument lists, invalid input, a
 * missing ticket and (with the remoting key on) an action above the API access level are answered
 * with their codes, unless the caller gives the override key.
 */
class RemotingHandlerTest {

	/**
	 * The handler reads FLASH.PARAMS and leaves FLASH.RESULT through these attributes, so both go
	 * through the map.
	 */
	private static HttpServletRequest request(Map<String, Object> attributes) {
		return (HttpServletRequest) Proxy.newProxyInstance(RemotingHandlerTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "getAttribute":
						return attributes.get(a[0]);
					case "setAttribute":
						attributes.put((String) a[0], a[1]);
						return null;
					case "getHeader":
						return "host".equals(a[0]) ? "localhost" : null;
					case "getRequestURI":
						return RemotingHandler.REMOTING_PATH;
					case "getMethod":
						return "POST";
					case "getRemoteAddr":
						return "127.0.0.1";
					case "getServerPort":
						return 80;
					case "getScheme":
						return "http";
					case "getServerName":
						return "localhost";
					default:
						return null;
					}
				});
	}

	/** FLASH.RESULT after the handler served FLASH.PARAMS. */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> flash(Object... args) throws Exception {
		Map<String, Object> attributes = new HashMap<String, Object>();
		// The arguments in order: action name or list, ticket, parameter map.
		attributes.put("FLASH.PARAMS", Arrays.asList(args));
		new RemotingHandler().service(null, null, request(attributes), null);
		return (Map<String, Object>) attributes.get("FLASH.RESULT");
	}

	@Test
	@SuppressWarnings("unchecked")
	void runsRemotingBatches() throws Exception {
		TestDatabase.account();
		ActionDispatcher.install("com.lanvadex.breeze.model.Init");
		ActionDispatcher.install("com.lanvadex.breeze.acl.AclManager");
		Context ctx = new Context("remoting-test");
		try {
			ctx.beginTrans();
			Acl acl = new Acl();
			// ACL 5600 is made under parent ACL 7 for the field actions.
			acl.set(Acl.ID, 5600L);
			acl.set(Acl.PARENT_ID, 7L);
			ctx.update(acl);
			ctx.commitTrans();

			Map<String, Object> params = new HashMap<String, Object>();
			// Underscored names become hyphenated parameters. A List and an Object[] both become
			// multiple values, paired by position with the other arrays.
			params.put("acl_id", "5600");
			params.put("field_id", List.of("x-email-2", "x-email-3"));
			params.put("value", new Object[] { "two@example.com", "three@example.com" });
			// Both actions run on one request, so acl-field-info already sees the two fields
			// written by acl-field-update.
			Map<String, Object> result = flash(List.of("acl-field-update", "acl-field-info"), ConfigProperty.hostTicket, params);
			assertEquals("ok", result.get("code"));
			Object[] fields = (Object[]) result.get("acl-fields");
			assertEquals(2, fields.length);
			assertEquals("three@example.com", ctx.prepareStatement("SELECT VALUE FROM PPS_ACL_FIELDS F JOIN PPS_FIELD_NAMES N ON N.FIELD_ID = F.FIELD_ID "
					+ "WHERE F.ACL_ID = 5600 AND N.XML_NAME = 'x-email-3'").getRow().getString("value"));

			// With only the action and no ticket or parameters, the argument list is too short.
			assertEquals("Missing required parameters", flash("acl-field-info").get("code"));
			// A field with no value is answered invalid, subcode missing.
			Map<String, Object> bad = flash("acl-field-update", ConfigProperty.hostTicket, Map.of("field_id", "x-email-2"));
			assertEquals("invalid", bad.get("code"));
			assertEquals("missing", bad.get("subcode"));

			// Flex remoting on the same actions
			FlexContext.setThreadLocalHttpRequest(request(new HashMap<String, Object>()));
			ASObject flexParams = new ASObject();
			flexParams.put("acl_id", "5600");
			FlexRemotingHandler flex = new FlexRemotingHandler();
			// The action may be a String here or an Object[] below; a null ticket gives
			// missing-ticket.
			assertEquals("missing-ticket", flex.remoting("acl-field-info", null, flexParams).get("subcode"));
			boolean keyOn = ConfigProperty.flexRemotingKey;
			long level = ConfigProperty.apiAccessLevel;
			ConfigProperty.flexRemotingKey = true;
			// With the remoting key on, an access level of 0 puts acl-field-info above what is
			// allowed.
			ConfigProperty.apiAccessLevel = 0L;
			try {
				Map<String, Object> denied = flex.remoting(new Object[] { "acl-field-info" }, ConfigProperty.hostTicket, flexParams);
				assertEquals("no-access", denied.get("code"));
				assertEquals("denied", denied.get("subcode"));
				// The override key is the SHA-256 digest of the shared secret, a space and the
				// host ticket, passed in lower case.
				String key = TextUtil.generateMessageDigest(ConfigProperty.connectSharedSecret + " " + ConfigProperty.hostTicket, "SHA-256");
				Map<String, Object> allowed = flex.remoting(new Object[] { "acl-field-info" }, ConfigProperty.hostTicket, flexParams, key.toLowerCase());
				assertEquals("ok", allowed.get("code"));
				assertEquals(2, ((Object[]) allowed.get("acl-fields")).length);
			} finally {
				ConfigProperty.flexRemotingKey = keyOn;
				ConfigProperty.apiAccessLevel = level;
				FlexContext.clearThreadLocalObjects();
			}
		} finally {
			ctx.close();
		}
	}
}
