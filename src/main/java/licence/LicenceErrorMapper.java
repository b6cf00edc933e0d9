/*
 * Turns a numeric result code into the matching STLicenceError with one switch and no state.
 * CheckResult.getLicenceError goes through it, so every CheckResult held by LicenceInfo or
 * LicenceState is reported this way.
 */
package licence;

import de.melrobex.signoapi.api.STLicenceError;

/**
 * Maps result codes to {@link STLicenceError}: 0 and -500..-505 are this package's own codes,
 * 1..16 the licence codes of the native licensing client and -1..-10 its connection codes (the
 * system error codes that STHttpRequestInfoCallbackImpl hands back), in the order of the enum.
 */
public final class LicenceErrorMapper {

    /**
     * Private so that the class stays a holder of the static lookup and is never instantiated.
     */
    private LicenceErrorMapper() {
    }

    /**
     * Each listed code maps to exactly one constant. Any other value, such as 17, -11 or -499,
     * falls through to UNDEFINED rather than failing, so callers always get a non-null error.
     */
    public static STLicenceError fromCode(int code) {
        switch (code) {
            // Code 0 is the one value CheckResult.isSuccessful accepts, so NO_ERROR is the only
            // result here that counts as success.
            case 0: return STLicenceError.NO_ERROR;
            // -500 is the starting result of LicenceInfo and the unlicensed result of
            // LicenceState, so a state that was never checked reports INTERNAL_GENERIC_ERROR.
            case -500: return STLicenceError.INTERNAL_GENERIC_ERROR;
            case -501: return STLicenceError.ACTIVATION_EXPIRED;
            case -502: return STLicenceError.SOFTWARE_MAINTENANCE_EXPIRED;
            case -503: return STLicenceError.PURCHASED_DATE_EXPIRED;
            case -504: return STLicenceError.INVALID_FEATURE;
            case -505: return STLicenceError.INVALID_APPLICATION_ID;
            case 1: return STLicenceError.INVALID_PARAMETER;
            case 2: return STLicenceError.INVALID_LICENCE_KEY;
            case 3: return STLicenceError.INVALID_LICENCE_FILE;
            case 4: return STLicenceError.LICENCE_DEACTIVATED;
            case 5: return STLicenceError.LICENCE_EXPIRED;
            case 6: return STLicenceError.ACTIVATION_LIMIT_REACHED;
            case 7: return STLicenceError.ACTIVATION_NOT_ALLOWED;
            case 8: return STLicenceError.CLIENT_INCOMPATIBLE;
            case 9: return STLicenceError.INTERNAL_SERVER_ERROR;
            case 10: return STLicenceError.INTERNAL_ERROR;
            case 11: return STLicenceError.CLIENT_HAS_NOT_YET_BEEN_ACTIVATED;
            case 12: return STLicenceError.LICENCE_FILE_COULD_NOT_BE_SAVED;
            case 13: return STLicenceError.LICENCE_FILE_COULD_NOT_BE_DELETED;
            case 14: return STLicenceError.NO_LICENCE_FILE_LOADED;
            case 15: return STLicenceError.CLIENT_IDS_COULD_NOT_BE_GENERATED;
            case 16: return STLicenceError.CLIENT_HAS_ALREADY_BEEN_ACTIVATED;
            // The negative connection codes -1..-10 sit just below 0 and well above -500..-505, so
            // the two negative ranges cannot overlap.
            case -1: return STLicenceError.INVALID_SOCKET;
            case -2: return STLicenceError.HOST_NOT_FOUND;
            case -3: return STLicenceError.NETWORK_DATABASE_ERROR;
            case -4: return STLicenceError.CONNECTION_TIMEDOUT;
            case -5: return STLicenceError.CONNECTION_REFUSED;
            case -6: return STLicenceError.SSL_GENERAL_ERROR;
            case -7: return STLicenceError.SSL_STREAM_ERROR;
            case -8: return STLicenceError.ADDRINFO_ERROR;
            case -9: return STLicenceError.SOCKET_COMMUNICATION_ERROR;
            case -10: return STLicenceError.SOCKET_ACCESS_ERROR;
            // An unknown code is not treated as success: UNDEFINED is distinct from NO_ERROR.
            default: return STLicenceError.UNDEFINED;
        }
    }
}
