/*
 * Loads the native PDF library that matches the device's preferred ABI once, when the class is
 * initialized, and hands out a PdfEngine built on it. Each create call builds a new engine and
 * records whether the library failed to load or the licence check failed. getEngine turns those
 * two states into exceptions, so callers get either an engine or an error.
 */
package pdf.engine;

import android.os.Build;

import app.error.EncodingException;
import app.error.SignatureException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PdfEngineLoader {
    /**
     * Static and set by the class initializer, so every loader instance shares it. It stays false
     * for an unknown ABI or a link error.
     */
    private static boolean libraryLoaded;
    /**
     * At most one of invalidKey and unsupportedAbi is set, and engine is non-null only when
     * neither is.
     */
    private boolean invalidKey;
    /**
     * Also set when the ABI matched but loading the library failed.
     */
    private boolean unsupportedAbi;
    private PdfEngine engine;
    private static final Logger logger = Logger.getLogger("global");

    static {
        detectAbiAndLoad();
    }

    private PdfEngineLoader() {
        if (libraryLoaded) {
            try {
                engine = new FoxitPdfEngine();
            } catch (SignatureException signatureException) {
                invalidKey=true;
            }
        } else
            unsupportedAbi=true;
    }

    public static PdfEngineLoader create() {
        return new PdfEngineLoader();
    }

    private static void detectAbiAndLoad() {
        libraryLoaded = false;

        // Only the first, most preferred ABI is checked. A device whose first entry is not one of
        // the four below gets no library, even if it lists a matching ABI later.
        final String supportedAbi = Build.SUPPORTED_ABIS[0];

        logger.log(Level.FINEST ,String.format("Device ABI %s", supportedAbi));


        switch (supportedAbi) {
            case "x86_64":
                loadNativeLibrary("FoxitQuickPDF_18-24-2-0-melrobex-android-x64");
                break;
            case "x86":
                loadNativeLibrary("FoxitQuickPDF_18-24-2-0-melrobex-android-x86");
                break;
            case "armeabi-v7a":
                loadNativeLibrary("FoxitQuickPDF_18-24-2-0-melrobex-android-arm");
                break;
            case "arm64-v8a":
                loadNativeLibrary("FoxitQuickPDF_18-24-2-0-melrobex-android-arm64");
                break;
            default:
                logger.log(Level.SEVERE, String.format("Supported ABI by this device %s", supportedAbi));
                break;
        }
    }

    public PdfEngine getEngine() throws SignatureException, EncodingException {
        if (unsupportedAbi)
            throw new EncodingException("Internal error - unsupported ABI");
        else if (invalidKey) throw new SignatureException("Internal error - invalid key");

        // Reached only when both flags are clear, and the engine is then non-null.
        return engine;
    }

    private static void loadNativeLibrary(String name) {
        // The flag is set only after loading returns. An UnsatisfiedLinkError is logged and leaves
        // the flag false.
        try {
            System.loadLibrary(name);
            libraryLoaded = true;
        } catch (UnsatisfiedLinkError linkError) {
            logger.log(Level.SEVERE, String.format("Cannot load native library %s", name), linkError);
        }
    }

}
