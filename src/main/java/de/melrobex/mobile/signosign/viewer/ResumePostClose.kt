package de.melrobex.mobile.signosign.viewer

import kotlinx.coroutines.CancellableContinuation
import kotlin.jvm.internal.Ref

internal fun DocumentViewer.resumePostClose(
    shouldCloseImmediately: Ref.BooleanRef,
    continuation: CancellableContinuation<Boolean>
) {
    // Both closing branches close before resuming with true, the saving one once its save has
    // ended or, for a duplicate name, from the replace dialog. Otherwise the continuation is
    // handed to the dialog.
    if (shouldCloseImmediately.element) {
        closeWithoutSave()
        continuation.resume(true, CloseImmediatelyCancellationHandler)
    } else if (viewerConfig?.isAutomaticallySaveOn == true) {
        closeWithSave { continuation.resume(true, SaveAndCloseCancellationHandler) }
    } else {
        showBackButtonDialogWithContinuation(continuation)
    }
}
