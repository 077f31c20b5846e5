/*
 * Stand-in for the native payment SDK core and the payment device it drives, neither of which is
 * part of this project. It implements the natives that the Java layer calls: it keeps each SDK's
 * configuration, listeners, connection and device, stores the device through the platform context,
 * sends localized events to the listeners and writes the log file. No device is driven.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define PKG "com/solralio/payment_sdk/"

typedef struct {
    jobject context;       /* PlatformContextInterface */
    jobject listeners;     /* java.util.ArrayList of CommerceListener2 */
    jobject configuration; /* java.util.HashMap<String, String> */
    jobject connection;    /* ConnectionInterface, or NULL */
    jobject device;        /* PsdkDeviceInformation, or NULL */
} Sdk;

/* What AccessibilityManager, TransactionManager and DeviceScannerInterface stand over. */
typedef struct {
    Sdk *sdk;
} Part;

/* ---- log file ---- */

enum { LOG_DEBUG, LOG_INFO, LOG_ERROR };
static const char *LEVEL_NAMES[] = {"DEBUG", "INFO", "ERROR"};

static char log_path[4096];
static long long log_size;
static long long log_backups;
static int log_level = LOG_INFO;

static void backup_name(char *out, size_t n, long long i) {
    snprintf(out, n, "%s.%lld", log_path, i);
}

/* Makes room for a line of len bytes: rotates the file, or with no backups starts it afresh. */
static void make_room(size_t len) {
    struct stat st;
    if (stat(log_path, &st) != 0 || st.st_size + (long long) len <= log_size) return;
    if (log_backups <= 0) {
        truncate(log_path, 0);
        return;
    }
    char from[4200], to[4200];
    for (long long i = log_backups - 1; i >= 1; i--) {
        backup_name(from, sizeof from, i);
        backup_name(to, sizeof to, i + 1);
        rename(from, to);
    }
    backup_name(to, sizeof to, 1);
    rename(log_path, to);
}

static void log_line(int level, const char *call, const char *detail) {
    if (!log_path[0] || level < log_level) return;
    char line[8192];
    int len = snprintf(line, sizeof line, "%s %s %s\n", LEVEL_NAMES[level], call, detail);
    if (len < 0) return;
    if (len >= (int) sizeof line) len = sizeof line - 1;
    make_room(len);
    FILE *f = fopen(log_path, "a");
    if (!f) return;
    fwrite(line, 1, len, f);
    fclose(f);
}

/* Logs a Java string as the detail. */
static void log_jstring(JNIEnv *env, int level, const char *call, jstring detail) {
    const char *chars = (*env)->GetStringUTFChars(env, detail, NULL);
    log_line(level, call, chars);
    (*env)->ReleaseStringUTFChars(env, detail, chars);
}

static jboolean configure_log(JNIEnv *env, const char *call, jstring filename, jlong size, jlong backups) {
    const char *name = (*env)->GetStringUTFChars(env, filename, NULL);
    FILE *f = fopen(name, "a");
    if (f) {
        fclose(f);
        snprintf(log_path, sizeof log_path, "%s", name);
        log_size = size;
        log_backups = backups;
    }
    log_line(f ? LOG_INFO : LOG_ERROR, call, name);
    (*env)->ReleaseStringUTFChars(env, filename, name);
    return f ? JNI_TRUE : JNI_FALSE;
}

/* ---- Java helpers ---- */

static jmethodID method(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    return (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig);
}

static jobject call_object(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    va_list args;
    va_start(args, sig);
    jobject result = (*env)->CallObjectMethodV(env, obj, method(env, obj, name, sig), args);
    va_end(args);
    return result;
}

static jobject new_object(JNIEnv *env, const char *class_name, const char *sig, ...) {
    va_list args;
    va_start(args, sig);
    jclass c = (*env)->FindClass(env, class_name);
    jobject result = (*env)->NewObjectV(env, c, (*env)->GetMethodID(env, c, "<init>", sig), args);
    va_end(args);
    return result;
}

static jobject global(JNIEnv *env, jobject obj) {
    return obj ? (*env)->NewGlobalRef(env, obj) : NULL;
}

static void drop(JNIEnv *env, jobject *ref) {
    if (*ref) (*env)->DeleteGlobalRef(env, *ref);
    *ref = NULL;
}

static jboolean contains_key(JNIEnv *env, jobject map, const char *key) {
    return (*env)->CallBooleanMethod(env, map, method(env, map, "containsKey", "(Ljava/lang/Object;)Z"),
        (*env)->NewStringUTF(env, key));
}

static jobject map_get(JNIEnv *env, jobject map, const char *key) {
    return call_object(env, map, "get", "(Ljava/lang/Object;)Ljava/lang/Object;", (*env)->NewStringUTF(env, key));
}

static void map_put(JNIEnv *env, jobject map, jobject key, jobject value) {
    call_object(env, map, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", key, value);
}

static jstring localized(JNIEnv *env, Sdk *sdk, const char *name) {
    jclass c = (*env)->FindClass(env, PKG "LocalizedStringEnum");
    jobject value = (*env)->GetStaticObjectField(env, c,
        (*env)->GetStaticFieldID(env, c, name, "L" PKG "LocalizedStringEnum;"));
    return call_object(env, sdk->context, "GetLocalizedString", "(L" PKG "LocalizedStringEnum;)Ljava/lang/String;", value);
}

static jobject new_proxy(JNIEnv *env, const char *class_name, void *native) {
    return new_object(env, class_name, "(J)V", (jlong) (intptr_t) native);
}

static Sdk *sdk_of(jlong ref) {
    return (Sdk *) (intptr_t) ref;
}

/* ---- events ---- */

static void send_event(JNIEnv *env, jobject listener, const char *type, jint status, jstring message) {
    log_jstring(env, LOG_DEBUG, type, message);
    (*env)->CallVoidMethod(env, listener, method(env, listener, "handleEvent", "(Ljava/lang/String;ILjava/lang/String;)V"),
        (*env)->NewStringUTF(env, type), status, message);
}

/* Sends the event to every listener, through a copy so a handler may add or remove listeners. */
static void send_all(JNIEnv *env, Sdk *sdk, const char *type, jint status, jstring message) {
    jobjectArray all = call_object(env, sdk->listeners, "toArray", "()[Ljava/lang/Object;");
    jsize n = (*env)->GetArrayLength(env, all);
    for (jsize i = 0; i < n && !(*env)->ExceptionCheck(env); i++) {
        send_event(env, (*env)->GetObjectArrayElement(env, all, i), type, status, message);
    }
}

static void add_listener(JNIEnv *env, Sdk *sdk, jobject listener) {
    if (!listener || (*env)->CallBooleanMethod(env, sdk->listeners,
            method(env, sdk->listeners, "contains", "(Ljava/lang/Object;)Z"), listener)) return;
    (*env)->CallBooleanMethod(env, sdk->listeners, method(env, sdk->listeners, "add", "(Ljava/lang/Object;)Z"), listener);
}

/*
 * Adds the listener, then initializes from the configuration values; NULL values mean they could
 * not be had. With a DEVICE_ADDRESS the device is set and INITIALIZED is sent, else the failure.
 */
static void initialize_with(JNIEnv *env, Sdk *sdk, const char *call, jobject listener, jobject values, const char *failure) {
    add_listener(env, sdk, listener);
    if (values) {
        drop(env, &sdk->configuration);
        sdk->configuration = global(env, new_object(env, "java/util/HashMap", "(Ljava/util/Map;)V", values));
        if (contains_key(env, values, "DEVICE_ADDRESS")) {
            log_jstring(env, LOG_INFO, call, call_object(env, values, "toString", "()Ljava/lang/String;"));
            drop(env, &sdk->device);
            sdk->device = global(env, new_object(env, PKG "PsdkDeviceInformation", "(Ljava/lang/String;Ljava/lang/String;)V",
                map_get(env, values, "DEVICE_CONNECTION_TYPE"), map_get(env, values, "DEVICE_ADDRESS")));
            send_all(env, sdk, "INITIALIZED", 0, localized(env, sdk, "INITIALIZED"));
            return;
        }
        failure = "no DEVICE_ADDRESS";
    }
    log_line(LOG_ERROR, call, failure);
    send_all(env, sdk, "INITIALIZED", 1, localized(env, sdk, "INITIALIZATION_FAILED"));
}

/* ---- PaymentSdkInterface.CppProxy ---- */

#define SDK(name) Java_com_solralio_payment_1sdk_PaymentSdkInterface_00024CppProxy_##name

JNIEXPORT jobject JNICALL SDK(create)(JNIEnv *env, jclass clazz, jobject context) {
    Sdk *sdk = calloc(1, sizeof(Sdk));
    sdk->context = global(env, context);
    sdk->listeners = global(env, new_object(env, "java/util/ArrayList", "()V"));
    sdk->configuration = global(env, new_object(env, "java/util/HashMap", "()V"));
    log_line(LOG_INFO, "create", "");
    return new_proxy(env, PKG "PaymentSdkInterface$CppProxy", sdk);
}

JNIEXPORT void JNICALL SDK(nativeDestroy)(JNIEnv *env, jobject self, jlong ref) {
    Sdk *sdk = sdk_of(ref);
    drop(env, &sdk->context);
    drop(env, &sdk->listeners);
    drop(env, &sdk->configuration);
    drop(env, &sdk->connection);
    drop(env, &sdk->device);
    free(sdk);
}

JNIEXPORT void JNICALL SDK(native_1initializeFromValues)(JNIEnv *env, jobject self, jlong ref, jobject listener, jobject values) {
    initialize_with(env, sdk_of(ref), "initializeFromValues", listener, values, "no configuration values");
}

JNIEXPORT void JNICALL SDK(native_1initialize)(JNIEnv *env, jobject self, jlong ref, jobject listener) {
    Sdk *sdk = sdk_of(ref);
    static const char *KEYS[] = {"DEVICE_CONNECTION_TYPE", "DEVICE_ADDRESS"};
    jobject values = new_object(env, "java/util/HashMap", "()V");
    for (int i = 0; i < 2; i++) {
        jstring key = (*env)->NewStringUTF(env, KEYS[i]);
        if ((*env)->CallBooleanMethod(env, sdk->context, method(env, sdk->context, "HasStoredValue", "(Ljava/lang/String;)Z"), key)) {
            map_put(env, values, key, call_object(env, sdk->context, "GetStoredValue", "(Ljava/lang/String;)Ljava/lang/String;", key));
        }
    }
    initialize_with(env, sdk, "initialize", listener, values, NULL);
}

JNIEXPORT void JNICALL SDK(native_1initializeFromFile)(JNIEnv *env, jobject self, jlong ref, jobject listener, jstring filename) {
    const char *name = filename ? (*env)->GetStringUTFChars(env, filename, NULL) : NULL;
    FILE *f = name ? fopen(name, "r") : NULL;
    jobject values = NULL;
    if (f) {
        /* The settings file's format: one key:value line per entry, split at the first ':'. */
        values = new_object(env, "java/util/HashMap", "()V");
        char line[4096];
        while (fgets(line, sizeof line, f)) {
            line[strcspn(line, "\r\n")] = 0;
            char *colon = strchr(line, ':');
            if (!colon) continue;
            *colon = 0;
            map_put(env, values, (*env)->NewStringUTF(env, line), (*env)->NewStringUTF(env, colon + 1));
        }
        fclose(f);
    }
    char failure[4200];
    snprintf(failure, sizeof failure, "cannot read %s", name ? name : "null");
    if (name) (*env)->ReleaseStringUTFChars(env, filename, name);
    initialize_with(env, sdk_of(ref), "initializeFromFile", listener, values, failure);
}

JNIEXPORT void JNICALL SDK(native_1initializeWithConnection)(JNIEnv *env, jobject self, jlong ref, jobject listener, jobject values, jobject connection) {
    Sdk *sdk = sdk_of(ref);
    if (!(*env)->CallBooleanMethod(env, connection, method(env, connection, "connect", "()Z"))) {
        initialize_with(env, sdk, "initializeWithConnection", listener, NULL, "connect failed");
        return;
    }
    drop(env, &sdk->connection);
    sdk->connection = global(env, connection);
    initialize_with(env, sdk, "initializeWithConnection", listener, values, "no configuration values");
}

JNIEXPORT void JNICALL SDK(native_1displayConfiguration)(JNIEnv *env, jobject self, jlong ref, jobject listener) {
    jstring text = call_object(env, sdk_of(ref)->configuration, "toString", "()Ljava/lang/String;");
    log_jstring(env, LOG_INFO, "displayConfiguration", text);
    send_event(env, listener, "CONFIGURATION", 0, text);
}

JNIEXPORT void JNICALL SDK(native_1addListener)(JNIEnv *env, jobject self, jlong ref, jobject listener) {
    log_line(LOG_INFO, "addListener", "");
    add_listener(env, sdk_of(ref), listener);
}

JNIEXPORT void JNICALL SDK(native_1removeListener)(JNIEnv *env, jobject self, jlong ref, jobject listener) {
    log_line(LOG_INFO, "removeListener", "");
    jobject listeners = sdk_of(ref)->listeners;
    (*env)->CallBooleanMethod(env, listeners, method(env, listeners, "remove", "(Ljava/lang/Object;)Z"), listener);
}

JNIEXPORT jobject JNICALL SDK(native_1getDeviceInformation)(JNIEnv *env, jobject self, jlong ref) {
    log_line(LOG_INFO, "getDeviceInformation", "");
    Sdk *sdk = sdk_of(ref);
    return sdk->device ? (*env)->NewLocalRef(env, sdk->device) : NULL;
}

JNIEXPORT void JNICALL SDK(native_1UseDevice)(JNIEnv *env, jobject self, jlong ref, jobject device, jboolean persists) {
    Sdk *sdk = sdk_of(ref);
    drop(env, &sdk->device);
    sdk->device = global(env, device);
    jstring type = (*env)->NewStringUTF(env, "DEVICE_CONNECTION_TYPE");
    jstring address = (*env)->NewStringUTF(env, "DEVICE_ADDRESS");
    if (persists) {
        jmethodID store = method(env, sdk->context, "StoreValue", "(Ljava/lang/String;Ljava/lang/String;)V");
        (*env)->CallVoidMethod(env, sdk->context, store, type, call_object(env, device, "getConnectionType", "()Ljava/lang/String;"));
        (*env)->CallVoidMethod(env, sdk->context, store, address, call_object(env, device, "getAddress", "()Ljava/lang/String;"));
    } else {
        jmethodID remove = method(env, sdk->context, "RemoveStoredValue", "(Ljava/lang/String;)V");
        (*env)->CallVoidMethod(env, sdk->context, remove, type);
        (*env)->CallVoidMethod(env, sdk->context, remove, address);
    }
    log_line(LOG_INFO, "UseDevice", persists ? "stored" : "removed");
}

JNIEXPORT void JNICALL SDK(native_1tearDown)(JNIEnv *env, jobject self, jlong ref) {
    Sdk *sdk = sdk_of(ref);
    log_line(LOG_INFO, "tearDown", "");
    if (sdk->connection) {
        (*env)->CallVoidMethod(env, sdk->connection, method(env, sdk->connection, "disconnect", "()V"));
    }
    send_all(env, sdk, "TEARDOWN", 0, localized(env, sdk, "TORN_DOWN"));
    (*env)->CallVoidMethod(env, sdk->listeners, method(env, sdk->listeners, "clear", "()V"));
    drop(env, &sdk->connection);
    drop(env, &sdk->device);
}

static jobject new_part(JNIEnv *env, const char *class_name, const char *call, Sdk *sdk) {
    Part *part = malloc(sizeof(Part));
    part->sdk = sdk;
    log_line(LOG_INFO, call, "");
    return new_proxy(env, class_name, part);
}

JNIEXPORT jobject JNICALL SDK(native_1getAccessibilityManager)(JNIEnv *env, jobject self, jlong ref) {
    return new_part(env, PKG "AccessibilityManager$CppProxy", "getAccessibilityManager", sdk_of(ref));
}

JNIEXPORT jobject JNICALL SDK(native_1getTransactionManager)(JNIEnv *env, jobject self, jlong ref) {
    return new_part(env, PKG "TransactionManager$CppProxy", "getTransactionManager", sdk_of(ref));
}

JNIEXPORT jstring JNICALL SDK(getVersion)(JNIEnv *env, jclass clazz) {
    log_line(LOG_INFO, "getVersion", PSDK_VERSION);
    return (*env)->NewStringUTF(env, PSDK_VERSION);
}

JNIEXPORT jboolean JNICALL SDK(configureLogFile)(JNIEnv *env, jclass clazz, jstring filename, jlong size) {
    return configure_log(env, "configureLogFile", filename, size, 0);
}

JNIEXPORT jboolean JNICALL SDK(configureLogFileWithRotation)(JNIEnv *env, jclass clazz, jstring filename, jlong size, jlong backups) {
    return configure_log(env, "configureLogFileWithRotation", filename, size, backups);
}

JNIEXPORT void JNICALL SDK(configureLogLevel)(JNIEnv *env, jclass clazz, jobject level) {
    log_level = (*env)->CallIntMethod(env, level, method(env, level, "ordinal", "()I"));
    log_line(LOG_INFO, "configureLogLevel", LEVEL_NAMES[log_level]);
}

/* ---- the parts ---- */

JNIEXPORT jobject JNICALL Java_com_solralio_payment_1sdk_DeviceScannerInterface_00024CppProxy_Create(JNIEnv *env, jclass clazz, jobject paymentSdk) {
    jfieldID ref = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, paymentSdk), "nativeRef", "J");
    return new_part(env, PKG "DeviceScannerInterface$CppProxy", "DeviceScannerInterface.Create",
        sdk_of((*env)->GetLongField(env, paymentSdk, ref)));
}

JNIEXPORT void JNICALL Java_com_solralio_payment_1sdk_AccessibilityManager_00024CppProxy_nativeDestroy(JNIEnv *env, jobject self, jlong ref) {
    free((Part *) (intptr_t) ref);
}

JNIEXPORT void JNICALL Java_com_solralio_payment_1sdk_TransactionManager_00024CppProxy_nativeDestroy(JNIEnv *env, jobject self, jlong ref) {
    free((Part *) (intptr_t) ref);
}

JNIEXPORT void JNICALL Java_com_solralio_payment_1sdk_DeviceScannerInterface_00024CppProxy_nativeDestroy(JNIEnv *env, jobject self, jlong ref) {
    free((Part *) (intptr_t) ref);
}
