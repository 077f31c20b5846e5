/*
 * Declares the SDK operations as an abstract type whose one implementation here, the nested
 * CppProxy, forwards every call to a native method together with a long handle fixed at
 * construction. The static factory and the log configuration calls forward to static native
 * methods of CppProxy, so the native library must already be loaded; PaymentSdkBase does this in
 * its static initializer before it calls create. A proxy is released through
 * _djinni_private_destroy, either explicitly or when the garbage collector finalizes it. An atomic
 * flag ensures that the release happens once, and each instance method asserts that the flag is
 * still clear.
 */
package com.solralio.payment_sdk;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class PaymentSdkInterface {
    public abstract void initialize(CommerceListener2 commerce_listener);

    public abstract void initializeFromFile(CommerceListener2 commerce_listener, String filename);

    public abstract void initializeFromValues(CommerceListener2 commerce_listener, HashMap<String, String> configuration_values);

    public abstract void initializeWithConnection(CommerceListener2 commerce_listener, HashMap<String, String> configuration_values, ConnectionInterface connection_interface);

    public abstract void displayConfiguration(CommerceListener2 commerce_listener);

    public abstract void addListener(CommerceListener2 commerce_listener);

    public abstract void removeListener(CommerceListener2 commerce_listener);

    public abstract PsdkDeviceInformation getDeviceInformation();

    public abstract void tearDown();

    public abstract AccessibilityManager getAccessibilityManager();

    public abstract TransactionManager getTransactionManager();

    public abstract void UseDevice(PsdkDeviceInformation device, boolean saveDevice);

    /**
     * PaymentSdkBase passes in its file-backed PlatformContext, and the returned object receives
     * every later instance call made through PaymentSdkBase.
     */
    public static PaymentSdkInterface create(PlatformContextInterface platformContext) {
        return CppProxy.create(platformContext);
    }

    /**
     * Returns the version string reported by the static native method. Like every static here, it
     * fails with a link error unless the library has been loaded.
     */
    public static String getVersion() {
        return CppProxy.getVersion();
    }

    /**
     * The boolean comes directly from native code. PaymentSdkBase exposes this method as a static,
     * so it can run before any SDK instance exists, after that class's initializer has loaded the
     * library.
     */
    public static boolean configureLogFile(String filename, long size) {
        return CppProxy.configureLogFile(filename, size);
    }

    /**
     * Same as configureLogFile, except that numBackups is also handed through unchanged for
     * rotation.
     */
    public static boolean configureLogFileWithRotation(String filename, long size, long numBackups) {
        return CppProxy.configureLogFileWithRotation(filename, size, numBackups);
    }

    public static void configureLogLevel(PsdkLogLevel level) {
        CppProxy.configureLogLevel(level);
    }

    private static final class CppProxy extends PaymentSdkInterface {
        /**
         * Passed as the first argument to each instance native call, and final, so a proxy stays
         * bound to one native object for its whole life.
         */
        private final long nativeRef;
        /**
         * Shared between explicit destruction and finalization, so that either path can run first
         * without freeing the native side twice.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef) {
            // A zero handle is refused here, so every proxy that gets constructed holds a nonzero
            // handle.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);

        public void _djinni_private_destroy() {
            // getAndSet returns the previous value. Only the first caller sees false and calls
            // nativeDestroy; repeated or concurrent calls see true and do nothing.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }

        /**
         * Releases the native side when the caller never destroyed the proxy explicitly. If
         * destruction already happened, the flag makes this call a no-op.
         */
        protected void finalize() throws Throwable {
            _djinni_private_destroy();
            super.finalize();
        }

        @Override
        public void initialize(CommerceListener2 commerce_listener) {
            // This check is evaluated only when assertions are enabled with -ea; otherwise the
            // call goes straight to native code. Every other instance method follows the same
            // pattern.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_initialize(this.nativeRef, commerce_listener);
        }

        private native void native_initialize(long nativeRef, CommerceListener2 commerce_listener);

        @Override
        public void initializeFromFile(CommerceListener2 commerce_listener, String filename) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_initializeFromFile(this.nativeRef, commerce_listener, filename);
        }

        private native void native_initializeFromFile(long nativeRef, CommerceListener2 commerce_listener, String filename);

        @Override
        public void initializeFromValues(CommerceListener2 commerce_listener, HashMap<String, String> configuration_values) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_initializeFromValues(this.nativeRef, commerce_listener, configuration_values);
        }

        private native void native_initializeFromValues(long nativeRef, CommerceListener2 commerce_listener, HashMap<String, String> configuration_values);

        @Override
        public void initializeWithConnection(CommerceListener2 commerce_listener, HashMap<String, String> configuration_values, ConnectionInterface connection_interface) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_initializeWithConnection(this.nativeRef, commerce_listener, configuration_values, connection_interface);
        }

        private native void native_initializeWithConnection(long nativeRef, CommerceListener2 commerce_listener, HashMap<String, String> configuration_values, ConnectionInterface connection_interface);

        @Override
        public void displayConfiguration(CommerceListener2 commerce_listener) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_displayConfiguration(this.nativeRef, commerce_listener);
        }

        private native void native_displayConfiguration(long nativeRef, CommerceListener2 commerce_listener);

        @Override
        public void addListener(CommerceListener2 commerce_listener) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_addListener(this.nativeRef, commerce_listener);
        }

        private native void native_addListener(long nativeRef, CommerceListener2 commerce_listener);

        @Override
        public void removeListener(CommerceListener2 commerce_listener) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_removeListener(this.nativeRef, commerce_listener);
        }

        private native void native_removeListener(long nativeRef, CommerceListener2 commerce_listener);

        @Override
        public PsdkDeviceInformation getDeviceInformation() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The object returned is whatever the native method produces; no Java-side wrapping or
            // caching happens here.
            return native_getDeviceInformation(this.nativeRef);
        }

        private native PsdkDeviceInformation native_getDeviceInformation(long nativeRef);

        @Override
        public void tearDown() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // tearDown does not set the destroyed flag. The proxy still passes the assertion
            // afterwards, and only _djinni_private_destroy marks it as released.
            native_tearDown(this.nativeRef);
        }

        private native void native_tearDown(long nativeRef);

        @Override
        public AccessibilityManager getAccessibilityManager() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getAccessibilityManager(this.nativeRef);
        }

        private native AccessibilityManager native_getAccessibilityManager(long nativeRef);

        @Override
        public TransactionManager getTransactionManager() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getTransactionManager(this.nativeRef);
        }

        private native TransactionManager native_getTransactionManager(long nativeRef);

        @Override
        public void UseDevice(PsdkDeviceInformation device, boolean saveDevice) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_UseDevice(this.nativeRef, device, saveDevice);
        }

        private native void native_UseDevice(long nativeRef, PsdkDeviceInformation device, boolean saveDevice);

        /**
         * Static natives take no handle, because they act before, or independently of, any
         * particular proxy.
         */
        public static native PaymentSdkInterface create(PlatformContextInterface platformContext);

        public static native String getVersion();

        public static native boolean configureLogFile(String filename, long size);

        public static native boolean configureLogFileWithRotation(String filename, long size, long numBackups);

        public static native void configureLogLevel(PsdkLogLevel level);
    }
}
