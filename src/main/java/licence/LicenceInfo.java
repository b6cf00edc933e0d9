/*
 * Holds one licence's data alongside a CheckResult that starts at the unlicensed code -500. The
 * three enum fields can only be changed through one setter per value, and reset is the only way
 * back to their UNKNOWN defaults. reset clears the data but keeps the result, so a failed read can
 * wipe stale fields while still reporting its code. toLicenceResult turns the stored code into an
 * STLicenceResult through reflection and returns null if that fails.
 */
package licence;

import de.melrobex.signoapi.api.STLicenceResult;
import de.melrobex.signoapi.api.STLicenceStatus;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The licence data behind {@link STLicenceStatus}, filled in by LicenceFileInterpreter from the
 * licence file.
 */
public class LicenceInfo {

    /**
     * Logs to the shared "global" logger. Its only use is reporting a failed reflective
     * construction in toLicenceResult.
     */
    private static final Logger LOGGER = Logger.getLogger("global");

    /**
     * A new object therefore reports failure (INTERNAL_GENERIC_ERROR) until setResultCode(0) or
     * setResult supplies a successful result.
     */
    private CheckResult result = CheckResult.ofCode(-500);
    private boolean verified;
    private Date checkedAt;
    private int activationCount;
    private int maxActivations;
    /**
     * These enum defaults match the values reset restores, so a fresh object and a reset one look
     * the same.
     */
    private STLicenceStatus.LicenceType licenceType = STLicenceStatus.LicenceType.UNKNOWN_LICENCE;
    private Date issueDate;
    private Date creationDate;
    private Date supportUntil;
    private STLicenceStatus.AmsType amsType = STLicenceStatus.AmsType.UNKNOWN;
    private Date lastCheck;
    private STLicenceStatus.OfflineType offlineType = STLicenceStatus.OfflineType.UNKNOWN_OFFLINE_USE;
    private Date expiry;
    private String description;
    private String product;
    private String applicationId;
    private String licenceNumber;
    /**
     * Starts as an empty list, not null, so getFeatures can be iterated before any features are
     * set.
     */
    private List<String> features = new ArrayList<>();
    private String clientId;

    /**
     * Wraps the code in a new CheckResult and returns this, so it can be chained with the other
     * fluent setters.
     */
    public LicenceInfo setResultCode(int code) {
        result = CheckResult.ofCode(code);
        return this;
    }

    /**
     * Stores the given object as it is, replacing the one that setResultCode would have built.
     */
    public void setResult(CheckResult result) {
        this.result = result;
    }

    /**
     * Clears the licence data, keeping the result.
     */
    public LicenceInfo reset() {
        // Every data field returns to its initial value; only result is left untouched.
        verified = false;
        checkedAt = null;
        activationCount = 0;
        maxActivations = 0;
        licenceType = STLicenceStatus.LicenceType.UNKNOWN_LICENCE;
        issueDate = null;
        creationDate = null;
        supportUntil = null;
        amsType = STLicenceStatus.AmsType.UNKNOWN;
        lastCheck = null;
        offlineType = STLicenceStatus.OfflineType.UNKNOWN_OFFLINE_USE;
        expiry = null;
        description = null;
        product = null;
        applicationId = null;
        licenceNumber = null;
        // Assigns a new list instead of clearing the old one. A list previously returned by
        // getFeatures or passed to setFeatures therefore keeps its contents.
        features = new ArrayList<>();
        clientId = null;
        return this;
    }

    /**
     * Builds the API result from the stored code only; none of the other fields are passed on.
     */
    public STLicenceResult toLicenceResult() {
        try {
            // The constructor is protected, so it is reached through reflection.
            final Constructor<STLicenceResult> constructor = STLicenceResult.class.getDeclaredConstructor(int.class);
            // Needed because the constructor is not public. Without it, newInstance would throw
            // IllegalAccessException.
            constructor.setAccessible(true);
            // The int argument is the code of the current result, for example 0 after
            // setResultCode(0).
            return constructor.newInstance(result.getCode());
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | InstantiationException
                | InvocationTargetException e) {
            // Every reflective failure is logged and turned into a null return, so callers must
            // check for null rather than catch an exception.
            LOGGER.log(Level.SEVERE, "An error occurred when reaching an instance of STLicenceResult: "
                    + e.getLocalizedMessage());
            return null;
        }
    }

    public boolean getVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public Date getCheckedAt() {
        return checkedAt;
    }

    public void setCheckedAt(Date checkedAt) {
        this.checkedAt = checkedAt;
    }

    public int getActivationCount() {
        return activationCount;
    }

    public void setActivationCount(int activationCount) {
        this.activationCount = activationCount;
    }

    public int getMaxActivations() {
        return maxActivations;
    }

    public void setMaxActivations(int maxActivations) {
        this.maxActivations = maxActivations;
    }

    public STLicenceStatus.LicenceType getLicenceType() {
        return licenceType;
    }

    /**
     * There is no setter back to UNKNOWN_LICENCE; only reset restores it.
     */
    public void setLicenceTypeDemo() {
        licenceType = STLicenceStatus.LicenceType.DEMO_LICENCE;
    }

    public void setLicenceTypeLimited() {
        licenceType = STLicenceStatus.LicenceType.LIMITED_LICENCE;
    }

    public void setLicenceTypeUnlimited() {
        licenceType = STLicenceStatus.LicenceType.UNLIMITED_LICENCE;
    }

    public Date getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(Date issueDate) {
        this.issueDate = issueDate;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getSupportUntil() {
        return supportUntil;
    }

    public void setSupportUntil(Date supportUntil) {
        this.supportUntil = supportUntil;
    }

    public STLicenceStatus.AmsType getAmsType() {
        return amsType;
    }

    /**
     * As with the licence type, AmsType.UNKNOWN can only come back through reset.
     */
    public void setAmsAvailable() {
        amsType = STLicenceStatus.AmsType.AVAILABLE;
    }

    public void setAmsLimited() {
        amsType = STLicenceStatus.AmsType.LIMITED;
    }

    public void setAmsUnavailable() {
        amsType = STLicenceStatus.AmsType.UNAVAILABLE;
    }

    public Date getLastCheck() {
        return lastCheck;
    }

    public void setLastCheck(Date lastCheck) {
        this.lastCheck = lastCheck;
    }

    public STLicenceStatus.OfflineType getOfflineType() {
        return offlineType;
    }

    /**
     * UNKNOWN_OFFLINE_USE is reachable again only through reset.
     */
    public void setOfflineLimited() {
        offlineType = STLicenceStatus.OfflineType.LIMITED_OFFLINE_USE;
    }

    public void setOfflineUnlimited() {
        offlineType = STLicenceStatus.OfflineType.UNLIMITED_OFFLINE_USE;
    }

    public Date getExpiry() {
        return expiry;
    }

    public void setExpiry(Date expiry) {
        this.expiry = expiry;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Description, product, application id and licence number return this for chaining; the other
     * setters return void.
     */
    public LicenceInfo setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getProduct() {
        return product;
    }

    public LicenceInfo setProduct(String product) {
        this.product = product;
        return this;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public LicenceInfo setApplicationId(String applicationId) {
        this.applicationId = applicationId;
        return this;
    }

    public String getLicenceNumber() {
        return licenceNumber;
    }

    public LicenceInfo setLicenceNumber(String licenceNumber) {
        this.licenceNumber = licenceNumber;
        return this;
    }

    public List<String> getFeatures() {
        // Returns the stored list itself, so changes made by the caller show up in this object.
        return features;
    }

    public void setFeatures(List<String> features) {
        // Keeps the caller's list reference; later changes to that list change this object's
        // features.
        this.features = features;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }
}
