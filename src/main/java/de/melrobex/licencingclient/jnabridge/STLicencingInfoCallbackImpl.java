/*
 * Receives licence info requests from native code as a JNA callback and forwards the info type to
 * the communicator set beforehand.
 */
package de.melrobex.licencingclient.jnabridge;

public class STLicencingInfoCallbackImpl implements STNativeLicencingAdapter.STLicencingInfoCallback
{
  private STNativeLicencingAdapter.STLicencingInfoCallbackCommunicator communicator;

  public void setCommunicator( STNativeLicencingAdapter.STLicencingInfoCallbackCommunicator communicator )
  {
    this.communicator = communicator;
  }

  @Override
  public void handleLicencingInfoRequest( int infoType )
  {
    // Requires setCommunicator first; after release this call would find a null communicator.
    communicator.onCallByLicenceInfoRequest( infoType );
  }

  public void release()
  {
    communicator = null;
  }
}
