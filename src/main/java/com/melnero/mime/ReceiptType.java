/*
 * Defines three distinct receipt kinds as singleton constants that callers compare by identity.
 */
package com.melnero.mime;

public class ReceiptType {
    private ReceiptType() {
    }

    public static final ReceiptType NO_RECEIPT = new ReceiptType();
    public static final ReceiptType SIGNED_RECEIPT = new ReceiptType();
    public static final ReceiptType UNSIGNED_RECEIPT = new ReceiptType();
}
