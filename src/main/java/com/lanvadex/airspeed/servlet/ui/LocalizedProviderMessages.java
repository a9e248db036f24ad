/*
 * Caches one telephony provider's message texts, keyed by language and then message code, built
 * from the rows TelephonyDAL returns. fetchMessage reloads the whole cache once it is older than
 * the configured expiry. It falls back to the "en" map for unknown languages. When no text is
 * found it returns the code itself, keeping any surrounding braces.
 */
package com.lanvadex.airspeed.servlet.ui;

import com.adobe.connect.dal.TelephonyDAL;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.TeleProviderMessage;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class stores localized messages in a map (language & message code to message string).
 */
public class LocalizedProviderMessages
{
    // language to messagecode to message map
    private final Map<String, Map<String, String>>  langToMsgMap = new ConcurrentHashMap<String, Map<String,String>>();

    private final Long providerId;

    /**
     * Milliseconds at the end of the last successful load.
     */
    private long lastFetchTime;

    public LocalizedProviderMessages(Long providerId, Context ctx) throws Exception
    {
        this.providerId = providerId;
        populate(ctx);
    }

    public LocalizedProviderMessages(Long providerId) throws Exception
    {
        this.providerId = providerId;
        populate();
    }

    public String fetchMessage(String lang, String messageCode) throws Exception
    {
        // The reload opens its own context rather than using a caller's.
        if(System.currentTimeMillis() - lastFetchTime > ConfigProperty.TELEPHONY_MESSAGE_EXPIRY_TIME)
        {
            populate();
        }

        Map<String, String> messageCodeToTextMap = null;
        String localizedMessage = null;

        // For "{WELCOME}", the lookup key becomes "WELCOME", and "{WELCOME}" is returned if no
        // text is found.
        boolean curlyBraces = messageCode.startsWith("{") && messageCode.endsWith("}");
        if(curlyBraces)
        {
            messageCode = messageCode.substring(1, messageCode.length()-1);
        }
        if(langToMsgMap.containsKey(lang))
        {
            messageCodeToTextMap = langToMsgMap.get(lang);
        }
        else
        {
            // default to 'en' and keep the lang code intact
            messageCodeToTextMap = langToMsgMap.get("en");
        }

        // If the provider has no "en" rows either, the map is null here and a NullPointerException
        // reaches the caller.
        if(messageCodeToTextMap.containsKey(messageCode))
        {
            localizedMessage = messageCodeToTextMap.get(messageCode);
        }

        if(localizedMessage != null)
        {
            return localizedMessage;
        }
        else
        {
            if(curlyBraces)
            {
                return "{" + messageCode + "}";
            }
            else
            {
                return messageCode;
            }
        }
    }

    public void populate() throws Exception
    {
        Context ctx = null;
        try
        {
            // A dedicated context is opened for the load and closed in finally, even when the load
            // throws.
            ctx = new Context("fetch-telephony-messages");
            populate(ctx);
        }
        finally
        {
            if(ctx != null)
            {
                ctx.close();
            }
        }
    }

    /**
     * Rows are grouped by runs of equal LANG_ID, so they must arrive ordered by language: for en,
     * en, fr, en, the final put for en replaces the first run, leaving the en map with only the
     * last row.
     */
    public void populate(Context ctx) throws Exception
    {
        final Rows rows = TelephonyDAL.getProviderMessages(ctx, providerId);

        Iterator<Row> iterator = rows.iterator();

        String lastLanguage = null;
        boolean firstEntry = true;

        // Clearing comes after the query, so a failed query leaves the old cache and timestamp,
        // and the next fetch retries; between this clear and the puts, readers can find a language
        // missing.
        langToMsgMap.clear();

        Map<String, String> msgIdToStringMap = new ConcurrentHashMap<String, String>();

        while(iterator.hasNext())
        {
            final Row row = iterator.next();

            String currentLanguage = row.getString(TeleProviderMessage.LANG_ID);

            // if first time then initialize stuff
            if(firstEntry)
            {
                // just the first time
                firstEntry = false;
            }
            else if(!lastLanguage.equals(currentLanguage))
            {
                // if language does not match the previous one then reset the messages map
                langToMsgMap.put(lastLanguage, msgIdToStringMap);
                msgIdToStringMap = new ConcurrentHashMap<String, String>();
            }

            // A repeated code within one language keeps the last row's text.
            msgIdToStringMap.put(row.getString(TeleProviderMessage.MESSAGE_CODE), row.getString(TeleProviderMessage.MESSAGE_TEXT));

            lastLanguage = currentLanguage;
        }

        // last entry
        if(lastLanguage != null)
        {
            // With no rows, lastLanguage stays null and the cache stays empty.
            langToMsgMap.put(lastLanguage, msgIdToStringMap);
        }
        lastFetchTime = System.currentTimeMillis();
    }
}
