/*
 * Wraps a function as a lifecycle Observer, passing each changed value straight to it.
 */
package de.melrobex.mobile.signosign.viewer

import androidx.lifecycle.Observer

class DocumentViewerObserver(private val function: (Any?) -> Unit) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        function(value)
    }
}
