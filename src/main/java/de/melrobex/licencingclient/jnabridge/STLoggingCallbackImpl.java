/*
 * Receives log messages from native code as a JNA callback and forwards the level and wide-string
 * text unchanged to the communicator set beforehand.
 */
package de.melrobex.licencingclient.jnabridge;

import com.sun.jna.WString;

public class STLoggingCallbackImpl implements STNativeLicencingAdapter.STLoggingCallback
{
  private STNativeLicencingAdapter.STLoggingCallbackCommunicator communicator;

  public void setCommunicator( STNativeLicencingAdapter.STLoggingCallbackCommunicator communicator )
  {
    this.communicator = communicator;
  }

  @Override
  public void handleLogging( int logLevel, WString logMsg )
  {
    // Requires setCommunicator first; after release this call would find a null communicator.
    communicator.onCallByLogging( logLevel, logMsg );
  }

  public void release()
  {
    communicator = null;
  }
}
