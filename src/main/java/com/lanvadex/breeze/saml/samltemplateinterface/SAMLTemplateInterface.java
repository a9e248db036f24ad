/*
 * Contract every provider template implements: build the redirect, report provider name.
 */
package com.lanvadex.breeze.saml.samltemplateinterface;

import com.lanvadex.airspeed.Row;

public interface SAMLTemplateInterface
{
    String getSPRedirectURL(Row samlInfo, String hostProto, String hostName);

    String getSSOName();
}
