package com.solralio.payment_sdk;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Base class for PaymentSdk implementations that provides constructors and the
 * Initialize functions.
 */
public abstract class PaymentSdkBase extends PaymentSdkInterface {

    protected static final String DELIMITER = "/";

    // Default settings filename
    @SuppressWarnings("WeakerAccess")
    protected static final String DEFAULT_SETTINGS_FILENAME = "settings.txt";

    // Extension of the jni library
    protected static final String JNI = "jni";

    // Platform name
    private static final String WINDOWS_PLATFORM = "windows";
    protected static final String LINUX_PLATFORM = "linux";
    private static final String APPLE_PLATFORM = "mac os";
    protected static final String DARWIN = "darwin";
    protected static final String WIN32 = "win32";

    // Architecture name
    protected static final String X86 = "x86";

    // Folder beside the jar that the native library is extracted into
    protected static final String TEMP_FOLDER = "temp";

    @SuppressWarnings("WeakerAccess")
    protected PaymentSdkInterface mPaymentSdk;

    /**
     * Absolute path of the native library file extracted by unzipJar. It is static, so the most
     * recent unzipJar call decides the value for every instance.
     */
    protected static String nativeLibraryPath;

    // Loaded once, before any instance exists, so the static configure calls work too.
    static {
        unzipJar(getPlatformName() + DELIMITER + "PaymentSdk." + JNI);
        System.load(nativeLibraryPath);
    }

    /**
     * Creates a PaymentSdkBase using the default settings filename.
     */
    @SuppressWarnings("WeakerAccess")
    protected PaymentSdkBase() {
        // A relative filename resolves against the process working directory, as java.io.File
        // does.
        this(DEFAULT_SETTINGS_FILENAME);
    }

    /**
     * Creates a PaymentSdkBase using a specified settings filename.
     *
     * @param filename {@link String} Name of the settings file.
     */
    protected PaymentSdkBase(String filename) {
        // The context reads the settings file, creating it if absent, before the native SDK
        // exists, so stored values are available as soon as create runs.
        PlatformContext context = new PlatformContext(filename);
        mPaymentSdk = PaymentSdkInterface.create(context);
    }

    /**
     * Creates a PaymentSdkBase using a given settings filename and instance identifier.
     *
     * @param filename   {@link String} Name of the settings file.
     * @param instanceId {@link String} Identifier of the instance.
     */
    @SuppressWarnings("WeakerAccess")
    protected PaymentSdkBase(String filename, String instanceId) {
        PlatformContext context = new PlatformContext(filename);
        // A null or empty id leaves keys unprefixed, so instances sharing one settings file then
        // share every key.
        if (instanceId != null && !instanceId.isEmpty()) {
            // This is set before create, so every key the SDK stores or reads through this context
            // is prefixed from the start.
            context.SetInstanceId(instanceId);
        }
        mPaymentSdk = PaymentSdkInterface.create(context);
    }

    /**
     * Access to the DeviceScanner interface which can be used for scanning for and enumerating supported devices
     * connected to the host along with the ability to register for device connection notifications.
     * Will have an interface for scanning for and enumerating supported devices.
     * Will have an interface for registering for device connection notifications.
     * Will have an interface for starting/ending scans for supported devices.
     */
    public DeviceScannerInterface getDeviceScanner() {
        return DeviceScannerInterface.Create(mPaymentSdk);
    }

    /**
     * Initialize the PaymentSdk along with a list of parameters given as a map of strings.
     *
     * @param firstListener  {@link CommerceListener2} that will be notified of changes
     *                       in the state of the system along with results to commands.
     * @param configurations {@link java.util.HashMap} Configuration values required
     *                       to setup the connection.
     * @return Nothing.  Return values reported in the listener callbacks.
     */
    public void initializeFromValues(CommerceListener2 firstListener, HashMap<String, String> configurations) {
        mPaymentSdk.initializeFromValues(firstListener, configurations);
    }

    /**
     * Initialize the PaymentSdk from a settings file.  Only required
     * if the default constructor was called.
     *
     * @param firstListener {@link CommerceListener2} that will be notified of changes
     *                      in the state of the system along with results to commands.
     * @return Nothing.  Return values reported in the listener callbacks.
     */
    public void initialize(CommerceListener2 firstListener) {
        mPaymentSdk.initialize(firstListener);
    }

    /**
     * Initialize the PaymentSdk from a settings file. Only required
     * if the default constructor was called.
     *
     * @param firstListener  {@link CommerceListener2} that will be notified of changes
     *                       in the state of the system along with results to commands.
     * @param filename       {@link String} which has PaymentSDK configuration details
     * @return Nothing
     */
    public void initializeFromFile(CommerceListener2 firstListener, String filename) {
        mPaymentSdk.initializeFromFile(firstListener, filename);
    }

    /**
     * Initializes the PaymentSdk using a given connection object and a map of
     * configuration values.
     *
     * @param firstListener  {@link CommerceListener2} that will be notified of changes
     *                       in the state of the system along with results to commands.
     * @param configurations {@link HashMap} Configuration values required to setup the
     *                       connection.
     * @param connection     {@link ConnectionInterface} The connection that will communicate
     *                       with the device.
     */
    public void initializeWithConnection(CommerceListener2 firstListener, HashMap<String, String> configurations, ConnectionInterface connection) {
        // A null map becomes an empty one, so the native side always receives a map.
        if (configurations == null) {       // if it is null. then create a new one
            configurations = new HashMap<>();
        }

        // HashMap allows one null key. Removing it here, and null values below, means the map
        // passed on holds no nulls. A caller's non-null map is changed in place.
        configurations.remove(null);        // remove any "null" mappings

        // Ensure we remove entries where value is null.
        for (final Iterator<Map.Entry<String, String>> it = configurations.entrySet().iterator(); it.hasNext(); ) {
            final Map.Entry<String, String> entry = it.next();
            if (entry.getValue() == null) {
                // Only the iterator may remove during iteration. Calling configurations.remove
                // here would throw ConcurrentModificationException.
                it.remove();
            }
        }

        // Without a connection, the same cleaned map goes to initializeFromValues.
        if (connection != null) {
            mPaymentSdk.initializeWithConnection(firstListener, configurations, connection);
        } else {
            mPaymentSdk.initializeFromValues(firstListener, configurations);
        }
    }

    /**
     * Print current device configuration.
     *
     * @param firstListener {@link CommerceListener2} that will be notified of changes
     *                      in the state of the system along with results to commands.
     * @return Nothing.  Return values reported in the listener callbacks.
     */
    public void displayConfiguration(CommerceListener2 firstListener) {
        mPaymentSdk.displayConfiguration(firstListener);
    }

    public void addListener(CommerceListener2 eventListener) {
        mPaymentSdk.addListener(eventListener);
    }

    public void removeListener(CommerceListener2 eventListener) {
        mPaymentSdk.removeListener(eventListener);
    }

    /**
     * Get the device information
     *
     * @return {@link PsdkDeviceInformation} The device information
     */
    public PsdkDeviceInformation getDeviceInformation() {
        return mPaymentSdk.getDeviceInformation();
    }

    /**
     * Returns the Accessibility manager object.
     *
     * @return {@link AccessibilityManager} The accessibility manager
     */
    public AccessibilityManager getAccessibilityManager() {
        return mPaymentSdk.getAccessibilityManager();
    }

    /**
     * Returns the Transaction manager object.
     *
     * @return {@link TransactionManager} The transaction manager
     */
    public TransactionManager getTransactionManager() {
        return mPaymentSdk.getTransactionManager();
    }

    /**
     * Set the last connected device
     *
     * @param deviceInfo {@link PsdkDeviceInformation} The device information
     * @param persists   See if needs to be saved
     */
    public void UseDevice(PsdkDeviceInformation deviceInfo, boolean persists) {
        mPaymentSdk.UseDevice(deviceInfo, persists);
    }

    /**
     * Shuts down the PaymentSdk.
     *
     * @return Nothing.  Return values reported in the listener callbacks.
     */
    public void tearDown() {
        mPaymentSdk.tearDown();
    }

    /**
     * Configures the log output to be after the given filename
     *
     * @param filename {@link String} filename of the log file
     * @param size     Maximum size for the log file.
     * @return boolean True if log path is successfully configured
     */
    public static boolean configureLogFile(String filename, long size) {
        // Static, so it needs no PaymentSdkBase instance.
        return PaymentSdkInterface.configureLogFile(filename, size);
    }

    /**
     * Configures the log output to be after the given filename
     *
     * @param filename   {@link String} filename of the log file
     * @param size       Maximum size for the log file.
     * @param numBackups Number of backup log files needed.
     * @return boolean True if log path is successfully configured
     */
    public static boolean configureLogFileWithRotation(String filename, long size, long numBackups) {
        return PaymentSdkInterface.configureLogFileWithRotation(filename, size, numBackups);
    }

    /**
     * Key/value store that the native SDK calls into, kept in a text file with one "key:value"
     * line per entry. Methods that touch mValues or the file are synchronized so concurrent
     * callbacks do not interleave updates and writes.
     */
    private static class PlatformContext extends PlatformContextInterface {

        /**
         * In-memory copy of the file. The whole file is rewritten after every store or remove.
         */
        private HashMap<String, String> mValues;

        private File mFile;

        private String mInstanceId;

        PlatformContext(String filename) {
            mFile = new File(filename);
            mValues = ReadHashMapFromFile();
        }

        @Override
        public synchronized void SetInstanceId(String instanceId) {
            // A null or empty id keeps the previous one.
            if (instanceId != null && !instanceId.isEmpty()) {
                this.mInstanceId = instanceId;
            }
        }

        @Override
        public synchronized void StoreValue(String key, String val) {
            // Keys must not contain ':', and neither keys nor values may contain line breaks, or
            // the entry will not read back as stored. Values may contain ':'.
            mValues.put(GetKey(key), val);
            // A failed write is only printed. The new value stays in memory for this run.
            if (!WriteHashMapToFile(mValues, null))
                System.out.println("PlatformContext StoreValue Failed to write to file");
        }

        @Override
        public synchronized boolean HasStoredValue(String key) {
            return mValues.containsKey(GetKey(key));
        }

        @Override
        public synchronized String GetStoredValue(String key) {
            return mValues.get(GetKey(key));
        }

        @Override
        public synchronized void RemoveStoredValue(String key) {
            // Checking first means removing a missing key does not rewrite the file.
            if (HasStoredValue(key)) {
                mValues.remove(GetKey(key));
                if (!WriteHashMapToFile(mValues, GetKey(key)))
                    System.out.println("PlatformContext RemoveStoredValue Failed to write to file");
            }
        }

        @Override
        public String GetLocalizedString(LocalizedStringEnum key) {
            try {
                // The bundle is looked up on every call, using base name "PaymentSdk" and the
                // default locale, with ResourceBundle's usual locale fallback.
                ResourceBundle rb = ResourceBundle.getBundle("PaymentSdk", Locale.getDefault());
                return rb.getString(key.name());
            } catch (MissingResourceException ex) {
                System.out.println("Unable to load " + key.name() + ". " + ex.getMessage());
            } catch (NullPointerException ex) {
                System.out.println("The bundle does not contain the key. " + ex.getMessage());
            } catch (ClassCastException ex) {
                System.out.println("The object found for the given key is not a string" + ex.getMessage());
            } catch (Exception ex) {
                System.out.println("Failed with Exception." + ex.getMessage());
            }

            // On any failure a placeholder text is returned instead of null, so callers always get
            // a string.
            return "Failed to load " + key.name();
        }

        /**
         * Values found in the file but not in memory are kept, except removedKey, and memory wins on
         * equal keys. Line order follows HashMap iteration, not insertion. Returns true only after
         * all lines were written and flushed.
         */
        private boolean WriteHashMapToFile(HashMap<String, String> map, String removedKey) {
            boolean retVal = false;
            BufferedWriter writer = null;

            try {
                // The file is created first so the read below does not fail on the very first
                // write.
                mFile.createNewFile();
                // ensure we don't lose any values by merging the current values with the file contents
                Map<String, String> savedMap = new HashMap<>(ReadHashMapFromFile());
                savedMap.putAll(map);
                savedMap.remove(removedKey);

                writer = new BufferedWriter(new FileWriter(mFile));

                // iterate over the hashmap entries
                for (Map.Entry<String, String> entry : savedMap.entrySet()) {
                    // write the lines to the file
                    writer.write(entry.getKey() + ":" + entry.getValue());
                    writer.newLine();
                }

                writer.flush();
                retVal = true;
            } catch (Exception e) {
                System.out.println("Error writing platform context map to the file: " + e);
            } finally {
                try {
                    writer.close();
                } catch (Exception e1) {
                    System.out.println("Error closing writer: " + e1);
                }
            }
            return retVal;
        }

        /**
         * Never returns null. Any error yields whatever was read so far. Lines without ':' are
         * skipped. Because the split uses a limit of 2, "a:b:c" gives key "a" and value "b:c". A
         * later line with the same key overrides an earlier one.
         */
        private HashMap<String, String> ReadHashMapFromFile() {
            BufferedReader reader = null;

            HashMap<String, String> map = new HashMap<>();

            try {
                mFile.createNewFile();
                reader = new BufferedReader(new FileReader(mFile));
                String line;

                // read one line at a time
                while ((line = reader.readLine()) != null) {
                    // split it based on ":"
                    String[] parts = line.split(":", 2);

                    // ensure we have at least two parts.
                    if (parts.length >= 2) {
                        String key = parts[0];
                        String value = parts[1];
                        map.put(key, value);
                    }
                }
            } catch (Exception e) {
                System.out.println("Error reading platform context map from the file: " + e);
            } finally {
                try {
                    reader.close();
                } catch (Exception e1) {
                    System.out.println("Error closing reader: " + e1);
                }
            }

            return map;
        }

        /**
         * With instance id "A", key "port" becomes "A.port". Without an id the key is used as
         * given.
         */
        private String GetKey(String value) {
            if (mInstanceId != null && !mInstanceId.isEmpty()) {
                return mInstanceId + "." + value;
            }
            return value;
        }
    }

    // extract the native binary library from the jar into the temp folder
    protected static void unzipJar(String path) {
        // Finds the jar holding PaymentSdk and copies entry `path` from it into a "temp" folder
        // beside that jar. For example, /opt/app/psdk.jar with "lib/x.so" gives
        // /opt/app/temp/lib/x.so. Each step catches its own exceptions and only prints them, so
        // later steps still run with whatever values were set.
        String destDir = "";
        String sourceDir = "";
        File fileTemp = null;

        try {
            // toURI().getPath() decodes escapes such as %20.
            sourceDir = PaymentSdk.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
            if (sourceDir == null || sourceDir.trim().equals("")) {
                sourceDir = extractAndFetchPaymentSdkPath();
            }
        } catch (Exception e) {
            System.out.println("Exception while creating the temp folder" + e);
        }
        try {
            destDir = new File(sourceDir).getParent() + File.separator + TEMP_FOLDER;
        } catch (Exception e) {
            System.out.println("Exception while creating the temp folder 1" + e);
        }
        try {
            fileTemp = new File(destDir);
            // The path is recorded before extraction, so nativeLibraryPath is set even if
            // extraction fails.
            setNativePath(fileTemp.getAbsolutePath(), path);
            extractFiles(sourceDir, fileTemp.getAbsolutePath(), path);
        } catch (Exception e) {
            System.out.println("Exception while creating the temp folder 2" + e);
        }
    }

    /**
     * Turns the class resource URL into a filesystem path.
     * "jar:file:/opt/app/app.jar!/BOOT-INF/classes!/com/..." becomes "/opt/app/app.jar", and a
     * directory URL ending in ".../target/classes/com/..." becomes ".../target/classes/". Only %20
     * is decoded.
     */
    private static File getApplicationJarFile() {
        String jarPath = "";
        try {
            jarPath = PaymentSdkBase.class.getResource("").toString();
            if (jarPath != null && !jarPath.trim().equals("")) {
                jarPath = jarPath.replaceAll("^.*file:", "");
                jarPath = jarPath.replaceAll("jar!.*", "jar");
                jarPath = jarPath.replace("%20", " ");
                if (!jarPath.endsWith(".jar")) {
                    jarPath = jarPath.replaceAll("/classes/.*", "/classes/");
                }
            }
        } catch (Exception e) {
            System.out.println("Exception while getting application Jar File" + e);
        }
        // An empty path resolves to the working directory.
        return new File(jarPath).getAbsoluteFile();
    }

    private static String getPaymentSdkJarName() {
        String psdkJarLocation = PaymentSdk.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        psdkJarLocation = psdkJarLocation.replace("!/", "");
        // ".../BOOT-INF/lib/psdk.jar!/" becomes ".../BOOT-INF/lib/psdk.jar", which yields
        // "psdk.jar".
        return psdkJarLocation.substring(psdkJarLocation.lastIndexOf("/") + 1);
    }

    private static String extractAndFetchPaymentSdkPath() throws IOException {
        String sourceDir = null;
        // The PaymentSdk jar is taken from the application jar's "BOOT-INF/lib/" and written
        // beside the application jar.
        try (JarFile jarFile = new JarFile(getApplicationJarFile().getAbsolutePath())) {
            String jarName = getPaymentSdkJarName();
            JarEntry entry = (JarEntry) jarFile.getEntry("BOOT-INF/lib/" + jarName);
            String applicationJarParentDirPath = getApplicationJarFile().getParentFile().getAbsolutePath();
            File extractedPsdkJar = new File(applicationJarParentDirPath + "/" + jarName);
            // An existing copy is deleted so a stale one from an earlier run is not reused. If the
            // delete fails, opening the output stream still truncates the file.
            if (extractedPsdkJar.exists()) {
                if (extractedPsdkJar.delete()) {
                    System.out.println("Deleted existing PaymentSdk jar file");
                } else {
                    System.out.println("Error while deleting the existing PaymentSdk jar file");
                }
            }
            extractPaymentSdkFromJar(extractedPsdkJar, entry);
            sourceDir = extractedPsdkJar.getAbsolutePath();
        }
        return sourceDir;
    }

    private static void extractPaymentSdkFromJar(File extractedPsdkJar, JarEntry entry) throws IOException {
        try (FileOutputStream out = new FileOutputStream(extractedPsdkJar);
             JarFile jarFile = new JarFile(getApplicationJarFile().getAbsolutePath());
             InputStream in = jarFile.getInputStream(entry);) {
            byte[] buffer = new byte[8192];
            int nBytes = 0;
            // read returns -1 at end of stream. The loop also stops on 0.
            while ((nBytes = in.read(buffer)) > 0) {
                out.write(buffer, 0, nBytes);
            }
        }
    }


    /**
     * "/opt/app/temp" with "lib/x.so" gives "/opt/app/temp/lib/x.so".
     */
    private static void setNativePath(String path, String entryName) {

        File file = new File(path + "/" + entryName);
        nativeLibraryPath = file.getAbsolutePath();

    }

    /**
     * entryName is both the entry inside the jar and the relative path under destDir, so its
     * folder structure is kept and missing parent folders are created. An existing file is
     * overwritten. Failures are only printed.
     */
    private static void extractFiles(String jarSrc, String destDir, String entryName) {
        try (JarFile jar = new JarFile(jarSrc)) {
            ZipEntry entry = jar.getEntry(entryName);
            File file = new File(destDir + "/" + entryName);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            try (InputStream in = new BufferedInputStream(jar.getInputStream(entry));
                 OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
                byte[] buffer = new byte[2048];
                for (; ; ) {
                    int nBytes = in.read(buffer);
                    if (nBytes <= 0) {
                        break;
                    }
                    out.write(buffer, 0, nBytes);
                }
            }
        } catch (Exception e) {
            System.out.println("Error while extracting the files : " + e);
        }
    }

    /**
     * Windows is checked first. "Windows 10" maps to "win32", "Linux" to "linux", and "Mac OS X"
     * to "darwin". Any other name returns null, which callers must handle.
     */
    protected static String getPlatformName() {
        String osName;

        osName = System.getProperty("os.name").toLowerCase();

        if (osName.contains(WINDOWS_PLATFORM))
            osName = WIN32;
        else if (osName.contains(LINUX_PLATFORM))
            osName = LINUX_PLATFORM;
        else if (osName.contains(APPLE_PLATFORM))
            osName = DARWIN;
        else {
            System.out.println("Unknown OS name:" + osName);
            osName = null;
        }

        return osName;
    }

    /**
     * Configures the log level for PaymentSDK
     *
     * @param level {@link PsdkLogLevel} The desired log level
     * @return Nothing.
     *
     */
    public static void configureLogLevel(PsdkLogLevel level) {
        PaymentSdkInterface.configureLogLevel(level);
    }
}
