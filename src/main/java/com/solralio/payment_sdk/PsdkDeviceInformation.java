package com.solralio.payment_sdk;

/**
 * How a device is reached: its connection type and address.
 */
public final class PsdkDeviceInformation {

    private final String mConnectionType;

    private final String mAddress;

    public PsdkDeviceInformation(String connectionType, String address) {
        this.mConnectionType = connectionType;
        this.mAddress = address;
    }

    public String getConnectionType() {
        return mConnectionType;
    }

    public String getAddress() {
        return mAddress;
    }
}
