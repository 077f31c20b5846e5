package com.solralio.payment_sdk;

/**
 * Implemented by callers. The native SDK reports results and state changes through handleEvent.
 */
public abstract class CommerceListener2 {
    public abstract void handleEvent(String type, int status, String message);
}
