/*
 * Registers each prepared signature field with the viewer and logs success, an already existing
 * field or any other result code. Then it hides the progress bar and runs the post-loading tasks,
 * whether or not any field was given.
 */
package de.melrobex.mobile.signosign.viewer

import androidx.core.view.isVisible

import de.melrobex.mobile.signosign.util.LogConfigurator
import de.melrobex.signoapi.api.STSignatureFieldInfoDTO

import java.util.logging.Level

// add signature fields into a document which not have them
internal fun DocumentViewer.createSignatureFields(signDTOs: List<STSignatureFieldInfoDTO>, fieldNr: Int) {
    if (signDTOs.isNotEmpty()) {
        for (indexSign in signDTOs.indices) {
            signDTOs[indexSign].let {
                val result = signoViewer?.createNewSignatureField(it)
                // A null result, which comes when there is no viewer, is treated like a failure
                // code and logged with the text null.
                if (result == null || result != 0) {
                    when (result) {
                        // field already exists
                        -113 -> {
                            LogConfigurator.log(
                                logger,
                                Level.WARNING,
                                "Signature field 'signoSignSignature_$fieldNr' already exists."
                            )
                        }
                        else -> {
                            LogConfigurator.log(
                                logger,
                                Level.WARNING,
                                "Error $result when introducing the signature field 'signoSignSignature_$fieldNr'"
                            )
                        }
                    }
                } else {
                    LogConfigurator.log(
                        logger,
                        Level.FINEST,
                        "Signature field 'signoSignSignature_$fieldNr' was successfully created."
                    )
                }
            }
        }
    }
    // This runs after every field has been attempted, and also when the list is empty.
    progressBar?.isVisible = false
    performPostDocumentLoadingTasks()
}
