package com.lanvadex.airspeed.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.db.TestDatabase;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.okta.handle.OktaAuthenticationHandler;

/**
 * Okta-style sign-on: with Okta turned on for an account and its IdP and SP metadata in the
 * conf/okta folder, a signed response posted to OktaServlet logs the account's user in and
 * redirects to the relay state; an unknown user gets the error page.
 */
class OktaServletTest {

	/**
	 * The account's domain and the server name of every posted request.
	 */
	private static final String DOMAIN = "okta5630.example.test";

	@Test
	void logsInOktaUser() throws Exception {
		TestDatabase.account();
		OktaAuthenticationHandler.initialize();
		TestDatabase.english();
		// HTMLHandler.initialize runs with the base path on the project's app folder. The old
		// value comes back in finally, so the metadata below goes under the normal base path.
		String base = ConfigProperty.basePath;
		ConfigProperty.basePath = Path.of("app").toAbsolutePath() + "/";
		try {
			HTMLHandler.initialize();
		} finally {
			ConfigProperty.basePath = base;
		}
		// A fresh RSA pair on every run; the certificate is self-signed (issuer and subject are
		// the same name) and valid for 86400000 ms, one day.
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		X500Name name = new X500Name("CN=idp.example.test");
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), name, keys.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
		// Both metadata file names end in the account id, 5630.
		Path okta = Files.createDirectories(Path.of(ConfigProperty.basePath, "conf", "okta"));
		// entityID is the same SAMLServletTest.IDP the signed responses name, and the signing key
		// is the certificate's DER form in Base64.
		Files.writeString(okta.resolve("okta_idp_metadata_5630.xml"), "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" entityID=\""
				+ SAMLServletTest.IDP + "\"><md:IDPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
				+ "<md:KeyDescriptor use=\"signing\"><ds:KeyInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><ds:X509Data><ds:X509Certificate>"
				+ Base64.getEncoder().encodeToString(cert.getEncoded()) + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo></md:KeyDescriptor>"
				+ "<md:SingleSignOnService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect\" Location=\"http://idp.example.test/sso\"/>"
				+ "</md:IDPSSODescriptor></md:EntityDescriptor>");
		// The SP entityID and its POST consumer location are both this URL.
		String acs = "https://" + SAMLServletTest.HOST + "/saml/cps";
		Files.writeString(okta.resolve("okta_sp_metadata_5630.xml"), "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" entityID=\""
				+ acs + "\"><md:SPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
				+ "<md:AssertionConsumerService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\" Location=\"" + acs + "\" index=\"0\"/>"
				+ "</md:SPSSODescriptor></md:EntityDescriptor>");

		Context ctx = new Context("okta-test");
		try {
			for (String sql : new String[] {
					"INSERT INTO PPS_ACCOUNTS (ACCOUNT_ID, NAME, TYPE, DOMAIN_NAME, DATE_CREATED, DATE_EXPIRED, STATUS, ZONE_ID) "
							+ "VALUES (5630, 'Okta Account', 1, '" + DOMAIN + "', CURRENT_TIMESTAMP, DATEADD(year, 1, CURRENT_TIMESTAMP), 'A', 0)",
					"INSERT INTO PPS_ACLS (ACL_ID, PARENT_ACL_ID) VALUES (5630, NULL), (5631, 5630)",
					"INSERT INTO PPS_ACL_PREFERENCES (ACL_ID, LANG, TIME_ZONE_ID) VALUES (5630, 1, 25)",
					"INSERT INTO PPS_ACL_FIELDS (ACL_ID, FIELD_ID, VALUE) VALUES (5630, 403, 'true')",
					"INSERT INTO PPS_PRINCIPALS (PRINCIPAL_ID, ACCOUNT_ID, NAME, LOGIN, TYPE, HAS_CHILDREN, IS_PRIMARY) "
							+ "VALUES (5631, 5630, 'Kim Park', 'kim@example.com', 0, 0, 0)",
					"INSERT INTO PPS_USERS (USER_ID) VALUES (5631)" }) {
				ctx.prepareStatement(sql).executeUpdates();
			}

			// The redirect is the admin protocol, the account's domain and the relay state
			// "/admin/home".
			assertEquals(ConfigProperty.adminProtocol + DOMAIN + "/admin/home",
					post(SAMLServletTest.signedResponse(keys, cert, "kim@example.com"), null));
			assertEquals(1, ctx.prepareStatement("SELECT COUNT(*) AS N FROM PPS_USER_SESSIONS WHERE USER_ID = 5631").getRow().getLong("n"));

			// the error page clears the session cookie on the admin host's domain too
			String adminHost = ConfigProperty.adminHost;
			// Restored in finally so the changed admin host reaches no other test.
			ConfigProperty.adminHost = "admin5630.example.test";
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			try {
				// No redirect on an unknown user; the error page is written to page instead.
				assertNull(post(SAMLServletTest.signedResponse(keys, cert, "nobody@example.com"), page));
			} finally {
				ConfigProperty.adminHost = adminHost;
			}
			assertTrue(page.toString(StandardCharsets.UTF_8).contains("<p>Status: okta-auth-error</p>"), page.toString(StandardCharsets.UTF_8));
		} finally {
			ctx.close();
		}
	}

	/** Posts SAMLResponse to OktaServlet; returns where it redirects, the page it writes goes to body. */
	private static String post(String samlResponse, ByteArrayOutputStream body) throws Exception {
		String[] redirect = { null };
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(OktaServletTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "getParameter":
						return "SAMLResponse".equals(a[0]) ? samlResponse : "RelayState".equals(a[0]) ? "/admin/home" : null;
					case "getServerName":
						return DOMAIN;
					case "getMethod":
						return "POST";
					case "getRemoteAddr":
						return "127.0.0.1";
					default:
						// Every int method, such as getServerPort, answers 443.
						return m.getReturnType() == int.class ? Integer.valueOf(443) : m.getReturnType() == boolean.class ? Boolean.FALSE : null;
					}
				});
		ServletOutputStream out = new ServletOutputStream() {
			public void write(int b) {
				body.write(b);
			}

			public boolean isReady() {
				return true;
			}

			public void setWriteListener(WriteListener listener) {
			}
		};
		HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(OktaServletTest.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
					if ("sendRedirect".equals(m.getName())) {
						redirect[0] = (String) a[0];
					}
					return "getOutputStream".equals(m.getName()) ? out
							: "getWriter".equals(m.getName()) ? new java.io.PrintWriter(out, true)
							: m.getReturnType() == boolean.class ? Boolean.FALSE : null;
				});
		new OktaServlet().doPost(req, resp);
		return redirect[0];
	}
}
