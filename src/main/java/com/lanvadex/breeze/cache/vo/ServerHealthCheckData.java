/*
 * Holds a server's health check state: the time of the check in progress, the time of the last
 * check, an overall failed flag, failure counters, and one failure flag each for SQL, FMS, the
 * scheduler, SMTP and everything else. It holds no logic of its own. Each field is read and
 * written independently through plain accessors, so callers must keep the values consistent. For
 * example, setFailed(true) changes neither numberFailures nor timeLastFailure.
 */
package com.lanvadex.breeze.cache.vo;

import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Health check state of the server and its modules
 */
public class ServerHealthCheckData implements Serializable {

    private static final Logger logger = LogManager.getLogger(ServerHealthCheckData.class);

    /**
     * Like every field here, it holds its default of 0 or false until its setter is called.
     */
    private long curTimeInCheck;

    private long timeLastCheck;
    /**
     * An overall flag, separate from the per-module flags below; no code here derives one from the
     * others.
     */
    private boolean failed;
    private long timeLastFailure; // time of last failure
    private long numberFailures; // number of failures
    /**
     * The counters are replaced wholesale through their setters; nothing here increments them or
     * resets them after a failure.
     */
    private long numberGoodChecksSinceFailure; // number of good checks since failure

    /**
     * Each module flag is independent, so several can be true at once and none of them changes
     * failed.
     */
    private boolean sqlFailed;
    private boolean fmsFailed;
    private boolean schedulerFailed;
    private boolean otherFailed;
    private boolean smtpFailed;

    public long getCurTimeInCheck() {
        return curTimeInCheck;
    }

    public void setCurTimeInCheck(final long curTimeInCheck) {
        this.curTimeInCheck = curTimeInCheck;
    }

    public long getTimeLastCheck() {
        return timeLastCheck;
    }

    public void setTimeLastCheck(final long timeLastCheck) {
        this.timeLastCheck = timeLastCheck;
    }

    public boolean hasFailed() {
        return failed;
    }

    public void setFailed(final boolean hasFailed) {
        this.failed = hasFailed;
    }

    public boolean hasSqlFailed() {
        return sqlFailed;
    }

    public void setSqlFailed(final boolean hasFailed) {
        this.sqlFailed = hasFailed;
    }

    public boolean hasFmsFailed() {
        return fmsFailed;
    }

    public void setFmsFailed(final boolean fmsFailed) {
        this.fmsFailed = fmsFailed;
    }

    public boolean hasSchedulerFailed() {
        return schedulerFailed;
    }

    public void setSchedulerFailed(final boolean schedulerFailed) {
        this.schedulerFailed = schedulerFailed;
    }

    public boolean hasOtherFailed() {
        return otherFailed;
    }

    public void setOtherFailed(final boolean otherFailed) {
        this.otherFailed = otherFailed;
    }

    public boolean hasSmtpFailed() {
        return smtpFailed;
    }

    public void setSmtpFailed(final boolean smtpFailed) {
        this.smtpFailed = smtpFailed;
    }

    /**
     * @return the timeLastFailure
     */
    public long getTimeLastFailure() {
        return timeLastFailure;
    }

    /**
     * @param timeLastFailure the timeLastFailure to set
     */
    public void setTimeLastFailure(final long timeLastFailure) {
        this.timeLastFailure = timeLastFailure;
    }

    /**
     * @return the numberFailures
     */
    public long getNumberFailures() {
        return numberFailures;
    }

    /**
     * @param numberFailures the numberFailures to set
     */
    public void setNumberFailures(final long numberFailures) {
        this.numberFailures = numberFailures;
    }

    /**
     * @return the numberGoodChecksSinceFailure
     */
    public long getNumberGoodChecksSinceFailure() {
        return numberGoodChecksSinceFailure;
    }

    /**
     * @param numberGoodChecksSinceFailure the numberGoodChecksSinceFailure to set
     */
    public void setNumberGoodChecksSinceFailure(final long numberGoodChecksSinceFailure) {
        this.numberGoodChecksSinceFailure = numberGoodChecksSinceFailure;
    }
}
