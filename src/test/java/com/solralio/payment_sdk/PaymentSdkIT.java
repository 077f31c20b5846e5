/*
 * Drives the public PaymentSdk API against the native library from the packaged jar, with each
 * test working in its own temporary settings file. Recorder captures listener events as strings
 * and Connection stands in for a caller's device link. The tests cover initialization from values,
 * the settings file, another file or a connection. They also cover listener registration, device
 * storage with and without an instance id, native sub-objects and the reported version.
 */
package com.solralio.payment_sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SDK's jobs as a caller runs them, through PaymentSdk from the packaged jar.
 */
class PaymentSdkIT {
    /**
     * These match Recorder's "type status message" form. A failed initialization keeps the
     * INITIALIZED type and reports status 1.
     */
    static final String INITIALIZED = "INITIALIZED 0 Payment SDK initialized";
    static final String FAILED = "INITIALIZED 1 Payment SDK initialization failed";

    @TempDir
    Path dir;

    /** Records each event as "type status message". */
    static class Recorder extends CommerceListener2 {
        /**
         * Events are kept in arrival order, so tests can compare whole lists or index single
         * events.
         */
        final List<String> events = new ArrayList<>();

        @Override
        public void handleEvent(String type, int status, String message) {
            events.add(type + " " + status + " " + message);
        }
    }

    /**
     * The accepts flag fixes the result of connect. The connected flag records whether the SDK
     * connected and has not disconnected since.
     */
    static class Connection extends ConnectionInterface {
        final boolean accepts;
        boolean connected;

        Connection(boolean accepts) {
            this.accepts = accepts;
        }

        @Override
        public boolean connect() {
            // A refused connect leaves connected false, which the failure test relies on.
            connected = accepts;
            return accepts;
        }

        @Override
        public void disconnect() {
            connected = false;
        }
    }

    /**
     * Expected configuration and log text is built from this same map's toString, so both sides
     * share one entry order.
     */
    static HashMap<String, String> device(String address) {
        HashMap<String, String> values = new HashMap<>();
        values.put("DEVICE_CONNECTION_TYPE", "serial");
        values.put("DEVICE_ADDRESS", address);
        return values;
    }

    /**
     * Overwrites settings.txt in the temporary directory. With no arguments it leaves an empty
     * file, which has no DEVICE_ADDRESS.
     */
    String settings(String... lines) throws Exception {
        Path file = dir.resolve("settings.txt");
        Files.write(file, Arrays.asList(lines));
        return file.toString();
    }

    /**
     * Sorting removes the dependence on the order in which the SDK writes keys.
     */
    List<String> lines(String file) throws Exception {
        List<String> lines = Files.readAllLines(new File(file).toPath());
        Collections.sort(lines);
        return lines;
    }

    @Test
    void createLoadsTheLibraryAndCreatesTheSettingsFile() throws Exception {
        // The native library is unpacked under a temp/linux path before use.
        assertTrue(PaymentSdkBase.nativeLibraryPath.endsWith("temp/linux/PaymentSdk.jni"));
        assertTrue(new File(PaymentSdkBase.nativeLibraryPath).isFile());
        File file = dir.resolve("new.txt").toFile();
        // Constructing with a path that does not exist yet creates the settings file.
        new PaymentSdk(file.getPath());
        assertTrue(file.exists());
        new PaymentSdk(file.getPath(), "A");
        // The no-argument constructor uses settings.txt in the working directory.
        new PaymentSdk();
        assertTrue(new File("settings.txt").exists());
    }

    @Test
    void initializeFromValuesReportsToTheListener() throws Exception {
        Recorder listener = new Recorder();
        new PaymentSdk(settings()).initializeFromValues(listener, device("/dev/ttyUSB0"));
        assertEquals(Arrays.asList(INITIALIZED), listener.events);
    }

    @Test
    void initializeReadsTheSettingsFile() throws Exception {
        // Settings lines take the form KEY:value.
        PaymentSdk sdk = new PaymentSdk(settings("DEVICE_CONNECTION_TYPE:tcp", "DEVICE_ADDRESS:terminal.local"));
        Recorder listener = new Recorder();
        sdk.initialize(listener);
        assertEquals(Arrays.asList(INITIALIZED), listener.events);
        assertEquals("terminal.local", sdk.getDeviceInformation().getAddress());
    }

    @Test
    void initializeFromFileReadsItsLines() throws Exception {
        Path config = dir.resolve("config.txt");
        // "DEVICE_ADDRESS:terminal.local:8080" gives the address "terminal.local:8080", so a line
        // is split at its first colon only.
        Files.write(config, Arrays.asList("DEVICE_CONNECTION_TYPE:tcp", "DEVICE_ADDRESS:terminal.local:8080"));
        PaymentSdk sdk = new PaymentSdk(settings());
        Recorder listener = new Recorder();
        sdk.initializeFromFile(listener, config.toString());
        assertEquals(Arrays.asList(INITIALIZED), listener.events);
        assertEquals("terminal.local:8080", sdk.getDeviceInformation().getAddress());

        // An unreadable file is reported as a second event on the same listener, FAILED.
        sdk.initializeFromFile(listener, dir.resolve("missing.txt").toString());
        assertEquals(FAILED, listener.events.get(1));
    }

    @Test
    void initializeWithConnectionConnectsAndTearDownDisconnects() throws Exception {
        PaymentSdk sdk = new PaymentSdk(settings());
        Recorder listener = new Recorder();
        Connection connection = new Connection(true);
        sdk.initializeWithConnection(listener, device("/dev/ttyUSB0"), connection);
        assertTrue(connection.connected);
        assertEquals(Arrays.asList(INITIALIZED), listener.events);

        // tearDown calls disconnect, sends a TEARDOWN event, clears the device and removes
        // listeners. The later initialization therefore leaves the old listener at two events.
        sdk.tearDown();
        assertFalse(connection.connected);
        assertEquals("TEARDOWN 0 Payment SDK torn down", listener.events.get(1));
        assertNull(sdk.getDeviceInformation());
        sdk.initializeFromValues(new Recorder(), device("/dev/ttyUSB0"));
        assertEquals(2, listener.events.size(), "listeners are dropped by tearDown");
    }

    @Test
    void initializeWithConnectionFailsWhenConnectFails() throws Exception {
        PaymentSdk sdk = new PaymentSdk(settings());
        Recorder listener = new Recorder();
        // When connect returns false, initialization fails and no device is stored.
        sdk.initializeWithConnection(listener, device("/dev/ttyUSB0"), new Connection(false));
        assertEquals(Arrays.asList(FAILED), listener.events);
        assertNull(sdk.getDeviceInformation());
    }

    @Test
    void initializeWithConnectionDropsNullsAndFallsBackWithoutConnection() throws Exception {
        PaymentSdk sdk = new PaymentSdk(settings());
        HashMap<String, String> values = device("/dev/ttyUSB0");
        // An entry with a null key and an entry with a null value are both dropped. The
        // configuration shows only the two device entries, and a null connection still
        // initializes.
        values.put(null, "x");
        values.put("PIN_PAD", null);
        Recorder listener = new Recorder();
        sdk.initializeWithConnection(listener, values, null);
        assertEquals(Arrays.asList(INITIALIZED), listener.events);
        sdk.displayConfiguration(listener);
        assertEquals("CONFIGURATION 0 " + device("/dev/ttyUSB0"), listener.events.get(1));
    }

    @Test
    void initializeWithoutDeviceAddressFails() throws Exception {
        PaymentSdk sdk = new PaymentSdk(settings());
        Recorder listener = new Recorder();
        // An empty map and an empty settings file both fail, because DEVICE_ADDRESS is absent.
        sdk.initializeFromValues(listener, new HashMap<String, String>());
        sdk.initialize(listener);
        assertEquals(Arrays.asList(FAILED, FAILED), listener.events);
    }

    @Test
    void displayConfigurationReachesThatListenerAlone() throws Exception {
        PaymentSdk sdk = new PaymentSdk(settings());
        Recorder first = new Recorder();
        Recorder asking = new Recorder();
        sdk.initializeFromValues(first, device("/dev/ttyUSB0"));
        // The configuration goes only to the listener passed in. The listener from initialization
        // keeps its single event.
        sdk.displayConfiguration(asking);
        assertEquals(1, first.events.size());
        assertEquals(Arrays.asList("CONFIGURATION 0 " + device("/dev/ttyUSB0")), asking.events);
    }

    @Test
    void addedListenersGetEventsUntilRemoved() throws Exception {
        PaymentSdk sdk = new PaymentSdk(settings());
        Recorder first = new Recorder();
        Recorder added = new Recorder();
        // A listener added before initialization receives events alongside the one passed to
        // initialize. After removal it receives nothing more, so it ends with one event.
        sdk.addListener(added);
        sdk.initializeFromValues(first, device("/dev/ttyUSB0"));
        sdk.removeListener(added);
        sdk.initializeFromValues(first, device("/dev/ttyUSB1"));
        assertEquals(Arrays.asList(INITIALIZED, INITIALIZED), first.events);
        assertEquals(Arrays.asList(INITIALIZED), added.events);
    }

    @Test
    void useDeviceStoresAndRemovesTheDevice() throws Exception {
        String file = settings();
        PaymentSdk sdk = new PaymentSdk(file);
        // Storing the device writes both keys to the settings file as well as setting it on this
        // instance.
        sdk.UseDevice(new PsdkDeviceInformation("tcp", "terminal.local"), true);
        assertEquals("terminal.local", sdk.getDeviceInformation().getAddress());
        assertEquals(Arrays.asList("DEVICE_ADDRESS:terminal.local", "DEVICE_CONNECTION_TYPE:tcp"), lines(file));

        Recorder listener = new Recorder();
        // A fresh instance on the same file initializes from the stored keys.
        new PaymentSdk(file).initialize(listener);
        assertEquals(Arrays.asList(INITIALIZED), listener.events);

        // Passing false deletes the keys, leaving the file empty, so the next fresh instance
        // fails.
        sdk.UseDevice(new PsdkDeviceInformation("tcp", "terminal.local"), false);
        assertEquals(Collections.emptyList(), lines(file));
        new PaymentSdk(file).initialize(listener);
        assertEquals(FAILED, listener.events.get(1));
    }

    @Test
    void instanceIdsOnOneSettingsFileKeepTheirOwnKeys() throws Exception {
        String file = settings();
        // The instance id prefixes each key, "A." and "B." here, so two instances can share one
        // file without overwriting each other.
        new PaymentSdk(file, "A").UseDevice(new PsdkDeviceInformation("tcp", "a.local"), true);
        new PaymentSdk(file, "B").UseDevice(new PsdkDeviceInformation("serial", "/dev/ttyB"), true);
        assertEquals(Arrays.asList("A.DEVICE_ADDRESS:a.local", "A.DEVICE_CONNECTION_TYPE:tcp",
                "B.DEVICE_ADDRESS:/dev/ttyB", "B.DEVICE_CONNECTION_TYPE:serial"), lines(file));

        PaymentSdk a = new PaymentSdk(file, "A");
        a.initialize(new Recorder());
        assertEquals("a.local", a.getDeviceInformation().getAddress());
    }

    @Test
    void managersAndScannerAreNativeObjects() throws Exception {
        PaymentSdk sdk = new PaymentSdk(settings());
        assertNotNull(sdk.getAccessibilityManager());
        assertNotNull(sdk.getDeviceScanner());
        // getTransactionManager is reached through the PaymentSdkInterface type.
        PaymentSdkInterface api = sdk;
        assertNotNull(api.getTransactionManager());
    }

    @Test
    void versionIsTheBuiltVersion() throws Exception {
        Properties pom = new Properties();
        // The expected version comes from the Maven metadata inside the jar.
        try (InputStream in = PaymentSdk.class.getResourceAsStream("/META-INF/maven/com.solralio/payment-sdk/pom.properties")) {
            pom.load(in);
        }
        // Creating a PaymentSdk initializes PaymentSdkBase, which loads the native library before
        // the static getVersion call on the interface.
        new PaymentSdk(settings());
        assertEquals(pom.getProperty("version"), PaymentSdkInterface.getVersion());
    }
}
