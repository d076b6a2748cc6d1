/*
 * Pairs a billing response code with its message; isSuccess is true only when the code equals
 * BillingHelper.BILLING_RESPONSE_RESULT_OK, so any other code reads as a failure.
 */
package com.cyvetix.pdfsplitter;

/**
 * The outcome of a billing call: a response code, 0 for success, and a message.
 */
public class BillingResult {
    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == BillingHelper.BILLING_RESPONSE_RESULT_OK;
    }
}
