/*
 * Wraps a native licensing library bound through JNA, answering its requests for device, OS,
 * locale and path details and relaying its log messages and HTTP responses. The static block loads
 * the native libraries when the class initializes. The constructor then resolves the license and
 * config paths, binds the adapter, enables system-information transfer and registers three
 * callback objects whose communicators call back into the adapter. Public methods forward license
 * loading, updating, retrieval and activation return. After release drops the callbacks and the
 * adapter, any adapter-backed method fails with a NullPointerException.
 */
package de.melrobex.licencingclient;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaDrm;
import android.os.Build;
import android.util.Base64;

import com.sun.jna.Native;
import com.sun.jna.WString;
import com.sun.jna.ptr.IntByReference;

import de.melrobex.licencingclient.exception.STLicencingClientException;
import de.melrobex.licencingclient.jnabridge.LocaleInfo;
import de.melrobex.licencingclient.jnabridge.STHttpRequestInfoCallbackImpl;
import de.melrobex.licencingclient.jnabridge.STLicencingInfoCallbackImpl;
import de.melrobex.licencingclient.jnabridge.STLoggingCallbackImpl;
import de.melrobex.licencingclient.jnabridge.STNativeLicencingAdapter;
import de.melrobex.licencingclient.jnabridge.WStringByReference;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class STLicencingClient {
    /**
     * Native log messages are routed to this global JDK logger as well.
     */
    private static final Logger LOGGER = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);
    /**
     * Request codes that native code sends through the licencing callback; the switch in
     * communicateWithLicRequestInfoCallback answers each one with a matching adapter setter.
     */
    private static final int GET_UNIQUE_ID_REQUEST = 1;
    private static final int GET_LICENSE_FILE_PATH_REQUEST = 2;
    private static final int GET_OS_ARCHITECTURE_REQUEST = 3;
    private static final int GET_OS_VERSION_REQUEST = 4;
    private static final int GET_LICENSE_CONFIG_FILE_PATH_REQUEST = 5;
    private static final int GET_SYSTEM_LOCALE_INFOS = 6;

    /**
     * Both paths are resolved once in the constructor and handed to native code whenever it asks
     * for them.
     */
    private final String licenseConfigFilePath;
    private final String licenceFilePath;

    /**
     * Not final so that release can clear them; holding the callback objects in fields keeps them
     * reachable for as long as this client is.
     */
    private STNativeLicencingAdapter nativeLicencingAdapter;
    private STHttpRequestInfoCallbackImpl httpRequestInfoCallback;
    private STLicencingInfoCallbackImpl licencingInfoCallback;
    private STLoggingCallbackImpl loggingCallback;

    static {
        // A load failure is logged rather than rethrown, so the class still initializes, but
        // libraries later in the list are skipped once one fails.
        try {
            System.loadLibrary("crypto");
            System.loadLibrary("c++_shared");
            System.loadLibrary("ssl");
            System.loadLibrary("Lic");
            System.loadLibrary("boost_atomic");
            System.loadLibrary("boost_filesystem");
            System.loadLibrary("boost_locale");
            System.loadLibrary("boost_system");
            System.loadLibrary("iconv");
            System.loadLibrary("jnidispatch");
        } catch (UnsatisfiedLinkError ule) {
            LOGGER.log(Level.SEVERE, MessageFormat.format(" Native libraries failed to load - {0}", ule.getLocalizedMessage()));
        }
    }

    /**
     * The paths are resolved before any callback is registered, so path requests from native code
     * find the fields already set.
     */
    public STLicencingClient(Context appContext) {
        licenceFilePath = getLicenseFilePath(appContext);
        licenseConfigFilePath = getLicenseConfigFilePath(appContext);
        nativeLicencingAdapter = Native.load("Lic", STNativeLicencingAdapter.class);
        nativeLicencingAdapter.SetTransferSystemInformation(true);
        initNativeLoggingListener();
        initAndPassHttpRequestInfoListenerToNativeClient();
        initAndPassLicencingRequestInfoListenerToNativeClient();
    }

    /**
     * Here the communicator is attached before the callback reaches native code, so log messages
     * sent right after registration already have a destination; the other two init methods
     * register first and attach afterwards.
     */
    private void initNativeLoggingListener() {
        loggingCallback = new STLoggingCallbackImpl();
        communicateWithLoggingCallback();
        nativeLicencingAdapter.SetLoggingCallback(loggingCallback);
    }

    private void initAndPassHttpRequestInfoListenerToNativeClient() {
        httpRequestInfoCallback = new STHttpRequestInfoCallbackImpl();
        nativeLicencingAdapter.setHttpRequestInfoCallback(httpRequestInfoCallback);
        communicateWithHttpRequestInfoCallback();
    }

    private void initAndPassLicencingRequestInfoListenerToNativeClient() {
        licencingInfoCallback = new STLicencingInfoCallbackImpl();
        nativeLicencingAdapter.setLicencingInfoCallback(licencingInfoCallback);
        communicateWithLicRequestInfoCallback();
    }

    private void communicateWithHttpRequestInfoCallback() {
        // Each response delivered to the HTTP callback goes straight back into the adapter.
        httpRequestInfoCallback.setCommunicator((response) ->
                nativeLicencingAdapter.setLicenceServiceResponse(response));
    }

    private void communicateWithLicRequestInfoCallback() {
        // Codes outside 1 to 6 match no case and are ignored, so native code gets no answer for
        // them.
        licencingInfoCallback.setCommunicator((callback) -> {
            switch (callback) {
                case GET_UNIQUE_ID_REQUEST:
                    // Computed afresh on every request, so each request opens a new MediaDrm
                    // session.
                    nativeLicencingAdapter.setUniqueId(getUniqueDeviceID());
                    break;
                case GET_LICENSE_FILE_PATH_REQUEST:
                    nativeLicencingAdapter.setLicenseFilePath(licenceFilePath);
                    break;
                case GET_OS_ARCHITECTURE_REQUEST:
                    nativeLicencingAdapter.setOSArchitecture(getArchABI());
                    break;
                case GET_OS_VERSION_REQUEST:
                    nativeLicencingAdapter.setOSVersion(getOSVersion());
                    break;
                case GET_LICENSE_CONFIG_FILE_PATH_REQUEST:
                    nativeLicencingAdapter.setLicenseConfigFilePath(licenseConfigFilePath);
                    break;
                case GET_SYSTEM_LOCALE_INFOS:
                    nativeLicencingAdapter.setLocaleInfo(getLocaleInfo());
                    break;
            }
        });
    }

    private void communicateWithLoggingCallback() {
        // An anonymous class rather than a lambda because it also carries the private helper
        // getLoggingLevel.
        loggingCallback.setCommunicator(new STNativeLicencingAdapter.STLoggingCallbackCommunicator() {
            @Override
            public void onCallByLogging(int loggingInfo, WString message) {
                // The placeholder keeps a null native message from throwing in toString.
                String messageContentLoc = message == null ? "<empty message>" : message.toString();
                Level level = getLoggingLevel(loggingInfo);
                LOGGER.log(level, messageContentLoc);
            }

            private Level getLoggingLevel(int loggingInfo) {
                // Native level 1 maps to WARNING and 2 to SEVERE; every other value, including 0,
                // becomes FINEST, which the default JDK logging configuration does not print.
                switch (loggingInfo) {
                    case 1:
                        return Level.WARNING;
                    case 2:
                        return Level.SEVERE;
                    default:
                        return Level.FINEST;
                }
            }
        });
    }

    public int loadLicenseFile(String licenceFilePath, String licenseConfigFilePath, String svProductId, boolean updateLicFile) {
        // Uses the caller's paths, not the ones stored by the constructor, wraps each string as a
        // WString for the native wide-character interface and returns the native status unchanged.
        return nativeLicencingAdapter.LoadLicenseFile(new WString(licenceFilePath), new WString(licenseConfigFilePath),
                new WString(svProductId), updateLicFile);
    }

    /**
     * Returns an error String for a given error code
     *
     * @param errorCode error code returned by the native licensing library
     * @return errString
     */
    public String getErrorString(int errorCode) {
        // Two-call pattern: the first call passes no buffer, so only the required size is written
        // into messageSizeRef; the second fills a WStringByReference of that size. The status
        // codes of both calls are ignored here.
        IntByReference messageSizeRef = new IntByReference(0);
        nativeLicencingAdapter.GetErrorString(null, messageSizeRef, errorCode);
        WStringByReference wStringByReference = new WStringByReference(messageSizeRef.getValue());
        nativeLicencingAdapter.GetErrorString(wStringByReference, messageSizeRef, errorCode);
        return wStringByReference.getValue();
    }

    public int updateLicenseFile(boolean synchRun) {
        // synchRun is passed straight through and the native status returned unchanged.
        return nativeLicencingAdapter.UpdateLicenseFile(synchRun);
    }

    public String getLicenseFile() throws STLicencingClientException {
        IntByReference sizeOfLicenseFileBefore = new IntByReference(0);
        // Same two-call sizing as getErrorString, but every nonzero status and a null result
        // become an STLicencingClientException carrying the status code.
        int result = nativeLicencingAdapter.GetLicenseFile(null, sizeOfLicenseFileBefore);

        if (result != 0) {
            throw new STLicencingClientException(result, "An error occurred during the second call of GetLicenseFile method.");
        } else {
            WStringByReference wStringByReference = new WStringByReference(sizeOfLicenseFileBefore.getValue());

            result = nativeLicencingAdapter.GetLicenseFile(wStringByReference, sizeOfLicenseFileBefore);
            if (result != 0) {
                throw new STLicencingClientException(result, "An error occurred during the first call of GetLicenseFile method.");
            } else {
                if (wStringByReference.getValue() == null) {
                    // Reached only with a zero status, so this exception carries 0 as its code.
                    throw new STLicencingClientException(result, "An unknown error occurred during the call of GetLicenseFile method.");
                } else {
                    return wStringByReference.getValue();
                }
            }
        }
    }

    /**
     * Returns the current activation through the native licensing library.
     */
    public int returnActivation() {
        // Returns the native status code unchanged.
        return nativeLicencingAdapter.ReturnActivation();
    }

    /**
     * Gets a unique device identification.
     *
     * @return The unique device ID.
     */
    private String getUniqueDeviceID() {
        String serialNumber = null;

        // Reads the device-unique ID property of the MediaDrm scheme given by widevineUUID and
        // Base64-encodes it without line breaks. Any exception, such as an unsupported scheme,
        // falls back to Build.DEVICE, a name shared by every unit of a device model.
        UUID widevineUUID = new UUID(-0x121074568629b532L, -0x5c37d8232ae2de13L);
        MediaDrm mediaDrm = null;
        try {
            mediaDrm = new MediaDrm(widevineUUID);
            byte[] widevineId = mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            serialNumber = Base64.encodeToString(widevineId, Base64.NO_WRAP);
        } catch (Exception e) {
            serialNumber = Build.DEVICE;
        } finally {
            // Closes the session whether or not reading succeeded; mediaDrm stays null if the
            // constructor itself threw.
            if (mediaDrm != null) {
                mediaDrm.close();
            }
        }
        return serialNumber;
    }

    private String getOSVersion() {
        // Builds a comma-separated key-value string; for SDK level 33, incremental build 123 and
        // an empty base OS the result is SDK_VERSION-33,BUILD_VERSION-123,BASE_OS-.
        String sdkVersion = "SDK_VERSION" + "-" + Build.VERSION.SDK_INT;
        String buildVersion = "," + "BUILD_VERSION" + "-" + Build.VERSION.INCREMENTAL;
        String baseOS = "," + "BASE_OS" + "-" + Build.VERSION.BASE_OS;
        return sdkVersion + buildVersion + baseOS;
    }

    private String getArchABI() {
        // The first entry of SUPPORTED_ABIS is the device's most preferred ABI.
        String cpu_abi = Build.SUPPORTED_ABIS[0];

        if (cpu_abi != null) {
            return cpu_abi;
        }
        return "";
    }

    /**
     * Gets the license file path.
     *
     * @param context The context.
     * @return The license file path.
     */
    private String getLicenseFilePath(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        String licenseFilePath = "";
        try {
            PackageInfo info;
            // API 33 and later use the PackageInfoFlags overload, since the int-flags overload is
            // deprecated there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                info =
                        packageManager.getPackageInfo(
                                packageName, PackageManager.PackageInfoFlags.of(0));
            } else {
                info = packageManager.getPackageInfo(packageName, 0);
            }
            // The app's private data directory serves as the license location; on
            // NameNotFoundException the empty string is returned and only a log entry records the
            // failure.
            licenseFilePath = info.applicationInfo.dataDir;
        } catch (PackageManager.NameNotFoundException e) {
            LOGGER.log(Level.SEVERE, e.getLocalizedMessage());
        }
        return licenseFilePath;
    }

    /**
     * Gets the license config file path.
     *
     * @param context The context.
     * @return The license config file path.
     */
    private String getLicenseConfigFilePath(Context context) {
        // requireNonNull makes the constructor throw NullPointerException when getExternalFilesDir
        // returns null, for example when shared storage is unavailable.
        return Objects.requireNonNull(context.getExternalFilesDir(null)).getAbsolutePath();
    }

    private LocaleInfo.ByValue getLocaleInfo() {
        // ByValue makes JNA pass the struct by value to the native setter; language and country
        // come from the default locale, and the country is empty for a language-only locale.
        LocaleInfo.ByValue localeInfo = new LocaleInfo.ByValue();
        Locale locale = Locale.getDefault();
        localeInfo.setLanguage(locale.getLanguage());
        localeInfo.setCountry(locale.getCountry());
        return localeInfo;
    }

    /**
     * Each callback is released and cleared only if still set, so repeated calls do no further
     * work; clearing the adapter makes later public calls throw NullPointerException.
     */
    public void release() {
        if (httpRequestInfoCallback != null) {
            httpRequestInfoCallback.release();
            httpRequestInfoCallback = null;
        }

        if (licencingInfoCallback != null) {
            licencingInfoCallback.release();
            licencingInfoCallback = null;
        }

        if (loggingCallback != null) {
            loggingCallback.release();
            loggingCallback = null;
        }

        nativeLicencingAdapter = null;
    }
}
