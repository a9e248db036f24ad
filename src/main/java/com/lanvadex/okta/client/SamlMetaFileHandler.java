package com.lanvadex.okta.client;

import com.lanvadex.airspeed.StatusException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import net.shibboleth.utilities.java.support.component.ComponentInitializationException;
import net.shibboleth.utilities.java.support.xml.BasicParserPool;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml.saml2.metadata.SingleSignOnService;
import org.opensaml.security.credential.UsageType;
import org.opensaml.xmlsec.signature.KeyInfo;
import org.opensaml.xmlsec.signature.X509Certificate;
import org.opensaml.xmlsec.signature.X509Data;

/**
 * This class parses SAML meta xml file and reads required information.
 * 
 */
public class SamlMetaFileHandler {
	private static final Logger logger = LogManager.getLogger(SamlMetaFileHandler.class);
	private String IDPLoginURL;
	private String entityID;
	private String cert;

	/**
	 * SamlMetaFileHandler Constructor
	 * 
	 * @param metaDataFile Saml meta data
	 * 
	 * @throws Exception when the meta data cannot be read
	 */
	public SamlMetaFileHandler(String metaDataFile) throws Exception {
		// The file is read and validated during construction, so a successfully built instance has
		// its fields set, except when the parser pool fails to initialize.
		this.getCertificateFromMetaDataFile(metaDataFile);
	}

	/**
	 * Returns the entityID
	 * 
	 * @return the entityID
	 */
	public String getEntityID() {
		return entityID;
	}

	/**
	 * Sets entity id
	 * 
	 * @param entityID
	 *            the entityID to set
	 */
	private void setEntityID(String entityID) {
		this.entityID = entityID;
	}

	/**
	 * Returns the certificate for IDP
	 * 
	 * @return the cert
	 */
	public String getCertificate() {
		return cert;
	}

	/**
	 * Sets cert
	 * 
	 * @param cert
	 *            the cert to set
	 */
	private void setCertificate(String cert) {
		this.cert = cert;
	}

	/**
	 * Returns IDP login URL
	 * 
	 * @return the iDPLoginURL
	 */
	public String getIDPLoginURL() {
		return IDPLoginURL;
	}

	/**
	 * Sets iDPLoginURL
	 * 
	 * @param iDPLoginURL
	 *            the iDPLoginURL to set
	 */
	private void setIDPLoginURL(String iDPLoginURL) {
		IDPLoginURL = iDPLoginURL;
	}

	/**
	 * Reads the saml meta data info
	 * 
	 * @param metaDataFile SAML meta data
	 */
	public void getCertificateFromMetaDataFile(String metaDataFile) throws SAMLException, StatusException {

		String cert = null;
		String loginUrl = null;
		FileInputStream inputStream = null;
		File metaFile = new File(metaDataFile);
		BasicParserPool parsers = new BasicParserPool();
		// Namespace awareness is needed because SAML metadata elements are matched by their XML
		// namespace.
		parsers.setNamespaceAware(true);
		try {
			inputStream = new FileInputStream(metaFile);

			parsers.initialize();

			// A root element other than EntityDescriptor throws ClassCastException, which the
			// generic catch turns into a format error.
			final EntityDescriptor edesc = (EntityDescriptor) XMLObjectSupport.unmarshallFromInputStream(parsers,
			        inputStream);
			final IDPSSODescriptor idpDesc = edesc
			        .getIDPSSODescriptor(SAMLConstants.SAML20P_NS);
			if(idpDesc==null){
				throw new StatusException.Invalid.Format("tempfile",8);
			}

			// first service with the redirect binding
			for (final SingleSignOnService svc : idpDesc.getSingleSignOnServices()) {
				// Only the redirect binding is accepted, so metadata that offers only POST
				// endpoints is rejected.
				if (svc.getBinding().equals(SAMLConstants.SAML2_REDIRECT_BINDING_URI)) {
					loginUrl = svc.getLocation();
					break;
				}
			}

			if (null == loginUrl) {
				throw new StatusException.Invalid.Format("tempfile",8);
			}

			// first certificate of a signing key descriptor
			keyLoop:
			for (final KeyDescriptor kdesc : idpDesc.getKeyDescriptors()) {

				// Only keys marked for signing are considered; encryption keys are skipped.
				if (kdesc.getUse() != UsageType.SIGNING) {
					continue;
				}

				final KeyInfo ki = kdesc.getKeyInfo();
				if (ki == null) {
					continue;
				}

				for (final X509Data x509data : ki.getX509Datas()) {
					for (final X509Certificate xcert : x509data.getX509Certificates()) {
						cert = xcert.getValue();
						// The labeled break leaves all three loops at the first certificate found.
						// The value is the certificate text exactly as it appears in the metadata.
						break keyLoop;
					}
				}
			}

			if (null == cert) {
				throw new StatusException.Invalid.Format("tempfile",8);
			}

			// The fields are set only after the URL and certificate are both found, so a rejected
			// file leaves earlier values in place.
			this.setCertificate(cert);
			this.setIDPLoginURL(loginUrl);
			this.setEntityID(edesc.getEntityID());

		} catch (IOException e) {
			logger.error("Idp metadata not found, " + e.getMessage());
			// Every validation or read failure is reported with the same StatusException, so
			// callers cannot tell the causes apart.
			throw new StatusException.Invalid.Format("tempfile",8);
		} catch (ComponentInitializationException e) {
			// parser pool could not be initialized; leave the fields unset
		} catch (Exception e) {
			throw new StatusException.Invalid.Format("tempfile",8);
		} finally {

			try {
				if (inputStream != null) {
					// Closed in finally so the file handle is released on every path; a failure to
					// close is only logged.
					inputStream.close();
				}
			} catch (IOException e) {
				logger.error(e.getMessage());
			}
		}
	}

}
