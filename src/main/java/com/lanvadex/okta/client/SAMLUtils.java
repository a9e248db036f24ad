package com.lanvadex.okta.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import net.shibboleth.utilities.java.support.component.ComponentInitializationException;
import net.shibboleth.utilities.java.support.xml.BasicParserPool;
import net.shibboleth.utilities.java.support.xml.SerializeSupport;

import org.joda.time.DateTime;
import org.opensaml.core.xml.io.MarshallingException;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.NameIDPolicy;

public class SAMLUtils {

	/** Where the IdP posts its response, on the host the user came to. */
	private static final String SP_ASSERTION = "/saml/cps";
	private static final SecureRandom random = new SecureRandom();
	private static BasicParserPool parserPool;

	/**
	 * Builds an AuthnRequest to the IdP's login URL for this host (issuer and assertion consumer
	 * service hostProto://hostName/saml/cps, response by HTTP-POST) and returns it encoded for the
	 * HTTP-Redirect binding's SAMLRequest parameter: deflated, base64, URL-encoded.
	 */
	public static String generateSAMLAuthRuquest(String idpLoginURL, String hostProto, String hostName) throws SAMLException {
		String acsUrl = hostProto + "://" + hostName + SP_ASSERTION;

		AuthnRequest request = (AuthnRequest) XMLObjectSupport.buildXMLObject(AuthnRequest.DEFAULT_ELEMENT_NAME);
		// 20 random bytes become 40 hex digits after "_". An XML ID may not start with a digit,
		// and the prefix keeps the ID valid.
		byte[] id = new byte[20];
		random.nextBytes(id);
		StringBuilder idText = new StringBuilder("_");
		for (byte b : id) {
			// For a byte, %02x always gives two digits, even when negative: (byte) -1 gives "ff".
			idText.append(String.format("%02x", b));
		}
		request.setID(idText.toString());
		request.setIssueInstant(new DateTime());
		request.setDestination(idpLoginURL);
		request.setProtocolBinding(SAMLConstants.SAML2_POST_BINDING_URI);
		request.setAssertionConsumerServiceURL(acsUrl);

		Issuer issuer = (Issuer) XMLObjectSupport.buildXMLObject(Issuer.DEFAULT_ELEMENT_NAME);
		// The ACS URL also serves as the issuer, matching SPConfig(String), whose entity id is the
		// ACS URL.
		issuer.setValue(acsUrl);
		request.setIssuer(issuer);

		NameIDPolicy policy = (NameIDPolicy) XMLObjectSupport.buildXMLObject(NameIDPolicy.DEFAULT_ELEMENT_NAME);
		policy.setAllowCreate(true);
		request.setNameIDPolicy(policy);

		try {
			String xml = SerializeSupport.nodeToString(XMLObjectSupport.marshall(request));
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// nowrap true gives raw DEFLATE data with no zlib header or checksum. Closing the
			// stream finishes that data before the bytes are read below.
			try (DeflaterOutputStream deflater = new DeflaterOutputStream(bytes, new Deflater(Deflater.DEFLATED, true))) {
				deflater.write(xml.getBytes(StandardCharsets.UTF_8));
			}
			// URL encoding is needed because base64 can hold '+', '/' and '='.
			return URLEncoder.encode(Base64.getEncoder().encodeToString(bytes.toByteArray()), "UTF-8");
		} catch (MarshallingException | IOException e) {
			throw new SAMLException("Unable to build the SAML AuthnRequest", e);
		}
	}

	/** A namespace-aware parser pool shared by the SAML readers. */
	static synchronized BasicParserPool getParserPool() throws ComponentInitializationException {
		// The pool is built once and kept. Because the method is synchronized, concurrent first
		// calls create only one pool, and the field is set only after initialize succeeds.
		if (parserPool == null) {
			BasicParserPool pool = new BasicParserPool();
			pool.setNamespaceAware(true);
			pool.initialize();
			parserPool = pool;
		}
		return parserPool;
	}
}
