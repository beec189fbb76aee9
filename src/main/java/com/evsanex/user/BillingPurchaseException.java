/*
 * Checked exception that carries an int result code along with its message.
 */
package com.evsanex.user;

public class BillingPurchaseException extends Exception {

    private final int result;

    public BillingPurchaseException(int result, String message) {
        super(message);
        this.result = result;
    }
}
