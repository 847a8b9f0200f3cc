package com.lanvino.common.controller.collaboration.rx.exceptions;

/** A VCCS account failed. (Java, as callers read both getAccountId() and accountId.) */
public class CollabAccountException extends RuntimeException {
    private final int mAccountId;

    public CollabAccountException(int accountId, String message) {
        super(message);
        mAccountId = accountId;
    }

    public int getAccountId() { return mAccountId; }
}
