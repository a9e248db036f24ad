package com.lanvadex.okta.client;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.opensaml.saml.saml2.core.AudienceRestriction;
import org.opensaml.saml.saml2.core.Audience;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.opensaml.saml.saml2.core.SubjectConfirmationData;
import org.opensaml.saml.security.impl.SAMLSignatureProfileValidator;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.opensaml.xmlsec.signature.support.SignatureValidator;

/**
 * Validates a SAML 2.0 response that the IdP posted to this SP (HTTP-POST binding) and returns the
 * subject it asserts. With an account id, an assertion is accepted only once for that account.
 */
public class SAMLClient {

	private static final Logger logger = LogManager.getLogger(SAMLClient.class);
	/** Allowed difference between the IdP's clock and ours, in milliseconds. */
	private static final long CLOCK_SKEW = 3 * 60 * 1000L;

	private final SPConfig spConfig;
	private final IdPConfig idpConfig;
	private final String accountId;

	public SAMLClient(SPConfig spConfig, IdPConfig idpConfig) {
		this(spConfig, idpConfig, null);
	}

	public SAMLClient(SPConfig spConfig, IdPConfig idpConfig, String accountId) {
		this.spConfig = spConfig;
		this.idpConfig = idpConfig;
		this.accountId = accountId;
	}

	/**
	 * Checks the base64 SAMLResponse: success status, the IdP's signature on the response or its
	 * assertion, issuer, destination and recipient, audience and validity times; then reads the
	 * name id and attributes of the first assertion.
	 */
	public AttributeSet validateResponse(String samlResponse) throws SAMLException {
		if (samlResponse == null || samlResponse.isEmpty()) {
			throw new SAMLException("No SAML response");
		}
		XMLObject xmlObject;
		try {
			xmlObject = XMLObjectSupport.unmarshallFromInputStream(SAMLUtils.getParserPool(),
					new ByteArrayInputStream(java.util.Base64.getMimeDecoder().decode(samlResponse)));
		} catch (Exception e) {
			throw new SAMLException("Unable to read the SAML response", e);
		}
		if (!(xmlObject instanceof Response)) {
			throw new SAMLException("Not a SAML response");
		}
		Response response = (Response) xmlObject;

		// Any status but Success is refused, and so is a missing status or status code.
		if (response.getStatus() == null || response.getStatus().getStatusCode() == null
				|| !StatusCode.SUCCESS.equals(response.getStatus().getStatusCode().getValue())) {
			throw new SAMLException("SAML response status is not success");
		}
		// An absent issuer is accepted; a present one must equal the IdP's entity id exactly.
		checkIssuer(response.getIssuer());
		// The destination is optional. When present, it must equal the ACS URL as an exact string.
		if (response.getDestination() != null && !response.getDestination().equals(spConfig.getAcsUrl())) {
			throw new SAMLException("SAML response destination " + response.getDestination() + " is not " + spConfig.getAcsUrl());
		}
		if (response.getAssertions().isEmpty()) {
			throw new SAMLException("SAML response holds no assertion");
		}
		// Only the first assertion is checked and read; any further assertions are not looked at.
		Assertion assertion = response.getAssertions().get(0);
		// At least one of the response and the assertion must be signed. Each signature that is
		// present is then verified against the IdP certificate.
		if (response.getSignature() == null && assertion.getSignature() == null) {
			throw new SAMLException("SAML response is not signed");
		}
		checkSignature(response.getSignature());
		checkSignature(assertion.getSignature());
		checkIssuer(assertion.getIssuer());

		long now = System.currentTimeMillis();
		DateTime expiration = null;
		Conditions conditions = assertion.getConditions();
		if (conditions != null) {
			checkTimes(conditions.getNotBefore(), conditions.getNotOnOrAfter(), now);
			expiration = conditions.getNotOnOrAfter();
			// With no AudienceRestriction any audience is accepted. Otherwise at least one
			// Audience, in any restriction, must be this SP's entity id.
			if (!conditions.getAudienceRestrictions().isEmpty()) {
				boolean audienceFound = false;
				for (AudienceRestriction restriction : conditions.getAudienceRestrictions()) {
					for (Audience audience : restriction.getAudiences()) {
						audienceFound |= spConfig.getEntityId().equals(audience.getAudienceURI());
					}
				}
				if (!audienceFound) {
					throw new SAMLException("SAML assertion is not meant for " + spConfig.getEntityId());
				}
			}
		}

		if (assertion.getSubject() == null || assertion.getSubject().getNameID() == null) {
			throw new SAMLException("SAML assertion has no name id");
		}
		for (SubjectConfirmation confirmation : assertion.getSubject().getSubjectConfirmations()) {
			SubjectConfirmationData data = confirmation.getSubjectConfirmationData();
			if (data != null) {
				// Every confirmation that has data must be within its time window. If it names a
				// recipient, that recipient must be the ACS URL.
				checkTimes(data.getNotBefore(), data.getNotOnOrAfter(), now);
				if (data.getRecipient() != null && !data.getRecipient().equals(spConfig.getAcsUrl())) {
					throw new SAMLException("SAML assertion recipient " + data.getRecipient() + " is not " + spConfig.getAcsUrl());
				}
				// The replay record expires at the last confirmation NotOnOrAfter found. Failing
				// that, it uses the Conditions one, and failing both, now plus CLOCK_SKEW.
				if (data.getNotOnOrAfter() != null) {
					expiration = data.getNotOnOrAfter();
				}
			}
		}

		// This is reached only when every other check has passed. Without an account id there is
		// no replay check.
		if (accountId != null && ReplayAttackSSOUtil.isSAMLResponseIsReplayAttack(assertion.getID(),
				expiration != null ? expiration : new DateTime(now + CLOCK_SKEW), accountId)) {
			throw new SAMLException("SAML assertion " + assertion.getID() + " was already used");
		}

		Map<String, List<String>> attributes = new HashMap<String, List<String>>();
		for (AttributeStatement statement : assertion.getAttributeStatements()) {
			for (Attribute attribute : statement.getAttributes()) {
				// Attributes with the same name in several statements are merged into one list, in
				// document order.
				List<String> values = attributes.get(attribute.getName());
				if (values == null) {
					values = new ArrayList<String>();
					attributes.put(attribute.getName(), values);
				}
				for (XMLObject value : attribute.getAttributeValues()) {
					// Each entry is the text of the value's DOM element, or null when the value
					// has no DOM.
					values.add(value.getDOM() != null ? value.getDOM().getTextContent() : null);
				}
			}
		}
		return new AttributeSet(assertion.getSubject().getNameID().getValue(), attributes);
	}

	private void checkIssuer(Issuer issuer) throws SAMLException {
		if (issuer != null && !idpConfig.getEntityId().equals(issuer.getValue())) {
			throw new SAMLException("SAML issuer " + issuer.getValue() + " is not " + idpConfig.getEntityId());
		}
	}

	private void checkSignature(Signature signature) throws SAMLException {
		if (signature == null) {
			return;
		}
		try {
			new SAMLSignatureProfileValidator().validate(signature);
			// The profile check runs first, so the signature's reference must cover the signed
			// SAML element; then the cryptographic check uses the IdP certificate.
			SignatureValidator.validate(signature, new BasicX509Credential(idpConfig.getCertificate()));
		} catch (SignatureException e) {
			logger.warn("SAML signature check failed: " + e.getMessage());
			throw new SAMLException("SAML signature is not valid", e);
		}
	}

	private static void checkTimes(DateTime notBefore, DateTime notOnOrAfter, long now) throws SAMLException {
		// Example with the 3-minute skew at now = 12:00:00: a NotBefore up to 12:03:00 passes, and
		// NotOnOrAfter must be after 11:57:00.
		if (notBefore != null && notBefore.getMillis() > now + CLOCK_SKEW) {
			throw new SAMLException("SAML assertion is not valid before " + notBefore);
		}
		if (notOnOrAfter != null && notOnOrAfter.getMillis() <= now - CLOCK_SKEW) {
			throw new SAMLException("SAML assertion expired at " + notOnOrAfter);
		}
	}
}
