/*
 * Lists the licence pages the settings offer. Each value is the preference key that
 * LicencesInfoFragment looks up to attach a click handler, and LicenceContentFragment maps each
 * entry to a title and an HTML asset.
 */
package de.melrobex.mobile.signosign.settings.fragments

enum class LicenceContent(val value: String) {
    LICENCE_AGREEMENT(value = "licence_agreement"),
    PDFIUM(value = "pdfium"),
    GLIDE_BITMAP_POOL(value = "glide_bitmap_pool"),
    ANDROID_ZOOM_VIEW(value = "android_zoom_view"),
    OPENSSL(value = "openssl"),
    BOOST(value = "boost"),
    SPONGYCASTLE(value = "spongycastle"),
    COLOR_PICKER(value = "color_picker"),
    ANDROID_IMAGE_PICKER(value = "android_image_picker"),
    GLIDE(value = "glide"),
    JAKARTA_MAIL(value = "jakarta_mail"),
    JAKARTA_ACTIVATION(value = "jakarta_activation"),
}
