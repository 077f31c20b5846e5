package com.solralio.payment_sdk;

/**
 * Implemented by callers. The connection that communicates with the device.
 */
public abstract class ConnectionInterface {
    public abstract boolean connect();

    public abstract void disconnect();
}
