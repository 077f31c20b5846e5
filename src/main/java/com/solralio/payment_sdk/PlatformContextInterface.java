/*
 * Defines the storage and localization callbacks that the SDK uses: storing, checking, reading and
 * removing string values by key, looking up localized strings, and setting an instance id.
 * PaymentSdkBase supplies a file-backed Java implementation and hands it to
 * PaymentSdkInterface.create. The nested CppProxy is a second implementation that forwards each
 * call to native code with a handle, using the same once-only destroy pattern as the SDK proxy.
 */
package com.solralio.payment_sdk;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class PlatformContextInterface {
    /**
     * In PaymentSdkBase's PlatformContext, keys are prefixed with the instance id once a non-empty
     * id has been set. Calls made before and after SetInstanceId therefore address different
     * entries.
     */
    public abstract void StoreValue(String key, String value);

    public abstract boolean HasStoredValue(String key);

    public abstract String GetStoredValue(String key);

    public abstract void RemoveStoredValue(String key);

    public abstract String GetLocalizedString(LocalizedStringEnum stringEnum);

    /**
     * The file-backed implementation ignores null or empty ids and keeps any previous id.
     */
    public abstract void SetInstanceId(String instanceId);

    private static final class CppProxy extends PlatformContextInterface {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef) {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);

        /**
         * Each proxy releases its native side at most once, whether this is called explicitly or
         * from finalize.
         */
        public void _djinni_private_destroy() {
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }

        protected void finalize() throws Throwable {
            _djinni_private_destroy();
            super.finalize();
        }

        @Override
        public void StoreValue(String key, String value) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_StoreValue(this.nativeRef, key, value);
        }

        private native void native_StoreValue(long nativeRef, String key, String value);

        @Override
        public boolean HasStoredValue(String key) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_HasStoredValue(this.nativeRef, key);
        }

        private native boolean native_HasStoredValue(long nativeRef, String key);

        @Override
        public String GetStoredValue(String key) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_GetStoredValue(this.nativeRef, key);
        }

        private native String native_GetStoredValue(long nativeRef, String key);

        @Override
        public void RemoveStoredValue(String key) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_RemoveStoredValue(this.nativeRef, key);
        }

        private native void native_RemoveStoredValue(long nativeRef, String key);

        @Override
        public String GetLocalizedString(LocalizedStringEnum stringEnum) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_GetLocalizedString(this.nativeRef, stringEnum);
        }

        private native String native_GetLocalizedString(long nativeRef, LocalizedStringEnum stringEnum);

        /**
         * Forwards the id unchanged; the empty-id filtering in PaymentSdkBase's implementation
         * does not apply here.
         */
        @Override
        public void SetInstanceId(String instanceId) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_SetInstanceId(this.nativeRef, instanceId);
        }

        private native void native_SetInstanceId(long nativeRef, String instanceId);
    }
}
