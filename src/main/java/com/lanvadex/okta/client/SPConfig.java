package com.lanvadex.okta.client;

import java.io.FileInputStream;
import java.io.File;
import java.io.InputStream;

import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.SPSSODescriptor;

/**
 * This service provider as a SAML response must name it: its entity id (the audience) and its
 * assertion consumer service URL (the recipient).
 */
public class SPConfig {

	private final String entityId;
	private final String acsUrl;

	/**
	 * Reads the SP's SAML metadata file: the entity id and the first HTTP-POST assertion consumer
	 * service.
	 */
	public SPConfig(File metadataFile) throws SAMLException {
		try (InputStream in = new FileInputStream(metadataFile)) {
			// If the root element is not an EntityDescriptor, the cast throws, and that becomes
			// "Unable to read" below.
			EntityDescriptor edesc = (EntityDescriptor) XMLObjectSupport.unmarshallFromInputStream(SAMLUtils.getParserPool(), in);
			// Only a SAML 2.0 SP descriptor counts. Without one, no location is found and
			// construction fails.
			SPSSODescriptor spDesc = edesc.getSPSSODescriptor(SAMLConstants.SAML20P_NS);
			String location = null;
			if (spDesc != null) {
				for (AssertionConsumerService acs : spDesc.getAssertionConsumerServices()) {
					// The first HTTP-POST service in document order is taken, whatever its index
					// or isDefault.
					if (SAMLConstants.SAML2_POST_BINDING_URI.equals(acs.getBinding())) {
						location = acs.getLocation();
						break;
					}
				}
			}
			if (location == null) {
				throw new SAMLException("No HTTP-POST assertion consumer service in " + metadataFile);
			}
			entityId = edesc.getEntityID();
			acsUrl = location;
		} catch (SAMLException e) {
			throw e;
		} catch (Exception e) {
			throw new SAMLException("Unable to read SP metadata " + metadataFile, e);
		}
	}

	/**
	 * An SP known only by its assertion consumer service URL, which is also its entity id.
	 */
	public SPConfig(String acsUrl) {
		this.entityId = acsUrl;
		this.acsUrl = acsUrl;
	}

	public String getEntityId() {
		return entityId;
	}

	public String getAcsUrl() {
		return acsUrl;
	}
}
