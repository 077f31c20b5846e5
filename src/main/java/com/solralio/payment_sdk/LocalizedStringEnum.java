package com.solralio.payment_sdk;

/**
 * Texts the native SDK asks for through PlatformContextInterface.GetLocalizedString. Each name is a
 * key of the PaymentSdk resource bundle.
 */
public enum LocalizedStringEnum {
    INITIALIZED,
    INITIALIZATION_FAILED,
    TORN_DOWN,
}
