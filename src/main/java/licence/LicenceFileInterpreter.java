/*
 * Turns a ClientKey into a licence result. In text mode the key's XML is parsed by
 * LicenceFileParser into a map, then checkLicenceStatus runs validity checks in a fixed order and
 * stops at the first failure code. getLicenceStatus also copies descriptive fields into a
 * LicenceInfo and wraps it, through reflection, in an STLicenceStatus. A key that is not in text
 * mode carries a numeric code that is passed straight through. The parsed map is the parser's own
 * object and is cleared on the next parse, so the map fields hold data only for the current call;
 * release must be the last call.
 */
package licence;

import de.melrobex.datetimeprovider.DateTimeProvider;
import de.melrobex.signoapi.api.STLicenceStatus;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LicenceFileInterpreter {

    private static final Logger LOGGER = Logger.getLogger("global");

    /**
     * Compared against the licence's applicationId in hasLicenceNotValidApplicationId.
     */
    private final String packageName;
    private DateTimeProvider dateTimeProvider;
    /**
     * Parsed licence map read by the validity checks; both entry points set it.
     */
    private Map licenceData;
    private LicenceFileParser xmlParser;
    /**
     * Same map as licenceData, but only getLicenceStatus sets it, and only the detail readers use
     * it.
     */
    private Map licenceEntries;

    public LicenceFileInterpreter(String packageName) {
        this.packageName = packageName;
        dateTimeProvider = new DateTimeProvider();
        xmlParser = new LicenceFileParser();
        LOGGER.log(Level.FINEST, "STLicenseFileInterpreter instance created");
    }

    /**
     * Only the first feature map, "feature0", is inspected, so a SAN01 key under a later feature
     * index is not reported.
     */
    private List checkFeatures() {
        LOGGER.log(Level.FINEST, "Called checkFeatures");
        List features = new ArrayList();
        Map featureInfo = (Map) licenceEntries.get("feature0");
        if (featureInfo != null) {
            String key = (String) featureInfo.get("key");
            if (key != null && key.equals("SAN01")) {
                features.add(key);
            }
        }
        return features;
    }

    /**
     * Null-guarded on the key, but a non-numeric value makes Long.parseLong throw an unchecked
     * NumberFormatException.
     */
    private void checkActivationReminder(LicenceInfo licenceInfo) {
        LOGGER.log(Level.FINEST, "Called checkActivationReminder");
        String activationReminder = (String) licenceEntries.get("activationReminder");
        if (activationReminder != null) {
            // Verified ends up true only when the reminder timestamp (epoch milliseconds) is
            // already in the past.
            licenceInfo.setVerified(false);
            final Date checkedAt = new Date(Long.parseLong(activationReminder));
            if (isExpired(checkedAt)) {
                licenceInfo.setVerified(true);
            }
            LOGGER.log(Level.FINEST, MessageFormat.format("Activation reminder status: {0}",
                    licenceInfo.getVerified() ? "Active" : "Inactive"));
            licenceInfo.setCheckedAt(checkedAt);
            LOGGER.log(Level.FINEST, MessageFormat.format("Activation reminder date - {0,time} {0,date} ",
                    licenceInfo.getCheckedAt()));
        }
    }

    /**
     * Integer.parseInt throws on non-numeric text; an absent key leaves the count untouched.
     */
    private void checkActivations(LicenceInfo licenceInfo) {
        LOGGER.log(Level.FINEST, "Called checkActivations");
        String activations = (String) licenceEntries.get("activations");
        if (activations != null) {
            int parsedInt = Integer.parseInt(activations);
            LOGGER.log(Level.FINEST, MessageFormat.format("Activations: {0}", parsedInt));
            licenceInfo.setActivationCount(parsedInt);
        }
    }

    /**
     * Picks the licence type from "expires": present and past gives Demo, present and still ahead
     * gives Limited, absent gives Unlimited.
     */
    private void checkExpiryDate(LicenceInfo licenceInfo) {
        LOGGER.log(Level.FINEST, "Called checkExpiryDate");
        String expires = (String) licenceEntries.get("expires");
        if (expires != null) {
            final Date expiryDate = new Date(Long.parseLong(expires));
            if (isExpired(expiryDate)) {
                licenceInfo.setLicenceTypeDemo();
                LOGGER.log(Level.FINEST, "Licence type - Demo Licence");
            } else {
                licenceInfo.setLicenceTypeLimited();
                LOGGER.log(Level.FINEST, "Licence type - Limited Licence");
            }
            // The expiry timestamp is what gets stored through setIssueDate here.
            licenceInfo.setIssueDate(expiryDate);
            LOGGER.log(Level.FINEST, MessageFormat.format("Expiry date: {0,time} {0,date}", expiryDate));
        } else {
            licenceInfo.setLicenceTypeUnlimited();
            LOGGER.log(Level.FINEST, "Licence type - Unlimited Licence");
        }
    }

    private void checkMaxActivations(LicenceInfo licenceInfo) {
        LOGGER.log(Level.FINEST, "Called checkMaxActivations");
        String activations = (String) licenceEntries.get("maxActivations");
        if (activations != null) {
            int parsedInt = Integer.parseInt(activations);
            LOGGER.log(Level.FINEST, MessageFormat.format("Maximum activations: {0}", parsedInt));
            licenceInfo.setMaxActivations(parsedInt);
        }
    }

    /**
     * "purchasedOn" is read as epoch milliseconds, the same as every date key in this class.
     */
    private void checkPurchasedOnDate(LicenceInfo licenceInfo) {
        LOGGER.log(Level.FINEST, "Called checkPurchasedOnDate");
        String purchasedOn = (String) licenceEntries.get("purchasedOn");
        if (purchasedOn != null) {
            final Date creationDate = new Date(Long.parseLong(purchasedOn));
            licenceInfo.setCreationDate(creationDate);
            LOGGER.log(Level.FINEST, MessageFormat.format("Purchased on date - {0,time} {0,date} ",
                    licenceInfo.getCreationDate()));
        }
    }

    /**
     * Mirrors checkTimeStamp, but writes the "timestamp" date into LicenceInfo as supportUntil.
     */
    private void checkTimeStampDate(LicenceInfo licenceInfo) {
        LOGGER.log(Level.FINEST, "Called checkTimeStampDate");
        String timestamp = (String) licenceEntries.get("timestamp");
        if (timestamp != null) {
            final Date timestampDate = new Date(Long.parseLong(timestamp));
            licenceInfo.setSupportUntil(timestampDate);
            LOGGER.log(Level.FINEST, MessageFormat.format("SW date - {0,time} {0,date} ",
                    licenceInfo.getSupportUntil()));
        }
    }

    /**
     * Returns an STLicenceStatus built from the key, or null if createLicenceStatus cannot reach
     * its constructor.
     */
    public STLicenceStatus getLicenceStatus(ClientKey clientKey) {
        LOGGER.log(Level.FINEST, "Called getLicenceStatus");
        LicenceInfo licenceInfo = new LicenceInfo();
        if (clientKey.isTextMode()) {
            try {
                // Both map fields must be set before checkLicenceStatus, which reads licenceData,
                // and before the detail readers below, which read licenceEntries.
                licenceData = licenceEntries = xmlParser.parseLicenceFile(clientKey.getText());
                licenceInfo.setResult(checkLicenceStatus().getResult());
                if (licenceInfo.toLicenceResult().isSuccessful()) {
                    LOGGER.log(Level.FINEST, "The licence status is ok");
                } else {
                    LOGGER.log(Level.FINEST, MessageFormat.format("The licence status code - {0}",
                            licenceInfo.toLicenceResult().getLicenceError().name()));
                }
            } catch (LicenceParseException e) {
                LOGGER.log(Level.SEVERE, e.getLocalizedMessage());
                // A parse failure returns at once with code -500, so none of the detail fields
                // below are filled.
                return createLicenceStatus(licenceInfo.setResultCode(Integer.valueOf(-500)));
            }
            // Detail readers run even when the status check failed, so a rejected licence still
            // reports its dates and type.
            checkExpiryDate(licenceInfo);
            checkActivationExpiryDate(licenceInfo);
            checkAMSType(licenceInfo);
            checkTimeStampDate(licenceInfo);
            checkActivationReminder(licenceInfo);
            // Each setter takes the value of the key shown beside it; the log lines below name
            // which source key each getter now holds.
            licenceInfo.setDescription((String) licenceEntries.get("targetId"))
                    .setProduct((String) licenceEntries.get("customerName"))
                    .setApplicationId((String) licenceEntries.get("customerNumber"))
                    .setLicenceNumber((String) licenceEntries.get("resellerName"));
            LOGGER.log(Level.FINEST, MessageFormat.format("Customer name - {0}", licenceInfo.getProduct()));
            LOGGER.log(Level.FINEST, MessageFormat.format("Customer number - {0}", licenceInfo.getApplicationId()));
            LOGGER.log(Level.FINEST, MessageFormat.format("Reseller name - {0}", licenceInfo.getLicenceNumber()));
            checkPurchasedOnDate(licenceInfo);
            checkActivations(licenceInfo);
            checkMaxActivations(licenceInfo);
            licenceInfo.setFeatures(checkFeatures());
            licenceInfo.setClientId((String) licenceEntries.get("activationId"));
            LOGGER.log(Level.FINEST, MessageFormat.format("Activation id - {0}", licenceInfo.getClientId()));
            return createLicenceStatus(licenceInfo);
        } else {
            LOGGER.log(Level.FINEST, MessageFormat.format("The licence status code - {0}",
                    Integer.valueOf(clientKey.getNumber())));
            // The key's number becomes the result code, and reset() is applied before the status
            // is wrapped.
            return createLicenceStatus(licenceInfo.setResultCode(Integer.valueOf(clientKey.getNumber())).reset());
        }
    }

    /**
     * getDeclaredConstructor needs an exact LicenceInfo parameter; any exception the constructor
     * throws arrives wrapped in InvocationTargetException and is caught below.
     */
    public STLicenceStatus createLicenceStatus(LicenceInfo licenceInfo) {
        try {
            // The constructor is not public, so it is reached through reflection.
            final Class<?> licenceStatus = Class.forName(STLicenceStatus.class.getName());
            final Constructor<?> aPackagePrivate = licenceStatus.getDeclaredConstructor(LicenceInfo.class);
            aPackagePrivate.setAccessible(true);
            return (STLicenceStatus) aPackagePrivate.newInstance(licenceInfo);
        } catch (ClassNotFoundException | NoSuchMethodException | SecurityException |
                IllegalAccessException | InstantiationException | InvocationTargetException e) {
            LOGGER.log(Level.SEVERE, MessageFormat.format("An error occurred when reaching an instance of STLicenceStatus: {0}",
                    e.getLocalizedMessage()));
            // Failures are only logged, so callers of getLicenceStatus must handle a null status.
            return null;
        }
    }

    /**
     * Returns true for a mismatch; a licence with no applicationId is never rejected here.
     */
    private boolean hasLicenceNotValidApplicationId() {
        LOGGER.log(Level.FINEST, "Called hasLicenceNotValidApplicationId");
        final String applicationId = (String) licenceData.get("applicationId");
        if (applicationId != null) {
            LOGGER.log(Level.FINEST, MessageFormat.format("The package name is: {0}", packageName));
            LOGGER.log(Level.FINEST, MessageFormat.format("The application id value is: {0}", applicationId));
            // Example: package "a.b.app.pro" with applicationId "a.b.app" yields the prefix
            // "a.b.app", so it matches; with package "x.y", expected becomes "x.y" and the check
            // fails.
            return !applicationId.equals(stripPackageSuffix(packageName, applicationId));
        } else {
            return false;
        }
    }

    /**
     * Clears the parser first, then the maps; after this the null fields make every other method
     * unusable.
     */
    public void release() {
        if (xmlParser != null) {
            xmlParser.release();
        }
        xmlParser = null;
        if (licenceData != null && !licenceData.isEmpty()) {
            licenceData.clear();
        }
        licenceData = null;
        if (licenceEntries != null && !licenceEntries.isEmpty()) {
            licenceEntries.clear();
        }
        licenceEntries = null;
        dateTimeProvider = null;
    }

    /**
     * "0" means available, absent means unavailable, and any other value is read as a limited end
     * date in epoch milliseconds.
     */
    private void checkAMSType(LicenceInfo licenceInfo) {
        LOGGER.log(Level.FINEST, "Called checkAMSType");
        final String asm = (String) licenceEntries.get("softwareMaintenanceAgreement");
        if (asm == null) {
            licenceInfo.setAmsUnavailable();
        } else if (!asm.equals("0")) {
            licenceInfo.setAmsLimited();
            licenceInfo.setLastCheck(new Date(Long.parseLong(asm)));
            LOGGER.log(Level.FINEST, MessageFormat.format("SW date - {0,time} {0,date} ",
                    licenceInfo.getLastCheck()));
            LOGGER.log(Level.FINEST, "Ams type - Limited");
        } else {
            licenceInfo.setAmsAvailable();
            LOGGER.log(Level.FINEST, "Ams type - Available");
        }
    }

    /**
     * The build-time text must match "MMM dd yyyy HH:mm:ss" under the default locale, since month
     * abbreviations are locale-dependent; a ParseException makes both callers report expiry.
     */
    private Date getApiBuildTime() throws ParseException {
        String formattedDate = dateTimeProvider.getBuildTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy HH:mm:ss", Locale.getDefault());
        return dateFormat.parse(formattedDate);
    }

    /**
     * Returns false when "activationExpiry" is absent, so licences without it never fail with
     * -501.
     */
    private boolean isActivationDateExpired() {
        LOGGER.log(Level.FINEST, "Called isActivationDateExpired");
        String activationDate = (String) licenceData.get("activationExpiry");
        if (activationDate != null) {
            final Date activationExpiry = new Date(Long.parseLong(activationDate));
            LOGGER.log(Level.FINEST, MessageFormat.format("The activation expiry date: {0,time} {0,date}",
                    activationExpiry));
            return isExpired(activationExpiry);
        }
        return false;
    }

    /**
     * Runs only the validity checks and returns the LicenceState; licenceEntries is not set, so
     * the detail readers must not follow this call.
     */
    public LicenceState checkAndGetLicenceStatus(ClientKey clientKey) {
        LOGGER.log(Level.FINEST, "Called checkAndGetLicenceStatus.");
        if (clientKey.isTextMode()) {
            try {
                licenceData = xmlParser.parseLicenceFile(clientKey.getText());
                return checkLicenceStatus();
            } catch (LicenceParseException e) {
                LOGGER.log(Level.SEVERE, e.getLocalizedMessage());
                return new LicenceState(-500);
            }
        } else {
            return new LicenceState(clientKey.getNumber());
        }
    }

    /**
     * An absent or "0" maintenance value never expires; otherwise the date must not fall before
     * the API build time.
     */
    private boolean isASMTimeExpired(String asmValue) {
        LOGGER.log(Level.FINEST, "Called isASMTimeExpired");
        if (asmValue != null && !asmValue.equals("0")) {
            final Date asmDate = new Date(Long.parseLong(asmValue));
            Date apiBuildDate;
            try {
                apiBuildDate = getApiBuildTime();
            } catch (ParseException e) {
                LOGGER.log(Level.SEVERE, MessageFormat.format("An error occurred by getting api build time: {0}",
                        e.getLocalizedMessage()));
                // An unreadable build time counts as expired, so the caller returns -502.
                return true;
            }
            LOGGER.log(Level.FINEST, MessageFormat.format("The build date of api is: {0,time} {0,date}", apiBuildDate));
            LOGGER.log(Level.FINEST, MessageFormat.format("The asm date is: {0,time} {0,date}", asmDate));
            // Strictly earlier fails; a maintenance date equal to the build time passes.
            return isBefore(apiBuildDate, asmDate);
        } else {
            return false;
        }
    }


    /**
     * Marks the state active only when the first feature's key is SAN01; other keys leave it
     * untouched.
     */
    private void checkPdfSignatureFeature(LicenceState licenceState) {
        LOGGER.log(Level.FINEST, "Called checkPdfSignatureFeature");
        final Map info = (Map) licenceData.get("feature0");
        if (info != null) {
            LOGGER.log(Level.FINEST, "The features info: {0}", info);
            String s = (String) info.get("key");
            if (s != null && s.equals("SAN01")) {
                LOGGER.log(Level.FINEST, "hasPdfSignatureKey true");
                licenceState.setActive(true);
            }
        }
    }

    /**
     * purchasedOn is passed to Long.parseLong unchecked, so an absent key throws
     * NumberFormatException instead of yielding a result.
     */
    private boolean isPurchaseExpired(Date apiBuildDate, String purchasedOn) {
        final Date purchaseDate = new Date(Long.parseLong(purchasedOn));
        LOGGER.log(Level.FINEST, MessageFormat.format("The purchased on date is: {0,time} {0,date}",
                purchaseDate));
        // Example: purchased in January, plus six months is July, and a build in August is later,
        // so this returns true.
        return addSixMonths(purchaseDate).compareTo(apiBuildDate) < 0;
    }

    /**
     * Uses the default time zone; Calendar.add clamps the day, so the 31st of August plus six
     * months lands on the last day of February.
     */
    private Date addSixMonths(Date date) {
        Calendar instance = Calendar.getInstance();
        instance.setTime(date);
        instance.add(Calendar.MONTH, 6);
        return instance.getTime();
    }

    /**
     * Argument order matters: this asks whether asmDate is earlier than apiBuildDate, not the
     * reverse.
     */
    private boolean isBefore(Date apiBuildDate, Date asmDate) {
        return asmDate.compareTo(apiBuildDate) < 0;
    }

    /**
     * A present "activationExpiry" means limited offline use until that date; absent means
     * unlimited.
     */
    private void checkActivationExpiryDate(LicenceInfo licenceInfo) {
        LOGGER.log(Level.FINEST, "Called checkActivationExpiryDate");
        String expires = (String) licenceEntries.get("activationExpiry");
        if (expires != null) {
            licenceInfo.setOfflineLimited();
            licenceInfo.setExpiry(new Date(Long.parseLong(expires)));
            LOGGER.log(Level.FINEST, MessageFormat.format("Activation expiry date - {0,time} {0,date} ",
                    licenceInfo.getExpiry()));
            LOGGER.log(Level.FINEST, "Offline usage type - Limited_Offline_Use");
        } else {
            licenceInfo.setOfflineUnlimited();
            LOGGER.log(Level.FINEST, "Offline usage type - Unlimited_Offline_Use");
        }
    }

    /**
     * Compared with the current clock at call time; a date equal to now is not yet expired.
     */
    private boolean isExpired(Date expiryDate) {
        return expiryDate.compareTo(new Date()) < 0;
    }

    /**
     * Returns packageName cut to applicationId's length when applicationId occurs anywhere in it,
     * otherwise the whole packageName.
     */
    private String stripPackageSuffix(final String packageName, final String applicationId) {
        String expectedAppId = packageName;
        if (packageName.contains(applicationId)) {
            expectedAppId = packageName.substring(0, applicationId.length());
        }
        return expectedAppId;
    }

    /**
     * Order fixes which code wins when several checks fail: -501, then -503, then -502, then -505.
     */
    private LicenceState checkLicenceStatus() {
        LOGGER.log(Level.FINEST, "Called checkLicenceStatus.");
        LicenceState licenceState = new LicenceState();
        // targetId becomes the message and decides the product branch below; a missing targetId
        // makes the equals calls throw.
        licenceState.setMessage((String) licenceData.get("targetId"));
        checkTimeStamp(licenceState);
        if (isActivationDateExpired()) {
            LOGGER.log(Level.FINEST, "isActivationDateExpired true.");
            return licenceState.withResultCode(-501);
        }
        String asm = (String) licenceData.get("softwareMaintenanceAgreement");
        // The purchase window applies only when no maintenance value exists, so at most one of
        // -503 and -502 can come from the two date checks.
        if (isPurchasedTimeExpired(asm)) {
            LOGGER.log(Level.FINEST, "isPurchasedTimeExpired true.");
            return licenceState.withResultCode(-503);
        }
        if (isASMTimeExpired(asm)) {
            LOGGER.log(Level.FINEST, "isASMTimeExpired true.");
            return licenceState.withResultCode(-502);
        }
        if (hasLicenceNotValidApplicationId()) {
            LOGGER.log(Level.FINEST, "hasLicenceNotValidApplicationId true.");
            return licenceState.withResultCode(-505);
        }
        // Only the exact ids "SSAND" and "SAAND" get result code 0; any other id keeps the state's
        // default result.
        boolean isCorrectProductIDOfSSFA = licenceState.getMessage().equals("SSAND");
        boolean isCorrectProductIDOfAPI = licenceState.getMessage().equals("SAAND");
        if (isCorrectProductIDOfSSFA) {
            LOGGER.log(Level.FINEST, "isCorrectProductIDOfSSFA true.");
            licenceState.setResult(CheckResult.ofCode(0));
        } else if (isCorrectProductIDOfAPI) {
            LOGGER.log(Level.FINEST, "isCorrectProductIDOfAPI true.");
            licenceState.setResult(CheckResult.ofCode(0));
            checkPdfSignatureFeature(licenceState);
        }
        // The feature check runs only for "SAAND", so the active flag can be set only for that
        // product.
        return licenceState;
    }

    /**
     * A present maintenance value, even "0", skips the purchase-date check entirely.
     */
    private boolean isPurchasedTimeExpired(String asm) {
        LOGGER.log(Level.FINEST, "Called isPurchasedTimeExpired");
        if (asm == null) {
            String purchasedOn = (String) licenceData.get("purchasedOn");
            final Date apiBuildDate;
            try {
                apiBuildDate = getApiBuildTime();
            } catch (ParseException e) {
                LOGGER.log(Level.SEVERE, MessageFormat.format("An error occurred by getting api build time {0}",
                        e.getLocalizedMessage()));
                return true;
            }
            LOGGER.log(Level.FINEST, MessageFormat.format("The build time of api is: {0,time} {0,date}", apiBuildDate));
            return isPurchaseExpired(apiBuildDate, purchasedOn);
        } else {
            return false;
        }
    }

    /**
     * An absent "timestamp" leaves validUntil as it was in the new LicenceState.
     */
    private void checkTimeStamp(LicenceState licenceState) {
        LOGGER.log(Level.FINEST, "Called checkTimeStamp");
        final String timestampKey = (String) licenceData.get("timestamp");
        if (timestampKey != null) {
            final Date timestampDate = new Date(Long.parseLong(timestampKey));
            licenceState.setValidUntil(timestampDate);
            LOGGER.log(Level.FINEST, MessageFormat.format("The timestamp date: {0,time} {0,date}",
                    licenceState.getValidUntil()));
        }
    }
}
