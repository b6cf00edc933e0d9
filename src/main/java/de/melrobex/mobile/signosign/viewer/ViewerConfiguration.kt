/*
 * Wraps a SharedPreferences instance in typed getters for viewer settings, plus getter and setter
 * pairs for the drawing tools. Each property reads the preferences again on every access and falls
 * back to a fixed default, so a value changed elsewhere shows up at the next read. All setters go
 * through three private helpers that stage one key per call and commit it with apply. apply
 * updates the in-memory preferences at once and writes to storage in the background, and the
 * matching getters read the same keys.
 */
package de.melrobex.mobile.signosign.viewer

import android.content.SharedPreferences
import android.graphics.Color

import de.melrobex.mobile.signosign.settings.PreferenceValues

class ViewerConfiguration(private var sharedPreferences: SharedPreferences) {

    /**
     * The string options default to the value strings of the PreferenceValues enums, so a missing
     * key reads as that enum's default choice instead of null.
     */
    val captureImages: String?
        get() = sharedPreferences.getString("captureImages", PreferenceValues.CaptureImages.SELECT_DIALOG.value)


    val bringImages: String?
        get() = sharedPreferences.getString("bringImages", PreferenceValues.BringImages.SELECT_DIALOG.value)

    val lockFormFieldsConfig: String?
        get() = sharedPreferences.getString("lockFormFieldsConfig", PreferenceValues.LockFormFieldsConfig.COMPLETED_AND_DEFINED.value)

    /**
     * Reads the key sharingConfig, which differs from the property name, so whatever writes this
     * setting must use that exact key.
     */
    val shareConfig: String?
        get() = sharedPreferences.getString("sharingConfig", PreferenceValues.ShareConfig.ALWAYS_AVAILABLE.value)

    val isShowToolbarOn: Boolean
        get() = sharedPreferences.getBoolean("showToolbar", false)

    val isPenOnlyOn: Boolean
            get() = sharedPreferences.getBoolean("penOnly", false)

    val isSaveBioDataOn: Boolean
            get() = sharedPreferences.getBoolean("saveBioData", false)

    val isStartAutomaticSigningOn: Boolean
            get() = sharedPreferences.getBoolean("startAutomaticSigning", false)

    val isCaptureLocationOn: Boolean
            get() = sharedPreferences.getBoolean("captureLocation", false)

    val isAutomaticallySaveOn: Boolean
            get() = sharedPreferences.getBoolean("autoSave", false)

    val isCreateAutoSignFieldsOn: Boolean
            get() = sharedPreferences.getBoolean("createSignField", false)

    /**
     * An unset search term reads as an empty string, not null.
     */
    val searchTermForCreateAutoSignField: String?
            get() = sharedPreferences.getString("searchTerm", "")

    val isTimeStampEnabled: Boolean
            get() = sharedPreferences.getBoolean("enableTimeStamp", false)

    val isInsertNameToSignatureEnabled: Boolean
            get() = sharedPreferences.getBoolean("insertNameToSignature", false)

    /**
     * Colors are packed ARGB ints, the same form as Color.BLACK, and both of these default to
     * black when no value is stored.
     */
    val signaturePenColor: Int
            get() = sharedPreferences.getInt("penColor", Color.BLACK)

    val timestampColor: Int
            get() = sharedPreferences.getInt("timeStampColor", Color.BLACK)

    /**
     * This is a function rather than a property, but it still reads the flag fresh on every call.
     */
    fun enabledEmailDispatchDuringArchive(): Boolean {
        return sharedPreferences.getBoolean("email_use_smtp", false)
    }

    val emailUsername: String?
            get() = sharedPreferences.getString("email_username", "")

    val emailSender: String?
            get() = sharedPreferences.getString("email_sender", "")

    val emailReceiver: String?
            get() = sharedPreferences.getString("email_receiver", "")

    val emailSubject: String?
            get() = sharedPreferences.getString("email_subject", "")

    val emailSMTPServer: String?
            get() = sharedPreferences.getString("email_smtp_server", "")

    /**
     * The port is stored as a string and parsed here. "587" yields 587, while a missing key, an
     * empty string or text such as "abc" makes toIntOrNull return null, so the result is 0.
     */
    val emailSMTPPort: Int
            get() = sharedPreferences.getString("email_port", "")?.toIntOrNull() ?: 0

    val emailUserPassword: String?
            get() = sharedPreferences.getString("email_password", "")

    val emailMessageText: String?
            get() = sharedPreferences.getString("email_message_text", "")

    fun enabledSSLUsing(): Boolean {
        return sharedPreferences.getBoolean("email_use_ssl", false)
    }

    fun getDrawingPencilColor(): Int {
        return sharedPreferences.getInt("drawing_pencil_color", Color.BLACK)

    }

    /**
     * Writes the key that getDrawingPencilColor reads, so a later get returns newColor even before
     * the background disk write finishes.
     */
    fun setDrawingPencilColor(newColor: Int) {
        setPermissionInt(newColor, "drawing_pencil_color")
    }

    fun getDrawingPencilWidth(): Float {
        return sharedPreferences.getFloat("drawing_pencil_width",
                1.0f)
    }

    fun setDrawingPencilWidth(newWidth: Float) {
        setPermissionFloat(newWidth, "drawing_pencil_width")
    }

    fun getDrawingPencilOpacity(): Int {
        return sharedPreferences.getInt("drawing_pencil_opacity",
                10)
    }

    fun setDrawingPencilOpacity(newAlpha: Int) {
        setPermissionInt(newAlpha, "drawing_pencil_opacity")
    }

    fun getDrawingMarkerColor(): Int {
        return sharedPreferences.getInt("drawing_marker_color", Color.BLUE)
    }

    fun setDrawingMarkerColor(newColor: Int) {
        setPermissionInt(newColor, "drawing_marker_color")
    }

    fun getDrawingMarkerWidth(): Float {
        return sharedPreferences.getFloat("drawing_marker_width",
                3.0f)
    }

    fun setDrawingMarkerWidth(newWidth: Float) {
        setPermissionFloat(newWidth, "drawing_marker_width")
    }

    fun getDrawingMarkerOpacity(): Int {
        return sharedPreferences.getInt("drawing_marker_opacity",
                3)
    }

    fun setDrawingMarkerOpacity(newAlpha: Int) {
        setPermissionInt(newAlpha, "drawing_marker_opacity")
    }

    /**
     * Defaults to the literal "MARKER" when no tool was saved, and setSelectedDrawingTool stores
     * the given name unchanged.
     */
    fun getSelectedDrawingTool(): String? {
        return sharedPreferences.getString("selected_drawing_tool",
                "MARKER")
    }

    fun setSelectedDrawingTool(drawingButtonName: String) {
        setPermissionString(drawingButtonName, "selected_drawing_tool")
    }

    /**
     * Each call opens its own editor, puts a single value and applies it. apply reports no result,
     * so callers get no signal if the write to storage fails.
     */
    private fun setPermissionInt(value: Int, key: String) {
        val edit = sharedPreferences.edit()
        if (edit != null) {
            edit.putInt(key, value)
            edit.apply()
        }
    }

    private fun setPermissionFloat(value: Float, key: String) {
        val edit = sharedPreferences.edit()
        if (edit != null) {
            edit.putFloat(key, value)
            edit.apply()
        }
    }

    private fun setPermissionString(value: String, key: String) {
        val edit = sharedPreferences.edit()
        if (edit != null) {
            edit.putString(key, value)
            edit.apply()
        }
    }
}
