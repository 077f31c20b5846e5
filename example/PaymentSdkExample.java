/*
 * Sets up file logging, creates a PaymentSdk on the settings file named by the first argument, and
 * initializes it for a serial device at the address given as the second argument. Events come back
 * through the listener and are printed. The code then stores the device in the settings file,
 * shows the configuration, prints the device and version, and tears the SDK down. Running it with
 * fewer than two arguments throws ArrayIndexOutOfBoundsException.
 */
import com.solralio.payment_sdk.CommerceListener2;
import com.solralio.payment_sdk.PaymentSdk;
import com.solralio.payment_sdk.PsdkDeviceInformation;

import java.util.HashMap;

/**
 * Run from the project's root after mvn -B verify:
 * java -cp target/payment-sdk-1.0.0.jar example/PaymentSdkExample.java settings.txt /dev/ttyUSB0
 */
public class PaymentSdkExample {
    public static void main(String[] args) {
        String settingsFile = args[0];
        String address = args[1];

        // The log file sits beside the settings file, with a size limit of 1 << 20 = 1,048,576
        // bytes.
        PaymentSdk.configureLogFile(settingsFile + ".log", 1 << 20);
        PaymentSdk sdk = new PaymentSdk(settingsFile);

        CommerceListener2 listener = new CommerceListener2() {
            @Override
            public void handleEvent(String type, int status, String message) {
                System.out.println("event " + type + " " + status + ": " + message);
            }
        };
        HashMap<String, String> values = new HashMap<>();
        values.put("DEVICE_CONNECTION_TYPE", "serial");
        values.put("DEVICE_ADDRESS", address);
        sdk.initializeFromValues(listener, values);

        // Passing true writes the DEVICE_CONNECTION_TYPE and DEVICE_ADDRESS keys into the settings
        // file, as PaymentSdkIT checks.
        sdk.UseDevice(new PsdkDeviceInformation("serial", address), true);
        sdk.displayConfiguration(listener);
        PsdkDeviceInformation device = sdk.getDeviceInformation();
        System.out.println("device " + device.getConnectionType() + " " + device.getAddress());
        System.out.println("version " + PaymentSdk.getVersion());
        // After tearDown, registered listeners are dropped and getDeviceInformation returns null.
        sdk.tearDown();
    }
}
