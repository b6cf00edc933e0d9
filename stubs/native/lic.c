/*
 * Stand-in for the native licensing library libLic that
 * de.melrobex.licencingclient.STLicencingClient loads through JNA (interface
 * de.melrobex.licencingclient.jnabridge.STNativeLicencingAdapter). It exports every function of that
 * interface and keeps what the setters hand it. It never grants a licence:
 *  - LoadLicenseFile / UpdateLicenseFile send their request (PUT, form-encoded) through the HTTP callback
 *    registered by the app (STHttpRequestInfoCallbackImpl does the HTTP) to the licence server named by
 *    the environment variable LIC_SERVER_URL (e.g. http://127.0.0.1:8123), read the answer the app hands
 *    back through setLicenceServiceResponse and turn it into a refusal code: a refusal by the server, a
 *    connection error, or, for any licence file the server might send, INVALID_LICENCE_FILE (this
 *    stand-in has nothing to verify a licence file with, so it accepts none);
 *  - ReturnActivation refuses (no activation is ever held), GetLicenseFile has no file;
 *  - GetErrorString gives the text for its codes.
 * Result codes: 0 ok, 1..16 licence codes, -1..-10 connection codes (licence.LicenceErrorMapper).
 * Built by android-res.sh with gcc into <classes>/linux-x86-64/ or linux-aarch64/, where JNA finds it.
 */
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <wchar.h>

#define EXPORT __attribute__((visibility("default")))

enum {
    LIC_OK = 0,
    LIC_INVALID_PARAMETER = 1,
    LIC_INVALID_LICENCE_KEY = 2,
    LIC_INVALID_LICENCE_FILE = 3,
    LIC_LICENCE_DEACTIVATED = 4,
    LIC_LICENCE_EXPIRED = 5,
    LIC_ACTIVATION_LIMIT_REACHED = 6,
    LIC_ACTIVATION_NOT_ALLOWED = 7,
    LIC_CLIENT_INCOMPATIBLE = 8,
    LIC_INTERNAL_SERVER_ERROR = 9,
    LIC_INTERNAL_ERROR = 10,
    LIC_CLIENT_NOT_ACTIVATED = 11,
    LIC_FILE_NOT_SAVED = 12,
    LIC_FILE_NOT_DELETED = 13,
    LIC_NO_LICENCE_FILE_LOADED = 14,
    LIC_CLIENT_IDS_NOT_GENERATED = 15,
    LIC_CLIENT_ALREADY_ACTIVATED = 16
};

/* errorType of the service response (LicenceServiceResponse) */
enum { RESP_UNDEFINED = 0, RESP_NO_ERROR = 1, RESP_HTTP_ERROR = 2, RESP_OTHER_ERROR = 3 };

/* info requests (STLicencingClient GET_* constants) */
enum { REQ_UNIQUE_ID = 1, REQ_LICENSE_FILE_PATH = 2, REQ_OS_ARCHITECTURE = 3, REQ_OS_VERSION = 4,
       REQ_LICENSE_CONFIG_FILE_PATH = 5, REQ_LOCALE = 6 };

typedef void (*logging_cb)(int level, const wchar_t *msg);
typedef void (*http_cb)(const char *body, const char *host, const char *url, const char *method);
typedef void (*info_cb)(int type);

typedef struct { const char *result; int resultCode; int errorType; int mappedResultCode; } LicenceServiceResponse;
typedef struct { const char *language; const char *country; } LocaleInfo;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static logging_cb log_callback;
static http_cb http_callback;
static info_cb info_callback;
static int transfer_system_info;
static char *licence_file_path, *licence_config_file_path, *os_version, *unique_id, *os_architecture;
static char *language, *country;
static char *product_id, *product_version;
/* the last answer handed back through setLicenceServiceResponse */
static int response_received;
static char *response_result;
static int response_code, response_type, response_mapped;

static void keep(char **field, const char *value) {
    pthread_mutex_lock(&lock);
    free(*field);
    *field = value ? strdup(value) : NULL;
    pthread_mutex_unlock(&lock);
}

/* UTF-8 -> wchar_t (UTF-32) */
static wchar_t *to_wide(const char *s) {
    size_t n = strlen(s), i = 0, o = 0;
    wchar_t *w = malloc((n + 1) * sizeof(wchar_t));
    while (i < n) {
        unsigned char c = (unsigned char) s[i];
        int extra = c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : c >= 0xC0 ? 1 : 0;
        wchar_t cp = extra == 3 ? (c & 0x07) : extra == 2 ? (c & 0x0F) : extra == 1 ? (c & 0x1F) : c;
        i++;
        for (int k = 0; k < extra && i < n; k++, i++) cp = (cp << 6) | ((unsigned char) s[i] & 0x3F);
        w[o++] = cp;
    }
    w[o] = 0;
    return w;
}

/* wchar_t (UTF-32) -> UTF-8 */
static char *to_utf8(const wchar_t *w) {
    size_t n = w ? wcslen(w) : 0, o = 0;
    char *s = malloc(n * 4 + 1);
    for (size_t i = 0; i < n; i++) {
        unsigned int cp = (unsigned int) w[i];
        if (cp < 0x80) { s[o++] = (char) cp; }
        else if (cp < 0x800) { s[o++] = (char) (0xC0 | (cp >> 6)); s[o++] = (char) (0x80 | (cp & 0x3F)); }
        else if (cp < 0x10000) { s[o++] = (char) (0xE0 | (cp >> 12)); s[o++] = (char) (0x80 | ((cp >> 6) & 0x3F));
                                 s[o++] = (char) (0x80 | (cp & 0x3F)); }
        else { s[o++] = (char) (0xF0 | (cp >> 18)); s[o++] = (char) (0x80 | ((cp >> 12) & 0x3F));
               s[o++] = (char) (0x80 | ((cp >> 6) & 0x3F)); s[o++] = (char) (0x80 | (cp & 0x3F)); }
    }
    s[o] = 0;
    return s;
}

/* level 0 = finest, 1 = warning, 2 = severe (STLicencingClient's mapping) */
static void lic_log(int level, const char *format, ...) {
    char text[1024];
    va_list args;
    va_start(args, format);
    vsnprintf(text, sizeof text, format, args);
    va_end(args);
    if (log_callback) {
        wchar_t *w = to_wide(text);
        log_callback(level, w);
        free(w);
    }
}

/* appends "&name=value" (form-urlencoded) to the body */
static void append_param(char **body, size_t *len, const char *name, const char *value) {
    static const char hex[] = "0123456789ABCDEF";
    const char *v = value ? value : "";
    size_t need = *len + strlen(name) + strlen(v) * 3 + 3;
    *body = realloc(*body, need);
    char *p = *body + *len;
    if (*len) *p++ = '&';
    p += sprintf(p, "%s=", name);
    for (const unsigned char *c = (const unsigned char *) v; *c; c++) {
        if ((*c >= 'a' && *c <= 'z') || (*c >= 'A' && *c <= 'Z') || (*c >= '0' && *c <= '9')
                || *c == '-' || *c == '_' || *c == '.' || *c == '~') *p++ = (char) *c;
        else { *p++ = '%'; *p++ = hex[*c >> 4]; *p++ = hex[*c & 15]; }
    }
    *p = 0;
    *len = (size_t) (p - *body);
}

/* asks the app for the system information it hands over through the setters */
static void request_infos(void) {
    if (!info_callback) return;
    info_callback(REQ_LICENSE_FILE_PATH);
    info_callback(REQ_LICENSE_CONFIG_FILE_PATH);
    if (transfer_system_info) {
        info_callback(REQ_UNIQUE_ID);
        info_callback(REQ_OS_ARCHITECTURE);
        info_callback(REQ_OS_VERSION);
        info_callback(REQ_LOCALE);
    }
}

static char *request_body(const char *licence_key, int force) {
    char *body = NULL;
    size_t len = 0;
    pthread_mutex_lock(&lock);
    append_param(&body, &len, "productId", product_id);
    append_param(&body, &len, "version", product_version);
    append_param(&body, &len, "licenceKey", licence_key);
    append_param(&body, &len, "force", force ? "1" : "0");
    if (transfer_system_info) {
        append_param(&body, &len, "clientId", unique_id);
        append_param(&body, &len, "osVersion", os_version);
        append_param(&body, &len, "osArchitecture", os_architecture);
        append_param(&body, &len, "language", language);
        append_param(&body, &len, "country", country);
    }
    pthread_mutex_unlock(&lock);
    return body;
}

/*
 * Sends the request through the app's HTTP callback and turns the answer into a result code;
 * refusal is the code for a refusal by the server.
 */
static int send_request(const char *path, const char *body, int refusal) {
    if (!http_callback) {
        lic_log(2, "No HTTP request callback registered.");
        return LIC_INTERNAL_ERROR;
    }
    const char *host = getenv("LIC_SERVER_URL");
    if (!host) lic_log(1, "No licence server set (LIC_SERVER_URL).");
    pthread_mutex_lock(&lock);
    response_received = 0;
    pthread_mutex_unlock(&lock);

    lic_log(0, "PUT %s%s", host ? host : "", path);
    http_callback(body, host, path, "PUT");

    pthread_mutex_lock(&lock);
    int received = response_received, type = response_type, code = response_code, mapped = response_mapped;
    char *result = response_result ? strdup(response_result) : NULL;
    pthread_mutex_unlock(&lock);

    int status;
    if (!received) {
        lic_log(2, "No answer from the HTTP request callback.");
        status = LIC_INTERNAL_ERROR;
    } else if (type == RESP_NO_ERROR) {
        /* a licence file would need the vendor's verification, which this stand-in does not have */
        lic_log(2, "The licence file sent by the server cannot be verified.");
        status = LIC_INVALID_LICENCE_FILE;
    } else if (type == RESP_HTTP_ERROR) {
        lic_log(2, "The licence server refused the request: %s", result ? result : "");
        status = code >= 500 ? LIC_INTERNAL_SERVER_ERROR : refusal;
    } else {
        lic_log(2, "The licence request failed: %s (%d)", result ? result : "", mapped);
        status = (mapped <= -1 && mapped >= -10) ? mapped : LIC_INTERNAL_ERROR;
    }
    free(result);
    return status;
}

EXPORT int LoadLicenseFile(const wchar_t *productId, const wchar_t *version, const wchar_t *licenceKey, int force) {
    char *id = to_utf8(productId), *ver = to_utf8(version), *key = to_utf8(licenceKey);
    keep(&product_id, id);
    keep(&product_version, ver);
    request_infos();
    char *body = request_body(key, force);
    /* with a key this is an activation, without one a query of the licence */
    int status = key[0] ? send_request("/licence/activation", body, LIC_INVALID_LICENCE_KEY)
                        : send_request("/licence", body, LIC_CLIENT_NOT_ACTIVATED);
    free(body); free(id); free(ver); free(key);
    return status;
}

EXPORT int UpdateLicenseFile(int offline) {
    (void) offline;
    request_infos();
    char *body = request_body("", 0);
    int status = send_request("/licence/update", body, LIC_CLIENT_NOT_ACTIVATED);
    free(body);
    return status;
}

EXPORT int ReturnActivation(void) {
    lic_log(2, "There is no activation to return.");
    return LIC_CLIENT_NOT_ACTIVATED;
}

static const char *error_text(int code) {
    switch (code) {
        case LIC_OK: return "No error.";
        case LIC_INVALID_PARAMETER: return "One or more input parameters are invalid.";
        case LIC_INVALID_LICENCE_KEY: return "The licence key is not valid.";
        case LIC_INVALID_LICENCE_FILE: return "The licence file is not valid.";
        case LIC_LICENCE_DEACTIVATED: return "The licence was deactivated.";
        case LIC_LICENCE_EXPIRED: return "The licence has expired.";
        case LIC_ACTIVATION_LIMIT_REACHED: return "The maximum number of activations is reached.";
        case LIC_ACTIVATION_NOT_ALLOWED: return "The activation is not allowed.";
        case LIC_CLIENT_INCOMPATIBLE: return "The client is incompatible.";
        case LIC_INTERNAL_SERVER_ERROR: return "Internal server error.";
        case LIC_INTERNAL_ERROR: return "Internal error.";
        case LIC_CLIENT_NOT_ACTIVATED: return "The client has not yet been activated.";
        case LIC_FILE_NOT_SAVED: return "The licence file could not be saved.";
        case LIC_FILE_NOT_DELETED: return "The licence file could not be deleted.";
        case LIC_NO_LICENCE_FILE_LOADED: return "No licence file is loaded.";
        case LIC_CLIENT_IDS_NOT_GENERATED: return "The client ids could not be generated.";
        case LIC_CLIENT_ALREADY_ACTIVATED: return "The client has already been activated.";
        case -1: return "Invalid socket.";
        case -2: return "The licence server was not found.";
        case -3: return "Network database error.";
        case -4: return "The connection timed out.";
        case -5: return "The connection was refused.";
        case -6: return "SSL error.";
        case -7: return "SSL stream error.";
        case -8: return "Address information error.";
        case -9: return "Socket communication error.";
        case -10: return "Socket access error.";
        default: return NULL;
    }
}

/* size-then-fill: with no buffer only the length (in characters) is written to *ioLength */
EXPORT int GetErrorString(wchar_t *out, int *ioLength, int errorCode) {
    char unknown[64];
    const char *text = error_text(errorCode);
    if (!text) {
        snprintf(unknown, sizeof unknown, "Unknown error (%d).", errorCode);
        text = unknown;
    }
    wchar_t *w = to_wide(text);
    int len = (int) wcslen(w);
    if (!ioLength) { free(w); return LIC_INVALID_PARAMETER; }
    if (out) {
        int n = *ioLength < len ? *ioLength : len;
        wmemcpy(out, w, (size_t) n);
        out[n] = 0;
    }
    *ioLength = len;
    free(w);
    return LIC_OK;
}

EXPORT int GetLicenseFile(wchar_t *out, int *ioLength) {
    (void) out;
    if (ioLength) *ioLength = 0;
    lic_log(2, "No licence file is loaded.");
    return LIC_NO_LICENCE_FILE_LOADED;
}

EXPORT int SetLoggingCallback(logging_cb callback) { log_callback = callback; return LIC_OK; }
EXPORT void setHttpRequestInfoCallback(http_cb callback) { http_callback = callback; }
EXPORT void setLicencingInfoCallback(info_cb callback) { info_callback = callback; }
EXPORT int SetTransferSystemInformation(int transfer) { transfer_system_info = transfer; return LIC_OK; }
EXPORT void setLicenseFilePath(const char *path) { keep(&licence_file_path, path); }
EXPORT void setLicenseConfigFilePath(const char *path) { keep(&licence_config_file_path, path); }
EXPORT void setOSVersion(const char *version) { keep(&os_version, version); }
EXPORT void setUniqueId(const char *id) { keep(&unique_id, id); }
EXPORT void setOSArchitecture(const char *architecture) { keep(&os_architecture, architecture); }

EXPORT void setLicenceServiceResponse(LicenceServiceResponse response) {
    pthread_mutex_lock(&lock);
    free(response_result);
    response_result = response.result ? strdup(response.result) : NULL;
    response_code = response.resultCode;
    response_type = response.errorType;
    response_mapped = response.mappedResultCode;
    response_received = 1;
    pthread_mutex_unlock(&lock);
}

EXPORT void setLocaleInfo(LocaleInfo info) {
    keep(&language, info.language);
    keep(&country, info.country);
}
