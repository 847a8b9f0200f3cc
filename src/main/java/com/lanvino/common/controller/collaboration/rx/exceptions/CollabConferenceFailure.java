package com.lanvino.common.controller.collaboration.rx.exceptions;

/**
 * The conference server refused a request; the reason is the server's, e.g. PIN_REQUIRED, CONFERENCE_LOCKED or
 * CONFERENCE_NOT_FOUND. (Java, as callers read both getFailureReason() and failureReason.)
 */
public class CollabConferenceFailure extends RuntimeException {
    private final String mFailureReason;

    public CollabConferenceFailure(String failureReason) {
        super(failureReason);
        mFailureReason = failureReason;
    }

    public String getFailureReason() { return mFailureReason; }
}
