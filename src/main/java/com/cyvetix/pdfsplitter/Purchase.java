package com.cyvetix.pdfsplitter;

/**
 * A completed in-app purchase, handed to BillingHelper.PurchaseFinishedListener.
 */
public class Purchase {
}
