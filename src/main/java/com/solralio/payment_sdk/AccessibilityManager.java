/*
 * Wraps a native object: the nested proxy holds a nonzero native handle and frees it once, either
 * on an explicit destroy call or at finalization.
 */
package com.solralio.payment_sdk;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Accessibility features of the payment device. Returned by PaymentSdkInterface.getAccessibilityManager.
 */
public abstract class AccessibilityManager {
    private static final class CppProxy extends AccessibilityManager {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef) {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);

        public void _djinni_private_destroy() {
            // getAndSet lets only the first caller, explicit or finalizer, release the handle, so
            // repeated calls never free it twice.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }

        protected void finalize() throws Throwable {
            _djinni_private_destroy();
            super.finalize();
        }
    }
}
