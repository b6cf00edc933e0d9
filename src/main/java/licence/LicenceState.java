package licence;

import java.util.Date;

/**
 * The checked state of the online licence: its result, the product id it was issued for (later the
 * licence key), its time stamp and whether the PDF-signature feature is active.
 */
public class LicenceState {

    /** The result of a state that holds no licence. */
    private static final int UNLICENSED = -500;

    private CheckResult result;
    private String message;
    private Date validUntil;
    private boolean active;

    public LicenceState() {
        this(UNLICENSED);
    }

    public LicenceState(int code) {
        result = CheckResult.ofCode(code);
    }

    public LicenceState withResultCode(int code) {
        result = CheckResult.ofCode(code);
        return this;
    }

    public CheckResult getResult() {
        return result;
    }

    public void setResult(CheckResult result) {
        this.result = result;
    }

    public boolean hasFailed() {
        return !result.isSuccessful();
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(Date validUntil) {
        this.validUntil = validUntil;
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Drops the licence after its activation was returned, so the next check asks online again.
     */
    public void resetToUnlicensed() {
        result = CheckResult.ofCode(UNLICENSED);
        validUntil = null;
        active = false;
    }
}
