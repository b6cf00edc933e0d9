/*
 * Displays one licence text in a WebView, chosen by the LicenceContent passed to the constructor.
 * onCreateView inflates the layout, picks a page title string and a bundled HTML asset URL for
 * that entry, sends the title to the host through SettingsCommunicationListener, and loads the
 * URL. The listener is set in onAttach, which runs before onCreateView, and cleared in onDetach. A
 * host that lacks the interface makes onAttach throw.
 */
package de.melrobex.mobile.signosign.settings.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import androidx.fragment.app.Fragment

import de.melrobex.mobile.signosign.R
import de.melrobex.mobile.signosign.settings.SettingsCommunicationListener

import java.util.Locale

class LicenceContentFragment(
    private val settingsPage: LicenceContent
) : Fragment() {

    private var communicationListener: SettingsCommunicationListener? = null

    /**
     * The background is painted because LicencesInfoFragment adds this fragment on top of the
     * settings container instead of replacing the list. Without a background, the screen beneath
     * would show through.
     */
    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setBackgroundColor(resources.getColor(R.color.base_background_color, null))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.licence_info_text_fragment, container, false)

        val webView = view.findViewById<WebView>(R.id.webView)

        // Only the language part of the default locale is used. For example, de_AT gives de, which
        // selects the German agreement. Any language other than de or en falls back to the English
        // GB file.
        val currentLocale = Locale.getDefault()
        val currentLanguage = currentLocale.language

        var licenceHtmlUrl = ""
        var pageTitle = ""
        // Every current LicenceContent entry has its own branch, so pageTitle and licenceHtmlUrl
        // are always replaced before they are used.
        when (settingsPage) {
            LicenceContent.LICENCE_AGREEMENT -> {
                pageTitle = getString(R.string.end_user_licence_agreement)
                // Only the licence agreement is localized; every other licence has a single file.
                licenceHtmlUrl = when (currentLanguage) {
                    "de" -> { // DE
                        "file:///android_asset/license-agreement-de_DE.html"
                    }

                    "en" -> { // GB
                        "file:///android_asset/license-agreement-en_GB.html"
                    }

                    else -> "file:///android_asset/license-agreement-en_GB.html"
                }
            }

            LicenceContent.PDFIUM -> {
                pageTitle = getString(R.string.pdfium_android)
                licenceHtmlUrl = "file:///android_asset/licence_pdfium_android.html"
            }

            LicenceContent.GLIDE_BITMAP_POOL -> {
                pageTitle = getString(R.string.glide_bitmap_pool)
                licenceHtmlUrl = "file:///android_asset/licence_glide_bitmap_pool.html"
            }

            LicenceContent.ANDROID_ZOOM_VIEW -> {
                pageTitle = getString(R.string.android_zoom_view)
                licenceHtmlUrl = "file:///android_asset/licence_android_zoomview.html"
            }

            LicenceContent.OPENSSL -> {
                pageTitle = getString(R.string.openssl)
                licenceHtmlUrl = "file:///android_asset/licence_openssl.html"
            }

            LicenceContent.BOOST -> {
                pageTitle = getString(R.string.boost)
                licenceHtmlUrl = "file:///android_asset/licence_boost.html"
            }

            LicenceContent.SPONGYCASTLE -> {
                pageTitle = getString(R.string.spongycastle)
                licenceHtmlUrl = "file:///android_asset/licence_spongycastle.html"
            }

            LicenceContent.COLOR_PICKER -> {
                pageTitle = getString(R.string.color_picker)
                licenceHtmlUrl = "file:///android_asset/licence_colorpicker.html"
            }

            LicenceContent.ANDROID_IMAGE_PICKER -> {
                pageTitle = getString(R.string.android_image_picker)
                licenceHtmlUrl = "file:///android_asset/licence_android_image_picker.html"
            }

            LicenceContent.GLIDE -> {
                pageTitle = getString(R.string.glide_title)
                licenceHtmlUrl = "file:///android_asset/licence_glide.html"
            }

            LicenceContent.JAKARTA_MAIL -> {
                pageTitle = getString(R.string.jakarta_mail)
                licenceHtmlUrl = "file:///android_asset/licence_jakarta_mail.html"
            }

            LicenceContent.JAKARTA_ACTIVATION -> {
                pageTitle = getString(R.string.jakarta_activation)
                licenceHtmlUrl = "file:///android_asset/licence_jakarta_activation.html"
            }
        }

        // The listener is non-null here because onAttach, which precedes onCreateView, either
        // stored it or threw.
        communicationListener!!.changePageTitle(pageTitle)

        webView.loadUrl(licenceHtmlUrl)

        return view
    }

    /**
     * Throwing here fails at attach time, before any lifecycle callback tries to update the title.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.communicationListener = if (context is SettingsCommunicationListener) {
            context
        } else {
            throw RuntimeException("$context must implement CommunicationListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        this.communicationListener = null
    }
}
