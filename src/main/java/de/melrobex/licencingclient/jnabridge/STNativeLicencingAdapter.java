/*
 * Declares the native licencing library's functions for JNA to bind, and the callback types native
 * code invokes. Java registers the three callbacks and sets paths, system details and locale
 * through the setters. It answers each HTTP request callback by passing a LicenceServiceResponse
 * back via setLicenceServiceResponse. Functions returning int report a code that GetErrorString
 * can turn into text.
 */
package de.melrobex.licencingclient.jnabridge;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.WString;
import com.sun.jna.ptr.IntByReference;

public interface STNativeLicencingAdapter extends Library
{
  /**
   * Wide strings are passed as WString, while the plain setters below take String.
   */
  int LoadLicenseFile( WString targetUrl, WString targetHost, WString requestData, boolean offline );

  int UpdateLicenseFile( boolean offline );

  int ReturnActivation();

  /**
   * Fills the caller-allocated wide buffer and uses ioLength both to pass its capacity in and to
   * get the length back.
   */
  int GetErrorString( WStringByReference outErrorString, IntByReference ioLength, int errorCode );

  void setLicenseFilePath( String licenceFilePath );

  void setLicenseConfigFilePath( String licenceConfigFilePath );

  int GetLicenseFile( WStringByReference out, IntByReference ioLength );

  int SetLoggingCallback( STLoggingCallback loggingCallback );

  void setHttpRequestInfoCallback( STHttpRequestInfoCallback httpRequestInfoCallback );

  void setLicencingInfoCallback( STLicencingInfoCallback licencingInfoCallback );

  int SetTransferSystemInformation( boolean transfer );

  void setOSVersion( String osVersion );

  void setUniqueId( String uniqueId );

  void setLicenceServiceResponse( LicenceServiceResponse.ByValue restResponse );

  void setLocaleInfo( LocaleInfo.ByValue localeInfo );

  void setOSArchitecture( String osArchitecture );

  /**
   * Each callback interface has one method, as JNA requires to map it to a native function
   * pointer.
   */
  interface STLoggingCallback extends Callback
  {
    void handleLogging( int level, WString logMsg );
  }

  interface STHttpRequestInfoCallback extends Callback
  {
    void handleHttpRequestInfo( String jsonBODY, String targetHost, String targetUrl, String httpMethod );
  }

  interface STLicencingInfoCallbackCommunicator
  {
    void onCallByLicenceInfoRequest( int infoType );
  }

  interface STLoggingCallbackCommunicator
  {
    void onCallByLogging( int level, WString logMsg );
  }

  interface STLicencingInfoCallback extends Callback
  {
    void handleLicencingInfoRequest( int infoType );
  }

  interface STHttpRequestInfoCallbackCommunicator
  {
    void onCallByHttpRequestInfo(LicenceServiceResponse.ByValue serviceResponse );
  }
}
