package de.melrobex.mobile.signosign.settings

import android.Manifest
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.TwoStatePreference
import de.melrobex.mobile.signosign.R
import hoststubs.AndroidKeyStoreProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Test helpers for the settings pages: opening PreferenceActivity as the app does and acting on its pages. */
object SettingsTestSupport {

    /** Runs what is queued on the main thread (transactions, layout, posted callbacks). */
    fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    /** Idles the main thread until [done] holds (work started on Dispatchers.Default comes back to it). */
    fun waitUntil(timeoutMs: Long = 20000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("condition not reached within $timeoutMs ms")
    }

    /** What a device has before the app runs: its key store, and the install-time INTERNET permission. */
    fun deviceSetUp() {
        AndroidKeyStoreProvider.install()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET)
    }

    /** PreferenceActivity started as MainActivity starts it. */
    fun openSettings(): ActivityController<PreferenceActivity> {
        deviceSetUp()
        val controller = Robolectric.buildActivity(PreferenceActivity::class.java).setup()
        idle()
        return controller
    }

    /** The page on top of the settings container. */
    fun page(activity: PreferenceActivity): Fragment? =
        activity.supportFragmentManager.findFragmentById(R.id.settings)

    fun <T : Preference> pref(activity: PreferenceActivity, key: String): T =
        (page(activity) as PreferenceFragmentCompat).findPreference<T>(key)
            ?: throw AssertionError("no preference $key on ${page(activity)}")

    /** A tap on the preference [key] of the page on top. */
    fun click(activity: PreferenceActivity, key: String) {
        pref<Preference>(activity, key).performClick()
        idle()
    }

    /** What the preference's own dialog or switch does with a new value: ask the listener, then keep it. */
    fun change(activity: PreferenceActivity, key: String, value: Any) {
        when (val p = pref<Preference>(activity, key)) {
            is TwoStatePreference -> if (p.isChecked != value) p.performClick()
            is ListPreference -> if (p.callChangeListener(value)) p.value = value as String
            is EditTextPreference -> if (p.callChangeListener(value)) p.text = value as String
            else -> throw AssertionError("cannot change $key")
        }
        idle()
    }

    fun title(activity: PreferenceActivity): String =
        activity.findViewById<TextView>(R.id.page_title).text.toString()

    fun <T : View> views(root: View, type: Class<T>): List<T> {
        val found = ArrayList<T>()
        if (type.isInstance(root)) found.add(type.cast(root)!!)
        if (root is ViewGroup) for (i in 0 until root.childCount) found.addAll(views(root.getChildAt(i), type))
        return found
    }

    fun editTexts(root: View): List<EditText> = views(root, EditText::class.java).filter { it.isShown }

    fun dialogMessage(dialog: Dialog): String? =
        dialog.findViewById<TextView>(android.R.id.message)?.text?.toString()
}
