package licence;

import de.melrobex.signoapi.api.STLicenceError;

/**
 * The result code of a licence check. Only code 0 is a success.
 */
public class CheckResult {

    private final int code;

    private CheckResult(int code) {
        this.code = code;
    }

    public static CheckResult ofCode(int code) {
        return new CheckResult(code);
    }

    public int getCode() {
        return code;
    }

    public boolean isSuccessful() {
        return code == 0;
    }

    public STLicenceError getLicenceError() {
        return LicenceErrorMapper.fromCode(code);
    }
}
