package com.lanvadex.airspeed.servlet;

import static com.lanvadex.airspeed.db.TestDatabase.dispatch;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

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
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.shibboleth.utilities.java.support.xml.SerializeSupport;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.opensaml.saml.saml2.core.AttributeValue;
import org.opensaml.saml.saml2.core.Audience;
import org.opensaml.saml.saml2.core.AudienceRestriction;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.Status;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.opensaml.saml.saml2.core.SubjectConfirmationData;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureConstants;
import org.opensaml.xmlsec.signature.support.Signer;

import com.adobe.connect.dal.SAMLIDPDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.TestDatabase;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.okta.handle.OktaAuthenticationHandler;

/**
 * SAML single sign-on: an IdP's metadata stored for an account through sso-setting-update, then a
 * response signed by that IdP posted to SAMLServlet logs its user in (made on first login) and
 * redirects to the relay state; a second post of the same assertion is refused.
 */
class SAMLServletTest {

	/**
	 * HOST is the account's DOMAIN_NAME and the request's host, and the recipient and audience are
	 * built from it, so these stay equal.
	 */
	static final String HOST = "sso5510.example.test";
	/**
	 * The metadata's entityID, also used as issuer of both the response and the assertion.
	 */
	static final String IDP = "http://idp.example.test/metadata";

	/**
	 * The flag is set at the start of the test and is static, so it is reset for the tests that
	 * follow.
	 */
	@AfterAll
	static void samlOff() {
		ConfigProperty.oktaAuthenticationEnabled = false;
	}

	@Test
	void storesIdpAndLogsInSignedResponse() throws Exception {
		TestDatabase.setUp();
		OktaAuthenticationHandler.initialize();
		TestDatabase.english();
		ActionDispatcher.install("com.lanvadex.breeze.model.Init");
		ActionDispatcher.install("com.lanvadex.breeze.acl.AclManager");
		ActionDispatcher.install("com.lanvadex.breeze.saml.SAMLManager");
		ConfigProperty.oktaAuthenticationEnabled = true;

		// The key and its self-signed certificate, valid 86400000 ms (24 h), both go into the
		// metadata as the signing key and sign the response.
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		X500Name name = new X500Name("CN=idp.example.test");
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), name, keys.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
		Path metadata = Files.createDirectories(Path.of(ConfigProperty.contentPath)).resolve("idp5510.xml");
		// The HTTP-Redirect location here is what is later read back as login-url and
		// oktaloginurl.
		Files.writeString(metadata, "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" entityID=\"" + IDP + "\">"
				+ "<md:IDPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
				+ "<md:KeyDescriptor use=\"signing\"><ds:KeyInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><ds:X509Data><ds:X509Certificate>"
				+ Base64.getEncoder().encodeToString(cert.getEncoded()) + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo></md:KeyDescriptor>"
				+ "<md:SingleSignOnService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect\" Location=\"http://idp.example.test/sso\"/>"
				+ "</md:IDPSSODescriptor></md:EntityDescriptor>");

		Context ctx = new Context("saml-test");
		try {
			// The account expires one year from now, so it is live during the test.
			ctx.prepareStatement("INSERT INTO PPS_ACCOUNTS (ACCOUNT_ID, NAME, TYPE, DOMAIN_NAME, DATE_CREATED, DATE_EXPIRED, STATUS, ZONE_ID) "
					+ "VALUES (5510, 'SSO Account', 1, '" + HOST + "', CURRENT_TIMESTAMP, DATEADD(year, 1, CURRENT_TIMESTAMP), 'A', 0)").executeUpdates();
			ctx.prepareStatement("INSERT INTO PPS_PRINCIPALS (PRINCIPAL_ID, ACCOUNT_ID, NAME, TYPE, HAS_CHILDREN, IS_PRIMARY) "
					+ "VALUES (5511, 5510, 'Everyone', 15, 1, 1)").executeUpdates();
			ctx.beginTrans();
			TestDatabase.preferences(ctx, 5510L);
			ctx.commitTrans();
			ctx.prepareStatement("INSERT INTO PPS_ACL_FIELDS (ACL_ID, FIELD_ID, VALUE) VALUES (5510, 413, 'true')").executeUpdates();
			// The template carries only the {$LOGIN_URL} placeholder. Its generated id is read
			// back and passed as idp-type.
			dispatch(ctx, "sso-template-update", "enable", "true", "account-id", "5510", "template", "{$LOGIN_URL}", "name", "Okta");
			String template = ctx.prepareStatement("SELECT TEMPLATE_ID FROM PPS_SAML_IDP_TEMPLATES WHERE ACCOUNT_ID = 5510").getRow().getString("template-id");

			// Identical to the next call but for the domain: "no domain" must fail with
			// Invalid.Format and "example.com" must pass.
			ActionResponse bad = dispatch(ctx, "sso-setting-update", "account-id", "5510", "okta-disable", "false", "okta-domain-value", "no domain",
					"tempfile", metadata.toString(), "idp-type", template);
			assertInstanceOf(StatusException.Invalid.Format.class, bad.getStatus());
			ActionResponse ok = dispatch(ctx, "sso-setting-update", "account-id", "5510", "okta-disable", "false", "okta-domain-value", "example.com",
					"tempfile", metadata.toString(), "idp-type", template);
			assertEquals(ActionResponse.OK, ok.getStatus());
			Row idp = SAMLIDPDAL.getIDPDetails(ctx, 5510);
			assertEquals(IDP, idp.getString("entity-id"));
			assertEquals("http://idp.example.test/sso", idp.getString("login-url"));
			Row info = (Row) dispatch(ctx, "sso-setting-info", "account-id", "5510").getResponse("sso-setting-info");
			assertEquals("http://idp.example.test/sso", info.getString("oktaloginurl"));
			assertEquals("example.com", info.getString("oktadomain"));
		} finally {
			ctx.close();
		}

		// The setup context is closed first; the servlet works through its own.
		String samlResponse = signedResponse(keys, cert, "jane@example.com");
		Map<String, String> redirect = post(samlResponse);
		// The RelayState path "/admin/home" comes back on adminProtocol and HOST.
		assertEquals(ConfigProperty.adminProtocol + HOST + "/admin/home", redirect.get("redirect"));
		ctx = new Context("saml-test");
		try {
			// The user is found by the NameID as login, and its name comes from the firstname and
			// lastname attributes. One login gives one session.
			Row user = ctx.prepareStatement("SELECT P.NAME, COUNT(S.SESSION_ID) AS SESSIONS FROM PPS_PRINCIPALS P JOIN PPS_USER_SESSIONS S "
					+ "ON S.USER_ID = P.PRINCIPAL_ID WHERE P.LOGIN = 'jane@example.com' AND P.ACCOUNT_ID = 5510 GROUP BY P.NAME").getRow();
			assertEquals("Jane Roe", user.getString("name"));
			assertEquals(1, user.getLong("sessions"));
		} finally {
			ctx.close();
		}
		// the same assertion a second time is a replay
		assertNull(post(samlResponse).get("redirect"));
	}

	/** Posts SAMLResponse to the servlet as the IdP's browser form does; returns what the servlet sent. */
	private static Map<String, String> post(String samlResponse) throws Exception {
		Map<String, String> sent = new HashMap<String, String>();
		// Only SAMLResponse and RelayState are answered as parameters. A primitive-returning
		// method not listed, such as getServerPort, would throw NullPointerException from the
		// proxy.
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(SAMLServletTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "getParameter":
						return "SAMLResponse".equals(a[0]) ? samlResponse
								: "RelayState".equals(a[0]) ? "{\"redirect\":\"/admin/home\"}" : null;
					case "getHeader":
						return "host".equals(a[0]) ? HOST : null;
					case "getServerName":
						return HOST;
					case "getScheme":
						return "https";
					case "getMethod":
						return "POST";
					case "getRemoteAddr":
						return "127.0.0.1";
					case "getLocalPort":
						return 443;
					default:
						return null;
					}
				});
		// Records the redirect target and headers. No "redirect" entry means no redirect was sent.
		HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(SAMLServletTest.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
					if ("sendRedirect".equals(m.getName())) {
						sent.put("redirect", (String) a[0]);
					} else if ("setHeader".equals(m.getName())) {
						sent.put((String) a[0], (String) a[1]);
					}
					return null;
				});
		new SAMLServlet().doPost(req, resp);
		return sent;
	}

	/**
	 * Unchecked: the caller's type must match the builder registered for the element name.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends XMLObject> T build(javax.xml.namespace.QName qname) {
		return (T) XMLObjectSupport.buildXMLObject(qname);
	}

	/** A response to https://HOST/saml/cps for the name id, with its names, signed with the IdP's key. */
	static String signedResponse(KeyPair keys, X509Certificate cert, String nameId) throws Exception {
		// The one URL serves as destination, recipient and audience.
		String acs = "https://" + HOST + "/saml/cps";
		DateTime now = new DateTime();
		Response response = build(Response.DEFAULT_ELEMENT_NAME);
		// IDs start with an underscore because an XML ID may not begin with a digit. nanoTime
		// keeps the response and assertion IDs apart.
		response.setID("_r" + System.nanoTime());
		response.setIssueInstant(now);
		response.setDestination(acs);
		Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
		issuer.setValue(IDP);
		response.setIssuer(issuer);
		Status status = build(Status.DEFAULT_ELEMENT_NAME);
		StatusCode code = build(StatusCode.DEFAULT_ELEMENT_NAME);
		code.setValue(StatusCode.SUCCESS);
		status.setStatusCode(code);
		response.setStatus(status);

		Assertion assertion = build(Assertion.DEFAULT_ELEMENT_NAME);
		assertion.setID("_a" + System.nanoTime());
		assertion.setIssueInstant(now);
		Issuer assertionIssuer = build(Issuer.DEFAULT_ELEMENT_NAME);
		assertionIssuer.setValue(IDP);
		assertion.setIssuer(assertionIssuer);
		Subject subject = build(Subject.DEFAULT_ELEMENT_NAME);
		NameID id = build(NameID.DEFAULT_ELEMENT_NAME);
		id.setValue(nameId);
		subject.setNameID(id);
		SubjectConfirmation confirmation = build(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
		// Bearer confirmation valid for five minutes. The conditions start one minute back, so a
		// small clock difference does not reject the assertion.
		confirmation.setMethod(SubjectConfirmation.METHOD_BEARER);
		SubjectConfirmationData data = build(SubjectConfirmationData.DEFAULT_ELEMENT_NAME);
		data.setRecipient(acs);
		data.setNotOnOrAfter(now.plusMinutes(5));
		confirmation.setSubjectConfirmationData(data);
		subject.getSubjectConfirmations().add(confirmation);
		assertion.setSubject(subject);
		Conditions conditions = build(Conditions.DEFAULT_ELEMENT_NAME);
		conditions.setNotBefore(now.minusMinutes(1));
		conditions.setNotOnOrAfter(now.plusMinutes(5));
		AudienceRestriction restriction = build(AudienceRestriction.DEFAULT_ELEMENT_NAME);
		Audience audience = build(Audience.DEFAULT_ELEMENT_NAME);
		audience.setAudienceURI(acs);
		restriction.getAudiences().add(audience);
		conditions.getAudienceRestrictions().add(restriction);
		assertion.setConditions(conditions);
		AttributeStatement statement = build(AttributeStatement.DEFAULT_ELEMENT_NAME);
		// These two attributes make the name "Jane Roe" checked after login.
		for (String[] pair : new String[][] { { "firstname", "Jane" }, { "lastname", "Roe" } }) {
			Attribute attribute = build(Attribute.DEFAULT_ELEMENT_NAME);
			attribute.setName(pair[0]);
			XSString value = (XSString) XMLObjectProviderRegistrySupport.getBuilderFactory().getBuilder(XSString.TYPE_NAME)
					.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
			value.setValue(pair[1]);
			attribute.getAttributeValues().add(value);
			statement.getAttributes().add(attribute);
		}
		assertion.getAttributeStatements().add(statement);
		response.getAssertions().add(assertion);

		// Only the Response carries a signature; the assertion is unsigned.
		Signature signature = build(Signature.DEFAULT_ELEMENT_NAME);
		signature.setSigningCredential(new BasicX509Credential(cert, keys.getPrivate()));
		signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
		signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
		response.setSignature(signature);
		// Marshalling builds the DOM that signObject signs, so it must come first.
		XMLObjectSupport.marshall(response);
		Signer.signObject(signature);
		// Base64 of the UTF-8 XML, as the POST binding sends it.
		return Base64.getEncoder().encodeToString(
				SerializeSupport.nodeToString(response.getDOM()).getBytes(StandardCharsets.UTF_8));
	}
}
