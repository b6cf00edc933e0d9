package de.melrobex.signoapi.api;

import android.content.Context;

import app.signing.SignoSigner;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides a static factory to get a STSignoSigner instance. Use {@link #createSignoSigner(Context)}
 * to request the instance of the SignoSigner implementation.
 */
public class STSignoSignerCreator {

  private static final Logger LOGGER = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);

  /**
   * Held statically until releaseSignoSigner clears it; every create call in between returns this
   * same object.
   */
  private static STSignoSigner instance = null;

  private STSignoSignerCreator() {
    throw new IllegalStateException("Utility class");
  }

  /**
   * Get the signoSigner implementation when calling this method for the first time. Every future
   * calls of this method returns the same instance.
   *
   * @param context Used to get the application context.
   * @return An object implementing the STSignoSigner interface.
   * @throws STSignoSignerException If the STSignoSigner object cannot be initialized.
   */
  public static STSignoSigner createSignoSigner(Context context) throws STSignoSignerException {
    // The context is used only when the instance is built; on later calls it is ignored.
    if (instance == null) {
      LOGGER.log(Level.FINEST, "STSignoSigner with createSignoSigner created.");
      instance = SignoSigner.create(context);
    }
    return instance;
  }

  /** Releases the signoSigner instance. */
  public static void releaseSignoSigner() {
    // instanceof is false for null, so releasing twice or before creation only logs.
    if (instance instanceof SignoSigner) {
      ((SignoSigner) instance).unloadDocument();
    }
    // Cleared after unloading so the next createSignoSigner builds a fresh instance.
    instance = null;
    LOGGER.log(Level.FINEST, "STSignoSigner instance released.");
  }
}
