package com.sysavo.android;

import org.json.JSONObject;

/** A connection's lease on the elapsed-time clock: when to renew it and when it has run out. */
final class LeasePolicy {
    volatile boolean required;
    volatile long renewAt;
    private volatile long expiry;

    /** lease_expires_at is the server's wall clock in ms; it becomes an expiry on the elapsed clock. */
    void apply(JSONObject reply, long elapsedNow, long wallNow) {
        required = reply.optBoolean("lease_required");
        expiry = elapsedNow + reply.optLong("lease_expires_at") - wallNow;
        renewAt = elapsedNow + (expiry - elapsedNow) / 2;
    }

    boolean expired(long elapsedNow) { return required && elapsedNow > expiry; }
}
