/*
 * Names the three settings screens: base settings, working folders and logging configuration.
 */
package de.melrobex.mobile.signosign

enum class ShowSettingsFragment {
    BASE_SETTING_FRAGMENT,
    WORKING_FOLDER_FRAGMENT,
    LOGGING_CONFIG_FRAGMENT
}
