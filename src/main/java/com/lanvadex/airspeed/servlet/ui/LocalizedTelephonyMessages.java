/*
 * Keeps one provider message cache per provider id in a static concurrent map, created on first
 * need. fetchMessage expects codes like "{12:GREETING}", takes 12 as the provider id and
 * "GREETING" as the inner code, then asks that provider's cache. Any failure is logged and the
 * code is returned in place of text.
 */
package com.lanvadex.airspeed.servlet.ui;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LocalizedTelephonyMessages
{
    private static final Logger logger = LogManager.getLogger(LocalizedTelephonyMessages.class);

    private static final Map<Long, LocalizedProviderMessages> providerIdToLangMap = new ConcurrentHashMap<Long, LocalizedProviderMessages>();

    public static void populate(Id providerID, Context ctx) throws Exception
    {
        Long providerId = providerID.getDatabaseId();

        if(providerIdToLangMap.containsKey(providerId))
        {
            // An existing provider cache is reloaded with the caller's context instead of being
            // replaced.
            providerIdToLangMap.get(providerId).populate(ctx);
        }
        else
        {
            providerIdToLangMap.put(providerId, new LocalizedProviderMessages(providerId, ctx));
        }
    }

    public static String fetchMessage(String langId, String messageCode) throws Exception
    {
        String localizedMessage = null;

        try
        {
            // Skips the first character and reads up to the first colon, so a missing colon or a
            // non-numeric id throws and falls to the catch.
            Long providerId = new Long(messageCode.substring(1, messageCode.indexOf(":")));
            if(!providerIdToLangMap.containsKey(providerId))
            {
                //build it the first time.
                providerIdToLangMap.put(providerId, new LocalizedProviderMessages(providerId));
            }

            messageCode = messageCode.substring(messageCode.indexOf(":") + 1, messageCode.length() - 1);
            localizedMessage = providerIdToLangMap.get(providerId).fetchMessage(langId, messageCode);
        }
        catch(Exception ex)
        {
            logger.warn("Exception while localizing the telephony message, returning back the message code: " + messageCode, ex);
            // If the failure happens after the inner code has been extracted, the value returned
            // is that inner code without the provider id and braces.
            localizedMessage = messageCode;
        }

        return localizedMessage;
    }

}
