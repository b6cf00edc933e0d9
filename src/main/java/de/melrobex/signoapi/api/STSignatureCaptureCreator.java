package de.melrobex.signoapi.api;

import android.content.Context;

import de.melrobex.signoapi.common.STSignatureCaptureException;
import de.melrobex.signoapi.signing.ixvinex.SignatureCaptureImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Provides a static factory to get a STSignatureCapture implementation. */
public class STSignatureCaptureCreator {

  private static final Logger LOGGER = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);

  /**
   * Throws so that even reflective instantiation of this static-only class fails.
   */
  private STSignatureCaptureCreator() {
    throw new IllegalStateException("Utility class");
  }

  /**
   * Get a STSignatureCapture instance.
   *
   * @param context Context.
   * @return An object implementing the STSignatureCapture interface.
   * @throws STSignatureCaptureException If the initialisation of the STSignatureCapture object
   *     fails.
   */
  public static STSignatureCapture createSignatureCapture(Context context)
      throws STSignatureCaptureException {
    // No caching here; each call delegates to SignatureCaptureImpl.getInstance with the given
    // context.
    return SignatureCaptureImpl.getInstance(context);
  }

  /**
   * Releases all resources used for a STSignatureCapture instance and releases the instance itself.
   */
  public static void releaseSignatureCapture() {
    // Logged before the release call, so the message appears even if releasing throws.
    LOGGER.log(Level.FINEST, "STSignatureCapture instance released.");
    SignatureCaptureImpl.releaseInstance();
  }
}
