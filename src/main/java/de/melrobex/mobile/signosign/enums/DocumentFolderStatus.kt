/*
 * Results of checking whether the document, archive, templates and log folders are configured and
 * exist.
 */
package de.melrobex.mobile.signosign.enums

enum class DocumentFolderStatus {
    DocumentFolderNotConfigured,
    ArchiveFolderNotConfigured,
    TemplatesFolderNotConfigured,
    DocumentFolderNotExist,
    ArchiveFolderNotExist,
    TemplatesFolderNotExist,
    OK,
    LogFolderNotExist,
    LogFolderNotConfigured;
}
