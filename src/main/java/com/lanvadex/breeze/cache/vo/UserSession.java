/*
 * Holds a user's session attributes as public string fields and converts them to and from a Row
 * keyed by hyphenated names. toRow writes each field under the key the Row constructor reads it
 * from. Most keys follow the field names, such as accountId to account-id and timeZoneId to
 * time-zone-id. The exceptions are principal, stored under principal-id, and principalType, stored
 * under type.
 */
package com.lanvadex.breeze.cache.vo;

import com.lanvadex.airspeed.Row;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Abstraction of user session data with methods for converting to and from
 * rows.
 */
public class UserSession implements Session {
    private static final Logger logger = LogManager.getLogger(UserSession.class);

    public String principal;
    public String principalType;
    public String accountType;
    public String sessionId;
    public String userId;
    public String login;
    public String name;
    public String accountId;
    public String treeAccountId;
    public String javaId;
    public String timeZoneId;
    public String lang;
    public String zoneId;
    public String challenge;
    public String dateCreated;

    public UserSession() {
    }

    /**
     * Thirteen keys are read without checking that they exist. If one throws, the error is logged,
     * and that field and every field after it stay null, so construction can yield a partly filled
     * session.
     */
    public UserSession(Row m) {
        try {
            accountId = m.getString("account-id");
            accountType = m.getString("account-type");
            javaId = m.getString("java-id");
            lang = m.getString("lang");
            login = m.getString("login");
            name = m.getString("name");

            principal = m.getString("principal-id");

            principalType = m.getString("type");
            sessionId = m.getString("session-id");
            timeZoneId = m.getString("time-zone-id");
            treeAccountId = m.getString("tree-account-id");
            userId = m.getString("user-id");
            zoneId = m.getString("zone-id");

            // challenge and date-created are optional. Checking contains first keeps a missing key
            // from throwing, and the field stays null.
            if (m.contains("challenge")) {
                challenge = m.getString("challenge");
            }

            if (m.contains("date-created")) {
                dateCreated = m.getString("date-created");
            }
        } catch (Throwable t) {
            logger.error("Could not create user session: " + t.getMessage());
        }
    }

    /**
     * Unlike the constructor, this writes challenge and date-created every time, even when they
     * are null.
     */
    public Row toRow() {
        Row row = null;
        boolean error = false;
        try {
            row = Row.emptyRow();
            row.set("account-id", accountId);
            row.set("account-type", accountType);
            row.set("java-id", javaId);
            row.set("lang", lang);
            row.set("login", login);

            row.set("principal-id", principal);

            row.set("type", principalType);
            row.set("session-id", sessionId);
            row.set("time-zone-id", timeZoneId);
            row.set("tree-account-id", treeAccountId);
            row.set("user-id", userId);
            row.set("name", name);
            row.set("zone-id", zoneId);
            row.set("challenge", challenge);
            row.set("date-created", dateCreated);
        } catch (Throwable t) {
            error = true;
            logger.error("Could not create map from UserSession: " + t.getMessage());
        }

        // Any failure discards the whole row and returns null, so callers get either every field
        // or nothing.
        if (error) row = null;

        return row;
    }

    /**
     * Lists every field for logging; string concatenation renders a null field as the text null.
     */
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Session: " + sessionId + ", principal: " + principal + ", principalType: " + principalType);
        sb.append(", account: " + accountId + ", accountType: " + accountType + ", userId: " + userId);
        sb.append(", login: " + login + ", name: " + name + ", treeAcctId: " + treeAccountId);
        sb.append(", javaId: " + javaId + ", timeZoneId: " + timeZoneId + ", lang: " + lang + ", zoneId: " + zoneId);
        sb.append(", challenge: " + challenge + ", dateCreated: " + dateCreated);

        return sb.toString();
    }
}
