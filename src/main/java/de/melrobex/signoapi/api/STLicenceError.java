package de.melrobex.signoapi.api;

/**
 * Callers receive these through STLicenceException.getLicenceError and
 * STLicenceResult.getLicenceError. NO_ERROR is the only constant documented as a valid licence.
 */
public enum STLicenceError
{
    /**
     * Licence is valid
     */
    NO_ERROR,

    /**
     * Generic internal error
     */
    INTERNAL_GENERIC_ERROR,
    /**
     * Licence was not activated before and is now expired
     */
    ACTIVATION_EXPIRED,
    /**
     * Software maintenance date has expired
     */
    SOFTWARE_MAINTENANCE_EXPIRED,
    /**
     * The purchase date has expired
     */
    PURCHASED_DATE_EXPIRED,
    /**
     * Licence feature is invalid
     */
    INVALID_FEATURE,
    /**
     * Licence application id is invalid
     */
    INVALID_APPLICATION_ID,
    /**
     * One or more input parameters are invalid
     */
    INVALID_PARAMETER,
    /**
     * Licence key is not valid
     */
    INVALID_LICENCE_KEY,
    /**
     * Licence file is not valid
     */
    INVALID_LICENCE_FILE,
    /**
     * Licence was deactivated
     */
    LICENCE_DEACTIVATED,
    /**
     * Licence is expired
     */
    LICENCE_EXPIRED,
    /**
     * Maximum number of activations is reached
     */
    ACTIVATION_LIMIT_REACHED,
    /**
     * Activation is not allowed
     */
    ACTIVATION_NOT_ALLOWED,
    /**
     * Client is incompatible
     */
    CLIENT_INCOMPATIBLE,
    /**
     * Internal server error
     */
    INTERNAL_SERVER_ERROR,
    /**
     * Internal error
     */
    INTERNAL_ERROR,
    /**
     * Client has not yet been activated
     */
    CLIENT_HAS_NOT_YET_BEEN_ACTIVATED,

    /**
     * Licence file could not be saved or deleted, or no licence file is loaded
     **/
    LICENCE_FILE_COULD_NOT_BE_SAVED,
    /**
     * Covered by the comment above, together with LICENCE_FILE_COULD_NOT_BE_SAVED and
     * NO_LICENCE_FILE_LOADED.
     */
    LICENCE_FILE_COULD_NOT_BE_DELETED,
    NO_LICENCE_FILE_LOADED,

    /**
     * Client ids could not be generated
     */
    CLIENT_IDS_COULD_NOT_BE_GENERATED,

    /**
     * Connection errors
     */
    INVALID_SOCKET,
    /**
     * The values from here through SOCKET_ACCESS_ERROR fall under the connection-errors comment
     * above INVALID_SOCKET.
     */
    HOST_NOT_FOUND,
    NETWORK_DATABASE_ERROR,
    CONNECTION_TIMEDOUT,
    CONNECTION_REFUSED,
    SSL_GENERAL_ERROR,
    SSL_STREAM_ERROR,
    ADDRINFO_ERROR,
    SOCKET_COMMUNICATION_ERROR,
    SOCKET_ACCESS_ERROR,
    CLIENT_HAS_ALREADY_BEEN_ACTIVATED,
    UNDEFINED
}
