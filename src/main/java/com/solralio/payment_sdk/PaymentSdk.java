package com.solralio.payment_sdk;

/**
 * The class that callers create. The native library is loaded by PaymentSdkBase.
 */
public class PaymentSdk extends PaymentSdkBase {
    /**
     * Creates a PaymentSdk using the default settings filename.
     */
    public PaymentSdk() {
        super();
    }

    /**
     * Creates a PaymentSdk using a specified settings filename.
     *
     * @param filename {@link String} Name of the settings file.
     */
    public PaymentSdk(String filename) {
        super(filename);
    }

    /**
     * Creates a PaymentSdk using a given settings filename and instance identifier.
     *
     * @param filename   {@link String} Name of the settings file.
     * @param instanceId {@link String} Identifier of the instance.
     */
    public PaymentSdk(String filename, String instanceId) {
        super(filename, instanceId);
    }
}
