/*
 * Decides whether the host app is licensed by combining an online activation check, done through
 * STLicencingClient and interpreted by LicenceFileInterpreter, with an offline check of an
 * encrypted licence key. checkLicence tries the online path first and falls back to decrypting and
 * parsing the offline key; an online result is reused until 24 hours past its validity timestamp.
 * Public operations that talk to the client share one static busy flag, so a call made while
 * another is running returns a -500 result instead of waiting. The last successful online state is
 * kept in currentResult and is read by the 24-hour decision.
 */
package licence;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import de.melrobex.licencingclient.STLicencingClient;
import de.melrobex.licencingclient.exception.STLicencingClientException;
import de.melrobex.signoapi.R;
import de.melrobex.signoapi.api.STLicenceError;
import de.melrobex.signoapi.api.STLicenceStatus;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class LicenceManager2 {

    /**
     * Uses the shared "global" logger, so these messages show up under that logger's level
     * settings.
     */
    private static final Logger LOGGER = Logger.getLogger("global");
    /**
     * Captured once in the constructor; if it is false, every public online operation returns -500
     * without touching the client.
     */
    private final boolean internetPermitted;
    /**
     * The app's package name, used as the application id that the offline key's owner field must
     * match at its end.
     */
    private final String packageName;
    /**
     * Both service and client are set to null by dispose, so the manager cannot be used after that
     * call.
     */
    private LicenceFileInterpreter service;
    private STLicencingClient client;

    /**
     * Cached online state; it is assigned only by refreshLicence on success and by activate, and
     * it is read by the 24-hour re-check logic.
     */
    private LicenceState currentResult;
    /**
     * Raw map from STLicenceError to a localized message; getErrorMessage casts its values back to
     * String.
     */
    private Map errorMessages;

    /**
     * Static, so the busy state is shared by every LicenceManager2 instance in the process, not
     * just this one.
     */
    private static boolean inProgress = false;
    private static final Object LOCK = new Object();

    /**
     * Packed text passed to PackedText.decode; the result is Base64-decoded to form the Blowfish
     * key in decryptLicenceKey.
     */
    private static final  int[] cipherKeyData = {
            54983502, 54816208, 24102684, 6071100, 9310005, 30443654, 54206226, 32601784,
            9569097, 37848462, 56797146, 46183688, 10087281, 52658078, 24102684, 6071100, 9828189, 45253270, 24102684,
            6071100, 25398144, 43095140, 37858995, 12545490, 9569097, 37848462, 40190823, 18722586, 41745375, 2685258,
            54465318, 40006592, 9569097, 37848462, 39154455, 49569530, 25398144, 43095140, 53169858, 2982552, 54983502,
            54816208, 25139052, 35690332, 9050913, 23038846, 54465318, 40006592, 9569097, 37848462, 25139052, 35690332,
            9310005, 30443654, 39154455, 49569530, 54983502, 54816208, 24102684, 6071100, 25398144, 43095140, 7755453,
            46480982, 24879960, 28285524, 25139052, 35690332, 10087281, 52658078, 9050913, 23038846, 54983502, 54816208,
            39154455, 49569530, 9050913, 23038846, 8791821, 15634038, 24879960, 28285524, 11382741, 29215942, 24361776,
            13475908
    };
    /**
     * Packed text that, once decoded, must appear in the product name field of the offline key for
     * the PDF signer product type, and is also accepted for signature capture.
     */
    private static final  int[] pdfSignerProductName = {
            23843592, 59132468, 11641833, 36620750, 41227191, 48341818, 11900925, 44025558,
            57056238, 53588496, 26434512, 12248196, 41227191, 48341818, 55242594, 1754840, 26434512, 12248196, 56538054,
            38778880, 11641833, 36620750, 57056238, 53588496, 23843592, 59132468, 39931731, 11317778, 24361776,
            13475908
    };
    private static final  int[] captureProductName = {
            38636271, 34759914, 23843592, 59132468, 11641833, 36620750, 41227191, 48341818,
            11900925, 44025558, 57056238, 53588496, 26434512, 12248196, 41227191, 48341818, 54206226, 32601784,
            25916328, 57904756, 42004467, 10090066, 42263559, 17494874, 27211788, 34462620, 23843592, 59132468,
            39931731, 11317778, 24361776, 13475908, 8532729, 8229230
    };
    /**
     * The decoded limitedPrefix and fullPrefix are compared with the first four characters of the
     * decrypted key to pick the limited or full branch.
     */
    private static final  int[] limitedPrefix = {
            38636271, 34759914, 24102684, 6071100, 10087281, 52658078, 8532729, 8229230
    };
    private static final  int[] fullPrefix = {
            38636271, 34759914, 9050913, 23038846, 39672639, 3912970, 8532729, 8229230
    };

    public enum ProductType {
        SIGNO_SIGNATURE_CAPTURE,
        SIGNO_PDF_SIGNER
    }

    /**
     * Error messages are loaded before anything else, so getErrorMessage works even if later steps
     * fail; the permission is checked only here and never rechecked.
     */
    public LicenceManager2(Context context) {
        loadErrorMessages(context);
        // Internet permission
        internetPermitted = checkInternetPermission(context);
        packageName = context.getPackageName();
        service = new LicenceFileInterpreter(packageName);
        client = new STLicencingClient(context);
    }

    private boolean checkInternetPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Map.of builds an immutable map of the six STLicenceError values, each with its string
     * resource; any other error falls through to the client's own text in getErrorMessage.
     */
    private void loadErrorMessages(Context context) {
        errorMessages = Map.of(
            STLicenceError.INTERNAL_GENERIC_ERROR, context.getString(R.string.signoapi_licence_error_500),
            STLicenceError.ACTIVATION_EXPIRED, context.getString(R.string.signoapi_licence_error_501),
            STLicenceError.SOFTWARE_MAINTENANCE_EXPIRED, context.getString(R.string.signoapi_licence_error_502),
            STLicenceError.PURCHASED_DATE_EXPIRED, context.getString(R.string.signoapi_licence_error_503),
            STLicenceError.INVALID_FEATURE, context.getString(R.string.signoapi_licence_error_504),
            STLicenceError.INVALID_APPLICATION_ID, context.getString(R.string.signoapi_licence_error_505));
    }

    /**
     * A check is needed when nothing is cached, when the cache has no timestamp, or when that
     * timestamp plus 24 hours is already in the past; the two null checks also keep
     * computeExpiryDate from dereferencing null.
     */
    private boolean needsOnlineCheck() {
        if (currentResult == null) {
            LOGGER.log(Level.FINEST, "licenceCurrentStatus is null");
            return true;
        }

        if (currentResult.getValidUntil() == null) {
            LOGGER.log(Level.FINEST, "licenceCurrentStatus timeStamp is null");
            return true;
        }
        LOGGER.log(Level.FINEST, MessageFormat.format("licenceCurrentStatus timeStamp:  {0} ", String.valueOf(currentResult.getValidUntil().getTime())));

        return isTimeStampOlderThan24Hours();
    }

    /**
     * The owner field is the 25 characters at 32..56 of the decrypted key, trimmed. At full
     * length, the last 25 characters of licensedTo must equal it; if trimming shortened it to,
     * say, 15 characters, only the last 15 characters of licensedTo are compared. The final branch
     * cannot be reached because substring(32, 57) never yields more than 25 characters.
     */
    private boolean isLicenceOwnerValid(final String licenceKey, final String licensedTo) {
        String licenceOwner = licenceKey.substring(32, 57).trim();
        if (licenceOwner.length() == 25) {
            boolean result = endsWithSuffix(licensedTo, licenceOwner, 25);
            LOGGER.log(Level.FINEST, "The licence key contains valid licence owner: " + result);
            return result;
        } else if (licenceOwner.length() < 25) {
            boolean result = endsWithSuffix(licensedTo, licenceOwner, licenceOwner.length());
            LOGGER.log(Level.FINEST, "The licence key contains valid licence owner: " + result);
            return result;
        } else {
            return false;
        }
    }

    /**
     * Order matters: the licence file is updated on the server first, and only a zero result leads
     * to reloading and checking it. A failure at either step returns that error and leaves
     * currentResult unchanged, so a failed refresh does not discard the last good state.
     */
    private CheckResult refreshLicence(final String activationId, final String licensedTo) {


        int updateLicenceCode = client.updateLicenseFile(false);

        if (updateLicenceCode != 0) {
            LOGGER.log(Level.SEVERE, "The update result code is: " + updateLicenceCode);
            return CheckResult.ofCode(updateLicenceCode);
        }
        final LicenceState licenceStatus = getAndCheckLicence(activationId, licensedTo);

        if (licenceStatus.hasFailed()) {
            LOGGER.log(Level.SEVERE, "The licence status error code is: " + licenceStatus.getResult().getCode());
            return licenceStatus.getResult();
        }
        LOGGER.log(Level.FINEST, "The licence status code is: " + licenceStatus.getResult().getCode());
        LicenceState status = licenceStatus;
        currentResult = status;
        return status.getResult();

    }

    /**
     * Returns a status built from code -500 when there is no internet permission or another
     * operation holds the busy flag; otherwise it loads the licence file without an activation key
     * and lets the service build the status.
     */
    public STLicenceStatus getLicenceStatus(final String activationId, final String licensedTo) {
        LOGGER.log(Level.FINEST, "Called the getLicenceStatus method.");
        if (!internetPermitted) {
            LOGGER.log(Level.SEVERE, "No internet permission granted: " + -500);
            return service.createLicenceStatus(new LicenceInfo().setResultCode(-500));
        }

        LicenceInfo result = new LicenceInfo().setResultCode(-500);
        STLicenceStatus status = service.createLicenceStatus(result);
        // Unsynchronized early exit; the real gate is acquireBusy, which sets the flag and reports
        // under LOCK whether it was already set.
        if (inProgress) {
            return status;
        }

        // acquireBusy returns true when the flag was already taken, so in that case this call
        // returns without entering the try block and leaves the other caller's flag alone.
        if(acquireBusy()) {
            return status;
        }

        try {
            ClientKey clientKey = loadLicenceFile("", activationId, licensedTo, false);
            return service.getLicenceStatus(clientKey);
        } finally {
            releaseBusy();
        }
    }

    /**
     * Serialised by the busy flag like the other public operations; any outcome other than a
     * completed refresh, including missing permission or a busy flag, reports -500.
     */
    public CheckResult updateLicence(String activationId, String licensedTo)
    {
        LOGGER.log(Level.FINEST, "Called the updateLicence method.");
        if (!internetPermitted) {
            LOGGER.log(Level.FINEST, "No internet permission granted: "  + -500);
            return CheckResult.ofCode(-500);
        }

        CheckResult result = CheckResult.ofCode(-500);

        if (inProgress) {
            LOGGER.log(Level.FINEST, "Update licence result: " + result.getCode());
            return result;
        }

        if(acquireBusy()) {
            LOGGER.log(Level.FINEST, "Update licence result: " + result.getCode());
            return result;
        }

        try {

            result = refreshLicence(activationId,licensedTo);
        }
        finally {
            releaseBusy();
        }

        LOGGER.log(Level.FINEST, "Update licence result: " + result.getCode());

        return result;
    }

    /**
     * Activates through checkActivation and caches the resulting state, even a failed one, in
     * currentResult, so the next 24-hour decision is based on it.
     */
    public CheckResult activate(final String activationId, final String licenceKey, final String licensedTo, boolean force) {
        LOGGER.log(Level.FINEST, "Called the activate method.");
        if (!internetPermitted) {
            LOGGER.log(Level.FINEST, "No internet permission granted: "  + -500);
            return CheckResult.ofCode(-500);
        }

        CheckResult result = CheckResult.ofCode(-500);

        if (inProgress) {
            LOGGER.log(Level.FINEST, "Activate licence result: " + result.getCode());
            return result;
        }

        if(acquireBusy()) {
            LOGGER.log(Level.FINEST, "Activate licence result: " + result.getCode());
            return result;
        }

        try {

            currentResult = checkActivation(activationId, licenceKey, licensedTo, force);
            currentResult.setMessage(licenceKey);

            // An INVALID_APPLICATION_ID result means the activation does not belong to this app,
            // so it is returned to the server right away.
            if(currentResult.getResult().getLicenceError() == STLicenceError.INVALID_APPLICATION_ID)
            {
                LOGGER.log(Level.FINEST, "The activation is to be released again: " + result.getCode());
                // releaseLicence takes the busy flag itself
                releaseBusy();
                final CheckResult releaseResult = releaseLicence();
                if(releaseResult.isSuccessful()) {
                    LOGGER.log(Level.FINEST, "The activation is released again: " + result.getCode());
                }
                else {
                    LOGGER.log(Level.FINEST, "The activation could not be released again: " + result.getCode());
                }
            }
            // The returned result is the activation result, not the release result, which is only
            // logged.
            result = currentResult.getResult();
        }
        finally {
            releaseBusy();
        }

        LOGGER.log(Level.FINEST, "Activate licence result: " + result.getLicenceError().name());
        return result;
    }

    /**
     * Loads the licence file with an empty licence key and no force, then has the service turn the
     * loaded text or error number into a LicenceState; the result is not cached here.
     */
    private LicenceState getAndCheckLicence(String activationId, String licensedTo) {
        LOGGER.log(Level.FINEST, "Called getAndCheckLicence method.");
        ClientKey clientKey = loadLicenceFile("", activationId, licensedTo, false);

        LicenceState licenceInfo = service.checkAndGetLicenceStatus(clientKey);

        return licenceInfo;
    }

    public void dispose() {
        if (service != null)
            service.release();
        service = null;
        if (client != null)
            client.release();
        client = null;
    }

    /**
     * The key reports exactly one outcome: the licence file text when the load returns 0 and
     * reading it succeeds, the exception's error code when reading fails, and otherwise the
     * non-zero load code.
     */
    private ClientKey loadLicenceFile(final String licenceKey, final String activationId, final String licensedTo, boolean force) {
        LOGGER.log(Level.FINEST, "Called loadAndGetLicenceFile method.");
        final String activationString = "ActivationId";
        final String forceString = "Activation forced";
        ClientKey key = new ClientKey();
        LOGGER.log(Level.FINEST, activationString + String.valueOf(licenceKey));
        LOGGER.log(Level.FINEST, forceString + (force ? "YES" : "NO"));
        int loadLicenceCode = client.loadLicenseFile(activationId, licensedTo, licenceKey, force);
        LOGGER.log(Level.FINEST, "The result of the loadLicenceFile method: " + loadLicenceCode);
        if (loadLicenceCode == 0) {
            try {
                String licence = client.getLicenseFile();
                return key.setText(licence);
            } catch (STLicencingClientException e) {
                LOGGER.log(Level.SEVERE, "The result of the getLicenseFile method: " + e.getLocalizedMessage() + e.getErrorCode());
                return key.setNumber(e.getErrorCode());
            }
        } else {
            return key.setNumber(loadLicenceCode);
        }
    }

    /**
     * Returns the activation to the server; only a zero result resets the cached state to
     * unlicensed, while a failure leaves currentResult as it was.
     */
    public CheckResult releaseLicence() {

        LOGGER.log(Level.FINEST, "Called the releaseLicence method.");
        if (!internetPermitted) {
            LOGGER.log(Level.SEVERE, "No internet permission granted: "  + -500);
            return CheckResult.ofCode(-500);
        }

        CheckResult result = CheckResult.ofCode(-500);

        if (inProgress) {
            LOGGER.log(Level.FINEST, "Release licence result: " + result.getCode());
            return result;
        }

        if(acquireBusy()) {
            LOGGER.log(Level.FINEST, "Release licence result: " + result.getCode());
            return result;
        }

        try {
            int returnLicenceCode = client.returnActivation();

            if (returnLicenceCode == 0) {
                if (currentResult != null) {
                    currentResult.resetToUnlicensed();
                }
                LOGGER.log(Level.FINEST, "Release licence result: " + returnLicenceCode);
            }
            else {
                LOGGER.log(Level.SEVERE, "Release licence result: " + returnLicenceCode);
            }

            return CheckResult.ofCode(returnLicenceCode);
        }
        finally {
            releaseBusy();
        }
    }

    /**
     * Calendar.HOUR with 24 moves the timestamp forward a full day; for a validUntil of 10:00 on
     * one day, this returns 10:00 on the next. It assumes currentResult and its validUntil are
     * non-null, which needsOnlineCheck ensures before calling it.
     */
    private Date computeExpiryDate() {
        Calendar lastCal = Calendar.getInstance();
        lastCal.setTime(currentResult.getValidUntil());
        lastCal.add(Calendar.HOUR, 24);

        return lastCal.getTime();
    }

    private boolean containsCaptureProductName(final String productString) {
        return productString.contains(PackedText.decode(pdfSignerProductName)) || productString.contains(PackedText.decode(captureProductName));
    }

    private LicenceState checkActivation(String activationId, String licenceKey, String licensedTo,boolean force) {
        ClientKey clientKey = loadLicenceFile(activationId, licenceKey, licensedTo,force);

        LicenceState licenceInfo = service.checkAndGetLicenceStatus(clientKey);
        return licenceInfo;
    }

    /**
     * Test-and-set under LOCK: it returns the previous value and always leaves the flag set, so
     * exactly one caller sees false and goes ahead.
     */
    private boolean acquireBusy() {
        synchronized (LOCK) {
            boolean status = inProgress;
            inProgress = true;
            return status;
        }
    }

    private void releaseBusy() {
        synchronized (LOCK) {
            inProgress = false;
        }
    }

    /**
     * Reverses the byte order inside each 4-byte word, so 01 02 03 04 becomes 04 03 02 01. The
     * alignment check requires a multiple of 8, which also keeps i + 3 in range.
     */
    private void reverseWordBytes(byte[] input) throws LicenceException {
        if (!isBlockAligned(input))
            throw new LicenceException("");
        for (int i = 0; i < input.length; i += 4) {
            byte temp = input[i];
            input[i] = input[i + 3];
            input[i + 3] = temp;
            temp = input[i + 1];
            input[i + 1] = input[i + 2];
            input[i + 2] = temp;
        }
    }

    /**
     * The code is first mapped to an STLicenceError; only the six errors loaded in the constructor
     * get a localized string, and any other code uses the client's error text.
     */
    public String getErrorMessage(int code) {
        STLicenceError error = LicenceErrorMapper.fromCode(code);
        if(errorMessages.containsKey(error))
            return (String)errorMessages.get(error);

        return client.getErrorString(code);
    }

    /**
     * Returns success at once only when the online code is 0 and either the product is signature
     * capture, or it is the PDF signer and the state is active. Any other case goes to the offline
     * key check, which receives the online code (-500 when there is no online state, or -504 for
     * an inactive PDF signer) so that it can report that code if the offline key is also invalid.
     */
    public CheckResult checkLicence(String licenceKey, ProductType productType, final String activationId, final String licensedTo) {

        LOGGER.log(Level.FINEST, "CheckLicence called");
        LicenceState licenceInfoOnlineStatus = checkOnlineLicence(activationId, licensedTo);
        if (licenceInfoOnlineStatus == null) {
            LOGGER.log(Level.FINEST, "Online status is null");
            LOGGER.log(Level.FINEST, "Online licencing invalid!!");
            return checkOfflineStatus(licenceKey, productType, -500);
        }

        LOGGER.log(Level.FINEST, MessageFormat.format("Online-Statuscode:  {0} ", licenceInfoOnlineStatus.getResult().getCode()));
        if (licenceInfoOnlineStatus.getResult().getCode() == 0) {
            LOGGER.log(Level.FINEST, "Check online licencing for the SignoSignatureCapture.");
            if (productType == ProductType.SIGNO_SIGNATURE_CAPTURE) {
                LOGGER.log(Level.FINEST, "Online licencing for the SignoSignatureCapture is ok.");
                return licenceInfoOnlineStatus.getResult();
            } else {
                LOGGER.log(Level.FINEST, "Check online licencing for the SignoPdfSigner.");
                if (productType == ProductType.SIGNO_PDF_SIGNER) {
                    if (licenceInfoOnlineStatus.getActive()) {
                        LOGGER.log(Level.FINEST, "Online licencing for the SignoPdfSigner is ok.");
                        return licenceInfoOnlineStatus.getResult();
                    }
                    else {
                        licenceInfoOnlineStatus.setResult(CheckResult.ofCode(-504));
                    }
                }

                LOGGER.log(Level.WARNING, "That does not have to happen!!.");
            }
        }
        LOGGER.log(Level.FINEST, "Online licencing invalid!!");
        return checkOfflineStatus(licenceKey, productType,licenceInfoOnlineStatus.getResult().getCode());
    }

    private boolean isProductNameValid(String licenceKey, ProductType productType) {
        // Only characters 14..30 of the decrypted key are searched, so the decoded product text
        // must fit within that 17-character window.
        final String productName = licenceKey.substring(14, 31);
        if (productType == ProductType.SIGNO_PDF_SIGNER) {
            boolean result = productName.contains(PackedText.decode(pdfSignerProductName));
            LOGGER.log(Level.FINEST,  "The licence key contains the valid product name: " + result);
            return result;
        } else if (productType == ProductType.SIGNO_SIGNATURE_CAPTURE) {
            boolean result = containsCaptureProductName(productName);
            LOGGER.log(Level.FINEST,  "The licence key contains the valid capture product name: " + result);
            return result;
        }
        return false;
    }

    /**
     * An offline result of -8000 means the key is unusable, so the caller gets the online error
     * code instead; for example, an online -504 with a bad key returns -504, not -8000.
     */
    private CheckResult checkOfflineStatus(final String licenceKey, ProductType productType, int onlineCode) {
        LOGGER.log(Level.FINEST, "CheckOfflineStatus called");
        int offlineStatusCode = validateOfflineKey(licenceKey, productType);
        if (offlineStatusCode == 0) {
            LOGGER.log(Level.FINEST, "Offline licencing ok!!");
            return CheckResult.ofCode(offlineStatusCode);
        } else if (offlineStatusCode == -8000) {
            LOGGER.log(Level.FINEST, "Offline licencing invalid!!");
            return CheckResult.ofCode(onlineCode);
        } else {
            return CheckResult.ofCode(offlineStatusCode);
        }
    }

    /**
     * When the cache is still fresh, the cached state is returned without a server call. A fresh
     * online result fetched here is not stored, so later calls keep going online until
     * updateLicence or activate sets currentResult.
     */
    private LicenceState checkOnlineLicence(final String activationId, final String licensedTo) {
        LOGGER.log(Level.FINEST, "CheckOnlineLicence called");
        if (needsOnlineCheck()) {
            LOGGER.log(Level.FINEST, "isCurrentTimeStampOlderThan24Hours true");
            return getAndCheckLicence(activationId, licensedTo);
        } else {
            LOGGER.log(Level.FINEST, "isCurrentTimeStampOlderThan24Hours false");
            return currentResult;
        }
    }

    /**
     * True when the expiry point, validUntil plus 24 hours, is strictly before the current time.
     */
    private boolean isTimeStampOlderThan24Hours() {
        Date expirationDate = computeExpiryDate();
        Date currentDate = new Date();
        return (expirationDate.compareTo(currentDate) < 0);
    }

    /**
     * A key passes only if it decrypts to exactly 58 characters, starts with one of the two
     * decoded prefixes, is not expired when it is the limited kind, and matches the product and
     * the owner; every failure returns -8000.
     */
    private int validateOfflineKey(final String licenceKey, ProductType productType) {

        if (licenceKey == null || licenceKey.isEmpty()) {
            LOGGER.log(Level.FINEST, "The encrypted licence key is invalid.");
            return -8000;
        }

        final String decryptedKey = decryptLicenceKey(licenceKey);
        if (decryptedKey == null || decryptedKey.isEmpty())
        {
            LOGGER.log(Level.FINEST, "The decrypt licence key is invalid.");
            return -8000;
        }

        if (decryptedKey.length() != 58) {
            LOGGER.log(Level.FINEST, "Failed to check the licence key length.");
            return -8000;
        }

        // Key layout used below: prefix at 0..3, a ddMMyyyy date at 5..12, the product name field
        // at 14..30 and the owner field at 32..56.
        final String licenceKeyPrefix = decryptedKey.substring(0, 4);

        if (licenceKeyPrefix.equals(PackedText.decode(limitedPrefix))) {
            LOGGER.log(Level.FINEST, "The licence key is for limited version.");
            if (isLimitedLicenceExpired(decryptedKey)) {
                LOGGER.log(Level.FINEST, "Failed to check whether the licence key is limited and the licence expired.");
                return -8000;
            }
            return validateLicenceKey(decryptedKey, this.packageName, productType);
        }
        else if (licenceKeyPrefix.equals(PackedText.decode(fullPrefix))) {
            LOGGER.log(Level.FINEST, "The licence key is for full version.");
            return validateLicenceKey(decryptedKey, this.packageName, productType);
        }
        else {
            LOGGER.log(Level.FINEST, "The offline licence key is invalid.");
            return -8000;
        }
    }

    /**
     * A date that cannot be parsed counts as expired, so a malformed limited key is rejected; the
     * comparison is made against the current time, so the key stops being valid once its date has
     * passed.
     */
    private boolean isLimitedLicenceExpired(final String licenceKey) {
        try {
            final String expirationDate = licenceKey.substring(5, 13);
            final DateFormat format = new SimpleDateFormat("ddMMyyyy", Locale.getDefault());
            final Date expirationDateFormated = format.parse(expirationDate);
            final Date now = new Date();
            if (now.after(expirationDateFormated))
                return true;
        } catch (ParseException e) {
            LOGGER.log(Level.SEVERE, "Date parser exception: " + e.getLocalizedMessage());
            return true;
        }
        return false;
    }

    /**
     * The product check runs first, and the owner check runs only if it passes; the owner is
     * compared with the app's package name, not with the licensedTo argument of the public
     * methods.
     */
    private int validateLicenceKey(final String licenceKey, final String applicationId, ProductType productType) {
        if (!isProductNameValid(licenceKey, productType) || !isLicenceOwnerValid(licenceKey, applicationId)) {
            LOGGER.log(Level.FINEST, "The licence key contains invalid product name or licence owner.");
            return -8000;
        }
        LOGGER.log(Level.FINEST, "The licence key contains valid product name and licence owner.");
        return 0;
    }

    /**
     * The key bytes come from decoding the packed array and then Base64-decoding the result. The
     * ciphertext is word-reversed before Blowfish ECB decryption and reversed again afterwards, so
     * the cipher sees the byte order it expects. NoPadding needs 8-byte blocks, which
     * reverseWordBytes enforces first. Any failure is logged and yields an empty string, which
     * validateOfflineKey treats as invalid.
     */
    private String decryptLicenceKey(final String licenceKey) {
        try {
            String cipherKey = new String(Base64.decode(PackedText.decode(cipherKeyData), Base64.NO_WRAP), StandardCharsets.UTF_8);
            byte[] cipherText = Base64.decode(licenceKey, Base64.NO_WRAP);
            reverseWordBytes(cipherText);
            final SecretKeySpec secretKey = new SecretKeySpec(cipherKey.getBytes(), "Blowfish");
            final Cipher blowFish = Cipher.getInstance("Blowfish/ECB/NoPadding");
            blowFish.init(Cipher.DECRYPT_MODE, secretKey);

            final byte[] decodedLicenceKey = blowFish.doFinal(cipherText);
            reverseWordBytes(decodedLicenceKey);

            final String licenceKeyDecoded = new String(decodedLicenceKey, StandardCharsets.UTF_8);

            // drop the NUL padding and anything after it
            return licenceKeyDecoded.replaceAll("\0.*", "");
        } catch (LicenceException | IllegalArgumentException | NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
            LOGGER.log(Level.SEVERE, "An error occurred while decrypting the licence key: " + e.getLocalizedMessage());
            return "";
        }
    }

    /**
     * Blowfish works on 8-byte blocks, so only lengths that are multiples of 8 can be decrypted
     * without padding.
     */
    private boolean isBlockAligned(byte[] input) {
        return input.length % 8 == 0;
    }

    /**
     * The guard returns false when the suffix would be longer than the value, which also avoids a
     * negative index in substring; for example, a 10-character value against a 15-character target
     * yields false.
     */
    private boolean endsWithSuffix(String value, String targetValue, int targetLength) {
        int exactLength = value.length();
        if (targetLength > exactLength) {
            return false;
        }
        return value.substring(exactLength - targetLength, exactLength).equals(targetValue);
    }
}
