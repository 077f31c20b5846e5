/*
 * Checks the static log settings against the real log files in a temporary directory. The log file
 * and level are process-wide, so each test sets its own and the level is reset after every test.
 * The tests cover the line format and the level threshold. They also check size-limited rotation
 * with numbered backups.
 */
package com.solralio.payment_sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The static log configuration. The native side keeps one log file and level for the process.
 */
class LoggingIT {
    @TempDir
    Path dir;

    /**
     * The level outlives the test because it is static, so INFO is restored to keep a DEBUG or
     * ERROR setting from leaking into later tests.
     */
    @AfterEach
    void restoreLevel() {
        PaymentSdk.configureLogLevel(PsdkLogLevel.INFO);
    }

    @Test
    void configureLogFileWritesCallsAndEvents() throws Exception {
        Path log = dir.resolve("sdk.log");
        assertTrue(PaymentSdk.configureLogFile(log.toString(), 1 << 20));
        PaymentSdk.configureLogLevel(PsdkLogLevel.DEBUG);
        // The DEBUG level lets the INITIALIZED event line through in addition to the INFO call
        // line.
        new PaymentSdk(dir.resolve("settings.txt").toString()).initializeFromValues(new PaymentSdkIT.Recorder(), PaymentSdkIT.device("/dev/ttyUSB0"));
        List<String> lines = Files.readAllLines(log);
        assertTrue(lines.contains("INFO initializeFromValues " + PaymentSdkIT.device("/dev/ttyUSB0")), lines.toString());
        assertTrue(lines.contains("DEBUG INITIALIZED Payment SDK initialized"), lines.toString());

        // The log cannot be opened when its parent directory does not exist, so configureLogFile
        // returns false.
        assertFalse(PaymentSdk.configureLogFile(dir.resolve("missing/sdk.log").toString(), 1 << 20));
    }

    @Test
    void levelThresholdKeepsLowerLinesOut() throws Exception {
        Path log = dir.resolve("sdk.log");
        PaymentSdk.configureLogFile(log.toString(), 1 << 20);
        PaymentSdk.configureLogLevel(PsdkLogLevel.ERROR);
        PaymentSdk sdk = new PaymentSdk(dir.resolve("settings.txt").toString());
        sdk.initializeFromValues(new PaymentSdkIT.Recorder(), new HashMap<String, String>());
        sdk.initializeFromValues(new PaymentSdkIT.Recorder(), PaymentSdkIT.device("/dev/ttyUSB0"));
        // The configureLogFile line was written before the level was raised to ERROR. After that,
        // only the failed initialization with an empty map reaches the file, and the successful
        // call's INFO line is filtered out.
        assertEquals(Arrays.asList("INFO configureLogFile " + log, "ERROR initializeFromValues no DEVICE_ADDRESS"),
                Files.readAllLines(log));
    }

    @Test
    void rotationKeepsItsBackups() throws Exception {
        Path log = dir.resolve("sdk.log");
        // The limit is 100 bytes with 2 backups. Twenty calls fill sdk.log, sdk.log.1 and
        // sdk.log.2, each within the limit, and create no third backup.
        assertTrue(PaymentSdk.configureLogFileWithRotation(log.toString(), 100, 2));
        PaymentSdk sdk = new PaymentSdk(dir.resolve("settings.txt").toString());
        for (int i = 0; i < 20; i++) {
            sdk.getDeviceInformation();
        }
        for (String name : new String[]{"sdk.log", "sdk.log.1", "sdk.log.2"}) {
            assertTrue(Files.size(dir.resolve(name)) <= 100, name);
            assertTrue(Files.readAllLines(dir.resolve(name)).contains("INFO getDeviceInformation "), name);
        }
        assertFalse(Files.exists(dir.resolve("sdk.log.3")));

        // Switching back to plain configureLogFile with the same 100-byte limit still keeps the
        // file within the limit and creates no further backup.
        PaymentSdk.configureLogFile(log.toString(), 100);
        for (int i = 0; i < 20; i++) {
            sdk.getDeviceInformation();
        }
        assertTrue(Files.size(log) <= 100);
        assertFalse(Files.exists(dir.resolve("sdk.log.3")));
    }
}
