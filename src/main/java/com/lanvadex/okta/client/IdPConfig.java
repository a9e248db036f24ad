package com.lanvadex.okta.client;

import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.model.SAMLIDPProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

/**
 * The identity provider a SAML response must come from: its entity id and the certificate its
 * signatures are checked with.
 */
public class IdPConfig {

	private String entityId;
	private X509Certificate certificate;

	/**
	 * Reads the IdP's SAML metadata file.
	 */
	public IdPConfig(File metadataFile) throws SAMLException, StatusException {
		SamlMetaFileHandler metadata;
		try {
			metadata = new SamlMetaFileHandler(metadataFile.getPath());
		} catch (SAMLException | StatusException e) {
			throw e;
		} catch (Exception e) {
			throw new SAMLException(e);
		}
		init(metadata.getEntityID(), metadata.getCertificate());
	}

	/**
	 * Takes the entity id and certificate stored for the account's identity provider.
	 */
	public IdPConfig(String accountId, Row samlIDPDetail) throws SAMLException, StatusException {
		// Both values are read as strings from the stored row and go through the same parsing as
		// metadata.
		init(samlIDPDetail.getString(SAMLIDPProvider.ENTITY_ID), samlIDPDetail.getString(SAMLIDPProvider.IDP_CERTIFICATE));
	}

	// cert is the base64 DER text of the certificate, as metadata's ds:X509Certificate holds it
	private void init(String entityId, String cert) throws SAMLException {
		this.entityId = entityId;
		try {
			// The MIME decoder skips line breaks and other characters outside base64, so wrapped
			// text decodes. Bad base64 or a certificate that is not X.509 becomes a SAMLException.
			this.certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(cert)));
		} catch (CertificateException | IllegalArgumentException e) {
			throw new SAMLException("Invalid IdP certificate", e);
		}
	}

	public String getEntityId() {
		return entityId;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}
}
