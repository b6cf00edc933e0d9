/*
 * Shows the privacy notice in a WebView from a bundled HTML asset chosen by the device language,
 * optionally with a toolbar that carries confirm and cancel menu items. In toolbar mode the host
 * must implement PrivacyConfirmationListener; confirm stores "privacy_statement" = true in the
 * default SharedPreferences and then notifies the host, while cancel only shows a message dialog.
 * Without the toolbar the page is read-only and needs no listener or menu.
 */
package de.melrobex.mobile.signosign.settings.fragments

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuHost
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.preference.PreferenceManager

import de.melrobex.mobile.signosign.R
import de.melrobex.mobile.signosign.util.CommonUtils
import de.melrobex.mobile.signosign.viewer.dialogs.MessageDialog

import java.util.Locale

class PrivacyStatementFragment() : Fragment() {

    // The flag lives in the arguments, so the fragment manager can rebuild the page after a
    // recreation through the constructor without arguments.
    constructor(withToolbar: Boolean) : this() {
        arguments = Bundle().apply { putBoolean("withToolbar", withToolbar) }
    }

    /**
     * Read from the arguments each time, because onAttach needs it before any view exists.
     */
    private val withToolbar: Boolean get() = requireArguments().getBoolean("withToolbar")

    /**
     * Set in onCreateView; until then setPermission would write nothing.
     */
    private var prefs: SharedPreferences? = null
    private var confirmationListener: PrivacyConfirmationListener? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Both layouts must hold a view with id webView, and the toolbar layout one with id
        // toolbar, or the non-null lookups below fail.
        val layout = if (withToolbar) {
            R.layout.licence_with_toolbar_fragment
        } else {
            R.layout.licence_info_text_fragment
        }
        val view = inflater.inflate(layout, container, false)
        prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity())

        val webView: WebView = view.findViewById(R.id.webView)
        // Only the language code "de" picks the German file; every other language gets the en_GB
        // file.
        val language: String = Locale.getDefault().language
        if (language == "de") {
            webView.loadUrl("file:///android_asset/privacy-notice-de_DE.html")
        } else {
            webView.loadUrl("file:///android_asset/privacy-notice-en_GB.html")
        }
        if (withToolbar) {
            val toolbar: Toolbar = view.findViewById(R.id.toolbar)
            (activity as? AppCompatActivity)?.setSupportActionBar(toolbar)
            (activity as? AppCompatActivity)?.supportActionBar?.apply {
                setDisplayHomeAsUpEnabled(false)
                setDisplayShowTitleEnabled(false)
            }
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setBackgroundColor(resources.getColor(R.color.base_background_color, null))
        if (withToolbar) {
            val menuHost: MenuHost = requireActivity()
            // Bound to the view lifecycle at RESUMED, so the items are added while the view is
            // resumed and removed when it pauses or is destroyed.
            menuHost.addMenuProvider(
                object : MenuProvider {
                    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                        menuInflater.inflate(R.menu.privacy_statement_menu, menu)
                        val menuItem = menu.findItem(R.id.action_confirm)
                        CommonUtils.setMenuItemTitleColorToAppColor(menuItem, requireContext())
                        val cancelItem = menu.findItem(R.id.action_cancel)
                        CommonUtils.setMenuItemTitleColorToAppColor(cancelItem, requireContext())
                    }

                    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                        return when (menuItem.itemId) {
                            R.id.action_confirm -> {
                                // apply updates the in-memory preferences at once, so the host
                                // sees the flag as true inside onPrivacyConfirmed.
                                setPermission()
                                confirmationListener?.onPrivacyConfirmed()
                                true
                            }

                            R.id.action_cancel -> {
                                // Cancelling stores nothing and leaves the page open.
                                showErrorDialog()
                                true
                            }
                            else -> false
                        }
                    }
                }, viewLifecycleOwner, Lifecycle.State.RESUMED
            )
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only toolbar mode can confirm, so only it requires the host listener.
        if (withToolbar) {
            if (context is PrivacyConfirmationListener) {
                confirmationListener = context
            } else {
                throw RuntimeException("$context must implement CommunicationListener")
            }
        }
    }

    private fun setPermission() {
        val editor = prefs?.edit()
        editor?.putBoolean("privacy_statement", true)
        editor?.apply()
    }

    private fun showErrorDialog() {
        MessageDialog(
            requireActivity(),
            MessageDialog.ButtonType.NEGATIVE,
            resources.getString(R.string.privacy_statement_on_cancel_title),
            resources.getString(R.string.privacy_statement_on_cancel_message),
            null,
            messageReason = MessageDialog.MessageReason.NO_REASON
        ).show()
    }
}
