package de.melrobex.signoapi.api;

import licence.LicenceInfo;

import java.util.Date;
import java.util.List;

/**
 * Read-only view over a LicenceInfo. Every getter reads from it on each call, so nothing is cached
 * and the values follow the wrapped object.
 */
public class STLicenceStatus
{
    // Status of the last ams request
    public enum AmsType
    {
        // ams status is unknown
        UNKNOWN,
        // ams state is ok
        AVAILABLE,
        // ams state is nok
        UNAVAILABLE,
        // ams state is limited
        LIMITED
    }

    // Status of the last offline request
    public enum OfflineType
    {
        // Offline status is unknown
        UNKNOWN_OFFLINE_USE,
        // Limited offline use
        LIMITED_OFFLINE_USE,
        // Unlimited offline use
        UNLIMITED_OFFLINE_USE
    }

    // Status of the licence type
    public enum LicenceType
    {
        // The used licence is an unknown licence
        UNKNOWN_LICENCE,
        // The used licence is a demo licence
        DEMO_LICENCE,
        // The used licence is a unlimited licence
        UNLIMITED_LICENCE,
        // The used licence is a limited licence
        LIMITED_LICENCE
    }

    private final LicenceInfo licenceStatusInternal;

    /**
     * Private, so instances cannot be built outside this class; the LicenceInfo is stored without
     * a null check.
     */
    private STLicenceStatus( LicenceInfo licenceStatusInternal )
    {
        this.licenceStatusInternal = licenceStatusInternal;
    }

    // region Properties

    public String getActivationId()
    {
        // The public names differ from the LicenceInfo accessors they read, for example
        // ActivationId from getClientId and CustomerName from getProduct. Check each pair before
        // renaming either side.
        return licenceStatusInternal.getClientId();
    }

    public Date getActivationReminderDate()
    {
        return licenceStatusInternal.getCheckedAt();
    }

    public int getActivations()
    {
        return licenceStatusInternal.getActivationCount();
    }

    public Date getAmsDate()
    {
        return licenceStatusInternal.getLastCheck();
    }

    public AmsType getAmsType()
    {
        // LicenceInfo returns these nested enum types directly, so renaming a constant here breaks
        // that code too.
        return licenceStatusInternal.getAmsType();
    }

    public String getCustomerName()
    {
        return licenceStatusInternal.getProduct();
    }

    public String getCustomerNumber()
    {
        return licenceStatusInternal.getApplicationId();
    }

    public List<String> getFeatures()
    {
        return licenceStatusInternal.getFeatures();
    }

    public Date getLicenceDate()
    {
        return licenceStatusInternal.getIssueDate();
    }

    public STLicenceResult getLicenceResult()
    {
        return licenceStatusInternal.toLicenceResult();
    }

    public LicenceType getLicenceType()
    {
        return licenceStatusInternal.getLicenceType();
    }

    public int getMaxActivations()
    {
        return licenceStatusInternal.getMaxActivations();
    }

    public Date getOfflineDate()
    {
        return licenceStatusInternal.getExpiry();
    }

    public OfflineType getOfflineType()
    {
        return licenceStatusInternal.getOfflineType();
    }

    public String getProductId()
    {
        return licenceStatusInternal.getDescription();
    }

    public Date getPurchasedOnDate()
    {
        return licenceStatusInternal.getCreationDate();
    }

    public String getResellerName()
    {
        return licenceStatusInternal.getLicenceNumber();
    }

    public Date getTimeStampDate()
    {
        return licenceStatusInternal.getSupportUntil();
    }

    public boolean isActivationReminder()
    {
        return licenceStatusInternal.getVerified();
    }

    // endregion
}
