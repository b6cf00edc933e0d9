/*
 * Shows a dialog that hosts a CertCreateFragment for entering a new signing certificate, and
 * passes that fragment's callbacks on to CertificateManager and SigningCertGenerationListener.
 * onCreate picks a full-screen style on non-tablets. onCreateView inflates the layout, makes its
 * toolbar the activity's action bar and adds the embedded fragment with this dialog as its
 * listener. The progress bar is shared state across the lifecycle: it is hidden at creation, shown
 * when a menu item is selected, and hidden again when creation completes.
 */
package de.melrobex.mobile.signosign.settings.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuProvider
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import de.melrobex.mobile.signosign.R
import de.melrobex.mobile.signosign.cert.CertCreateDTO
import de.melrobex.mobile.signosign.cert.CertificateManager
import de.melrobex.mobile.signosign.util.CommonUtils
import de.melrobex.mobile.signosign.viewer.SigningCertGenerationListener
import java.io.File

class SignCertCreateDialog(private val certificateManager: CertificateManager,
                           private val signingCertGenListener: SigningCertGenerationListener) : DialogFragment(), CertCreateDialogListener{

    /**
     * Assigned in onCreateView before this dialog registers itself on it as the communication
     * listener.
     */
    private lateinit var certCreateFragment: CertCreateFragment
    /**
     * Null until onCreateView inflates the layout, so the ?. calls elsewhere do nothing before
     * then.
     */
    private var progressBar: ProgressBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // on smartphones use a fullscreen dialog
        if(!CommonUtils.isTablet(requireContext())){
            // setStyle has to run here, before the dialog is built, or the style has no effect;
            // tablets keep the default dialog style.
            setStyle(STYLE_NORMAL, R.style.CertDialogFullScreenStyle)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val v = inflater.inflate(R.layout.cert_create_dialog, container, false)
        progressBar = v.findViewById(R.id.progressBar)
        // Starts hidden and stays so until a menu item is selected in onViewCreated.
        progressBar?.visibility = View.GONE

        // Making this toolbar the support action bar routes its menu items to the activity's menu
        // providers, including the one added in onViewCreated.
        val toolbar = v.findViewById<Toolbar>(R.id.cert_create_toolbar)
        (activity as AppCompatActivity).setSupportActionBar(toolbar)

        val toolbarTitle = v?.findViewById<TextView>(R.id.cert_create_page_title)
        toolbarTitle?.text = getString(R.string.cert_create)

        // initialize button to cancel the dialog
        val cancelButton = v?.findViewById<Button>(R.id.cert_cancel_button)
        cancelButton?.setOnClickListener {
            dismiss()
        }

        val activity = activity
        // Hides the up arrow and the built-in title, because the custom TextView above already
        // shows the title.
        if(activity is AppCompatActivity) {
            if (activity.supportActionBar != null) {
                activity.supportActionBar!!.setDisplayHomeAsUpEnabled(false)
                activity.supportActionBar!!.setDisplayShowTitleEnabled(false)
            }
        }

        // add fragment in the dialog to enter the new certificate information
        certCreateFragment = CertCreateFragment(CertificateManager.CertTyp.SIGN_CERT, true)
        // Routes the embedded fragment's store and completion calls back to the overrides below.
        certCreateFragment.setCommunicationListener(this)

        // The fragment goes into the activity's fragment manager at preference_container, and
        // addToBackStack(null) lets a back press remove it again.
        requireActivity()
                .supportFragmentManager
                .beginTransaction()
                .add(R.id.preference_container, certCreateFragment)
                .setCustomAnimations(
                        R.anim.enter_from_right,
                        R.anim.exit_to_left
                )
                .addToBackStack(null)
                .commit()

        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setBackgroundColor(resources.getColor(R.color.base_background_color, null))

        // show the progress bar when a menu item is selected
        requireActivity().addMenuProvider(object : MenuProvider {
            // Any selected item shows the progress bar, and returning false leaves the item
            // unconsumed so other handlers still process it.
            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                progressBar?.visibility = View.VISIBLE
                return false
            }
            // Tying the provider to viewLifecycleOwner at RESUMED keeps it active only while the
            // view is resumed and removes it with the view.
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) { }
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)

    }

    /**
     * Plain delegation to CertificateManager; the result comes back later through
     * onSignCertCreationComplete.
     */
    override fun createStoreSignCertToKeyStore(certCreateDTO: CertCreateDTO) {
        certificateManager.createStoreSignCertToKeyStore(certCreateDTO)
    }

    override fun createBioCertStoreToKeyStore(certCreateDTO: CertCreateDTO, password: String, bioPkcs12File: File) {
        certificateManager.createBioCertStoreToKeyStore(certCreateDTO, password, bioPkcs12File)
    }

    /**
     * Hides the progress bar and closes the dialog whether or not creation succeeded, shows a
     * toast only when success is true, then reports the result to the caller.
     */
    override fun onSignCertCreationComplete(success: Boolean) {
        progressBar?.visibility = View.GONE
        dismiss()
        if(success)
            Toast.makeText(requireContext(), getString(R.string.cert_create_success_finish), Toast.LENGTH_LONG).show()
        // let know the caller about the generation result
        signingCertGenListener.notifyOnFinish(success)
    }

    /**
     * Intentionally empty, since this dialog drives its progress bar from menu selection instead.
     */
    override fun showProgressBar(show: Boolean) {
        // not needed here
    }

    override fun onBioCertCreationComplete(success: Boolean) {
        // not needed here
    }


}
