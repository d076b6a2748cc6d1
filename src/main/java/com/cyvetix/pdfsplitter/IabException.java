package com.cyvetix.pdfsplitter;

///////////////////////////////////////////////////////////////////////////////
// IabException
// Exception thrown when something went wrong with in-app billing.
// An IabException has an associated BillingResult (an error).
// To get the result that caused this exception to be thrown,
// call {@link getResult()}.
public class IabException extends Exception {
    BillingResult mResult;

    public IabException(BillingResult r) {
        this(r, null);
    }

    /**
     * Wraps a raw response code and message in a BillingResult.
     */
    public IabException(int response, String message) {
        this(new BillingResult(response, message));
    }

    /**
     * Every other constructor ends here, so mResult is set by all of them. A null result throws
     * when its message is read.
     */
    public IabException(BillingResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }

    public IabException(int response, String message, Exception cause) {
        this(new BillingResult(response, message), cause);
    }

    /** Returns the billing result (error) that this exception signals. */
    public BillingResult getResult() { return mResult; }
}
