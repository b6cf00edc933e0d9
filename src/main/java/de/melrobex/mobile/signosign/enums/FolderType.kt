/*
 * Kinds of folder, each paired with a fixed lowercase string name.
 */
package de.melrobex.mobile.signosign.enums

enum class FolderType(val foldername:String) {
    Archive("achivefolder"),
    Documents("documentfolder"),
    Templates("templatefolder"),
    Log("logfolder");
}
