/*
 * Collects the string identifiers under which the app's settings are stored and its preference
 * screens, categories and entries are addressed. They are grouped by area: timestamp and signature
 * options, drawing tools, email dispatch, logging, certificate details and creation, signature
 * fields, licensing, app info and third-party library entries. Most are const val, so their
 * strings are inlined into callers at compile time. The four folder keys are instead read from
 * FolderType when the object is first initialized and are exposed through getter functions. The
 * string value, not the constant name, identifies the entry: renaming a constant changes nothing
 * stored, but changing a value points every caller at a different entry.
 */
package de.melrobex.mobile.signosign.settings

import de.melrobex.mobile.signosign.enums.FolderType

object PreferenceKeys {


    /**
     * Key casing varies: screen and category keys such as CONFIG_TIMESTAMP_SCREEN and
     * TIMESTAMP_COLOR_CTGRY use snake_case, while option keys use camelCase. Copy the exact string
     * when matching one elsewhere rather than deriving it from the constant name.
     */
    const val CONFIG_TIMESTAMP_SCREEN = "config_timestamp_screen"
    const val ENABLE_TIME_STAMP = "enableTimeStamp"
    const val AUTO_SAVE = "autoSave"
    const val SAVE_BIO_DATA = "saveBioData"
    const val SIGNATURE_ADDITIONS = "signatureAdditions"
    const val INSERT_NAME_SIGNATURE = "insertNameToSignature"

    const val TIMESTAMP_COLOR = "timeStampColor"
    const val TIMESTAMP_COLOR_CTGRY = "timestamp_color_cat"

    /**
     * These cannot be const because FolderType.foldername is a runtime property. They are fixed
     * once when the object initializes, so they always equal what FolderType defines, and they
     * stay private so callers go through the getters below.
     */
    private val DOCUMENTFOLDER_KEY = FolderType.Documents.foldername
    private val ARCHIVFOLDER_KEY = FolderType.Archive.foldername
    private val TEMPLATESFOLDER_KEY = FolderType.Templates.foldername
    private val LOGFOLDER_KEY = FolderType.Log.foldername

    /**
     * Drawing settings are kept per tool, with pencil and marker each having their own color,
     * width and opacity key.
     */
    const val SELECTED_DRAWING_TOOL = "selected_drawing_tool"
    const val DRAWING_PENCIL_COLOR = "drawing_pencil_color"
    const val DRAWING_PENCIL_WIDTH = "drawing_pencil_width"
    const val DRAWING_PENCIL_OPACITY = "drawing_pencil_opacity"
    const val DRAWING_MARKER_COLOR = "drawing_marker_color"
    const val DRAWING_MARKER_WIDTH = "drawing_marker_width"
    const val DRAWING_MARKER_OPACITY = "drawing_marker_opacity"

    /**
     * EMAIL_DISPATCH is stored under "email_use_smtp", so the constant and key names differ;
     * search by the string when tracing where it is read.
     */
    const val EMAIL_DISPATCH = "email_use_smtp"
    const val EMAIL_SENDER = "email_sender"
    const val EMAIL_RECEIVER = "email_receiver"
    const val EMAIL_SUBJECT = "email_subject"
    const val EMAIL_MESSAGE = "email_message"
    const val EMAIL_MESSAGE_TEXT = "email_message_text"
    const val EMAIL_SMTP_SERVER = "email_smtp_server"
    const val EMAIL_USERNAME = "email_username"
    const val EMAIL_PASSWORD = "email_password"
    const val EMAIL_PORT = "email_port"
    const val EMAIL_USE_SSL = "email_use_ssl"
    const val EMAIL_VERIFICATION = "email_verification"
    const val WORKING_FOLDERS = "workingFolders"
    const val LOG_FOLDER = "logFolder"

    const val LOGGING = "logging"
    const val LOGGING_ENABLE = "loggingEnable"
    const val LOGGING_LEVEL = "loggingLevel"
    const val LOGGING_OPTIONS = "loggingOptions"
    const val SHOW_TOOLBAR = "showToolbar"
    const val PEN_ONLY = "penOnly"
    const val PEN_COLOR = "penColor"
    const val AUTOMATIC_EMAIL = "automaticEmail"
    const val SHARING_CONFIG = "sharingConfig"

    const val LICENCING = "licencing"
    const val CERT_VALIDITY_FROM = "cert_validity_from"
    const val CERT_VALIDITY_UNTIL = "cert_validity_until"
    const val CERT_COUNTRY = "cert_country"
    const val CERT_LOCALITY = "cert_locality"
    const val CERT_EMAIL = "cert_email"
    const val CERT_CITY = "cert_city"
    const val CERT_COMPONY = "cert_company"
    const val CERT_SERIAL_NR = "cert_serial_nr"
    const val CERT_ISSUED_FOR = "cert_issued_for"
    const val CERT_ISSUER = "cert_issuer"
    const val CERT_KEY_LENGTH = "cert_key_length"

    /**
     * The CERT_CREATE_* strings share the "cert_create_" prefix, so they never collide with the
     * CERT_* keys above even where the field matches, for example "cert_email" versus
     * "cert_create_email".
     */
    const val CERT_CREATE_NAME = "cert_create_name"
    const val CERT_CREATE_COMPANY = "cert_create_company"
    const val CERT_CREATE_COUNTRY = "cert_create_country"
    const val CERT_CREATE_EMAIL = "cert_create_email"
    const val CERT_CREATE_CITY = "cert_create_city"
    const val CERT_CREATE_DETAILS = "cert_create_details"
    const val CERT_CREATE_LOCATION = "cert_create_location"
    const val CERT_CREATE_KEY_LENGTH = "cert_create_key_length"
    const val CERT_CREATE_VALIDITY_PERIOD = "cert_create_validity_period"

    const val BIO_CERTIFICATE = "bioCertificate"
    const val SIGNATURE_CERTIFICATE = "signatureCertificate"
    const val SELECT_PKCS12_FILE = "pkcs12_file_select"
    const val NO_CERT_DESC = "no_cert_desc"
    const val PASSWORD = "password"
    const val PASSWORD_TWICE = "password_twice"
    /**
     * In these two strings the verb comes last ("cert_create", "cert_delete") even though the
     * constant names put it first.
     */
    const val CREATE_CERTIFICATE = "cert_create"
    const val DELETE_CERTIFICATE = "cert_delete"

    const val CREATE_SIGNFIELD_OPT = "create_sigfield_opt"
    const val CREATE_SIGNFIELD_SCREEN = "create_signfield_screen"
    const val CREATE_SIGNFIELD = "createSignField"
    const val CREATE_AUTO_SIGNFIELDS = "createAutoSignFields"

    const val LICENCE_AGREEMENT = "licence_agreement"
    const val LICENCE_KEY = "licence_key"
    const val LICENCE_CREATE = "licence_create"
    const val LICENCE_UPDATE = "licence_update"
    const val LICENCE_RELEASE = "licence_release"
    const val LIC_ACTIVATION_NR = "lic_activation_nr"
    const val LIC_CUSTOMER_NUMBER = "lic_customer_nr"
    const val LIC_COMPANY_NAME = "lic_company_name"
    const val LIC_TYPE = "lic_type"
    const val LIC_DESC = "lic_desc"
    const val LIC_INFO_CATEGORY = "licence_infos"
    const val LIC_PURCHASED_ON_DATE = "lic_purchased_on_date"
    const val LIC_LAST_UPDATE_DATE = "lic_last_update_date"
    const val LIC_RESELLER = "lic_reseller"
    const val LIC_MAINTENANCE_CONTRACT = "lic_maintenance_contract"
    const val LIC_OFFLINE_USAGE = "lic_offline_usage"
    const val LOGGING_SCREEN = "config_logging_screen"

    const val APP_INFO = "app_info"
    const val PRIVACY_STATEMENT = "privacy_statement"
    const val LICENCES_INFO = "licences_info"
    const val PRIVACY_STATEMENT_INFO = "privacy_statement_info"
    const val SOFTWARE_VERSION = "software_version"

    /**
     * Each string is the lowercase snake_case name of one third-party library, such as Spongy
     * Castle, Glide, PDFium, OpenSSL or Boost.
     */
    const val LICENCE_SPONGYCASTLE = "spongycastle"
    const val LICENCE_COLOR_PICKER = "color_picker"
    const val LICENCE_ANDROID_IMAGE_PICKER = "android_image_picker"
    const val LICENCE_ANDROID_ZOOM_VIEW = "android_zoom_view"
    const val LICENCE_GLIDE = "glide"
    const val LICENCE_GLIDE_BITMAP_POOL = "glide_bitmap_pool"
    const val LICENCE_PDFIUM = "pdfium"
    const val LICENCE_JAKARTA_ACTIVATION = "jakarta_activation"
    const val LICENCE_OPENSSL = "openssl"
    const val LICENCE_JAKARTA_MAIL = "jakarta_mail"
    const val LICENCE_BOOST = "boost"

    const val START_AUTOMATIC_SIGNING = "startAutomaticSigning"
    const val LOCK_FORM_FIELDS_CONFIG = "lockFormFieldsConfig"
    const val SETTINGS_PASSWORD = "settingsPassword"
    const val BRING_IMAGES = "bringImages"
    const val CAPTURE_IMAGES = "captureImages"
    const val CAPTURE_LOCATION = "captureLocation"
    const val SEARCH_TERM = "searchTerm"

    /**
     * Each getter returns the folder name captured at initialization, so it gives the same string
     * on every call for the life of the process.
     */
    fun getDOCUMENTFOLDER_KEY(): String {
        return DOCUMENTFOLDER_KEY
    }

    fun getARCHIVFOLDER_KEY(): String {
        return ARCHIVFOLDER_KEY
    }

    fun getTEMPLATESFOLDER_KEY(): String {
        return TEMPLATESFOLDER_KEY
    }

    fun getLOGFOLDER_KEY(): String {
        return LOGFOLDER_KEY
    }
}
