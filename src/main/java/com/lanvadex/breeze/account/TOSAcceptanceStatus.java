package com.lanvadex.breeze.account;

/**
 * Status of the terms of service acceptance, split into 4 states so that the caller can
 * tell them apart. Each state maps to a response status code.
 *
 */
public enum TOSAcceptanceStatus {

    ACCEPTED,
    NOT_ACCEPTED,
    GRACE_PERIOD_OVER,
    NOT_REQUIRED;


    /**
     * GRACE_PERIOD_OVER maps to "tos-expired", and NOT_REQUIRED falls to the default "tos-off".
     * Any constant added later also returns "tos-off" unless it gets its own case.
     */
    public String getStatusCode() {
        switch (this) {
            case ACCEPTED:
                return "tos-accepted";
            case NOT_ACCEPTED:
                return "tos-not-accepted";
            case GRACE_PERIOD_OVER:
                return "tos-expired";
            default:
                return "tos-off";
        }
    }

}
