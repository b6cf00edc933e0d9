/*
 * Carries out an HTTP request that the native licencing code asks for, then reports the outcome
 * back through the communicator. handleHttpRequestInfo checks the arguments and accepts only PUT
 * and DELETE. It then sends the body on a one-off worker thread and blocks until that thread
 * finishes. Each outcome (success, non-200 status, null body, exception or bad argument) is
 * reported by building a LicenceServiceResponse.ByValue with a result code and a mapped negative
 * system code and passing it to communicator.onCallByHttpRequestInfo. setCommunicator must be
 * called before any request arrives.
 */
package de.melrobex.licencingclient.jnabridge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.SSLException;

public class STHttpRequestInfoCallbackImpl implements STNativeLicencingAdapter.STHttpRequestInfoCallback
{
  /**
   * Milliseconds, applied separately to connecting and to reading, so one request can take up to
   * about 30 seconds.
   */
  private static final int TIMEOUT = 15 * 1000;

  private static final int ANDROID_STLH_LICENSE_SERVICE_SYSTEM_ERROR_GENERIC = -1;
  private static final int ANDROID_STLH_LICENSE_SERVICE_SYSTEM_ERROR_HOST_NOT_FOUND = -2;
  private static final int ANDROID_STLH_LICENSE_SERVICE_SYSTEM_ERROR_TIMEDOUT = -4;
  private static final int ANDROID_STLH_LICENSE_SERVICE_SYSTEM_ERROR_CONNREFUSED = -5;
  private static final int ANDROID_STLH_LICENSE_SERVICE_SYSTEM_ERROR_SSL = -6;
  private static final int ANDROID_STLH_LICENSE_SERVICE_SYSTEM_ERROR_ADDRINFO = -8;
  private static final int ANDROID_STLH_LICENSE_SERVICE_SYSTEM_ERROR_MISC = -9;

  /**
   * Result codes reported for exceptions and bad arguments (-100) and for an empty body on status
   * 200 (-101); a real HTTP status is reported as-is instead.
   */
  private static final int HTTP_RESPONSE_EXCEPTION_ERROR_CODE = -100;
  private static final int HTTP_RESPONSE_BODY_IS_NULL_ERROR = -101;

  private STNativeLicencingAdapter.STHttpRequestInfoCallbackCommunicator communicator;

  private static final int RESULT_OK_CODE = 0;

  public void setCommunicator( STNativeLicencingAdapter.STHttpRequestInfoCallbackCommunicator communicator )
  {
    this.communicator = communicator;
  }

  @Override
  public void handleHttpRequestInfo( String requestParameters, String targetHost, String targetUrl, String requestMethod )
  {
    makeRestCall( requestParameters, targetHost, targetUrl, requestMethod );
  }


  /**
   * Runs synchronously from the caller's view: validation failures report and return at once,
   * otherwise the calling thread waits on the worker's Future before returning.
   */
  private void makeRestCall( String requestParameters, String targetHost, String targetUrl, String requestMethod )
  {
    // Check the parameters.
    if( !checkAndHandlePassedParameters( targetHost, targetUrl, requestMethod ) )
      return;

    // Dispatch the request attribute to a default handling case.
    if( !( requestMethod.equals( "PUT" ) || requestMethod.equals( "DELETE" ) ) )
    {
      // The unsupported method is reported as undefined_error, which the mapper turns into the
      // timed-out system code -4.
      handleFalseOrMissingParameters( "Unsupported request method: " + requestMethod );
      return;
    }

    // Use an extra thread for this.
    ExecutorService executor = Executors.newSingleThreadExecutor();
    // The lambda returns a value so submit yields a Callable-based Future; exceptions inside it
    // are reported by the inner catch, so get() only fails if interrupted or if a handler itself
    // throws.
    Future<String> callable = executor.submit( ( ) ->
    {

      HttpURLConnection urlConnection = null;

      try
      {
        // Create an URL with host and target.
        URL url = new URL( targetHost + targetUrl );

        // Create a connection for the URL.
        urlConnection = ( HttpURLConnection ) url.openConnection();
        urlConnection.setConnectTimeout( TIMEOUT );
        urlConnection.setReadTimeout( TIMEOUT );
        urlConnection.setRequestMethod( requestMethod );
        urlConnection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
        urlConnection.setRequestProperty( "Accept", "text/plain" );
        // Needed before getOutputStream, otherwise no request body can be written.
        urlConnection.setDoOutput( true );

        // Write data to this connection
        try( OutputStream os = urlConnection.getOutputStream() )
        {
          byte[] input = requestParameters.getBytes( StandardCharsets.UTF_8 );
          os.write( input, 0, input.length );
        }

        // Read the response
        int httpStatus = urlConnection.getResponseCode();
        // Only 200 counts as success; any other status, even 204, goes to the HTTP error path with
        // that status as result code.
        if( httpStatus == HttpURLConnection.HTTP_OK )
        {
          String responseBody;
          try( InputStream is = urlConnection.getInputStream() )
          {
            if( is != null )
            {
              responseBody = readLicenseFile( is );
              // The whole body text becomes the result string passed to native code.
              handleHttpResponseSuccess( responseBody );
            }
            else handleHttpResponseBodyError();
          }
        }
        else
        {
          handleHttpResponseErrors( httpStatus );
        }
      }

      catch( Exception e )
      {
        // Catches failures from URL creation through reading, including the timeouts above, and
        // maps them by exception type.
        handleResponseExceptions( e );
      }
      finally
      {
        // Runs on every path, so the connection is released even after an exception.
        if( urlConnection != null )
          urlConnection.disconnect();
      }
      // The return value is ignored; results travel only through the communicator.
      return "";
    } );

    try
    {
      // Blocks with no time limit beyond the connection timeouts set inside the task.
      callable.get();
    }
    catch( InterruptedException | ExecutionException e )
    {
      handleResponseExceptions( e );
    }

    // A new executor is created for each request and shut down here, so no worker thread outlives
    // the call.
    executor.shutdown();
  }

  /**
   * Copies the stream in 4096-byte chunks and decodes once at the end, so UTF-8 characters split
   * across chunk borders stay intact. It also closes the stream it is given.
   */
  public String readLicenseFile( InputStream inputStream ) throws IOException
  {
    final int bufferSize = 4096;
    byte[] buffer = new byte[bufferSize];
    try( InputStream stream = inputStream; ByteArrayOutputStream baos = new ByteArrayOutputStream() )
    {
      int length;
      while( ( length = stream.read( buffer, 0, bufferSize ) ) != -1 )
      {
        baos.write( buffer, 0, length );
      }
      return new String( baos.toByteArray(), StandardCharsets.UTF_8 );
    }
  }

  /**
   * Checks host, then URL, then method, and reports only the first null found.
   */
  private boolean checkAndHandlePassedParameters( String targetHost, String targetUrl, String requestMethod )
  {
    if( targetHost == null )
    {
      handleFalseOrMissingParameters( "No target host passed." );
      return false;
    }

    if( targetUrl == null )
    {
      handleFalseOrMissingParameters( "No target url parameter passed." );
      return false;
    }

    if( requestMethod == null )
    {
      handleFalseOrMissingParameters( "No http method parameter passed." );
      return false;
    }

    return true;
  }

  /**
   * Sends result code -101 with other_error; with no exception the mapper falls back to the
   * generic code -1.
   */
  private void handleHttpResponseBodyError()
  {
    communicator.onCallByHttpRequestInfo( createRestServiceResponse(
        "Http status code is " + HttpURLConnection.HTTP_OK + ", but http response body is null: ",
        HTTP_RESPONSE_BODY_IS_NULL_ERROR, LicenceServiceResponse.other_error,
        mapResponseErrorsToSystemErrors( LicenceServiceResponse.other_error, null ) ) );
  }

  /**
   * Success always carries result code 0, error type no_error and mapped code 0.
   */
  private void handleHttpResponseSuccess( String responseBody )
  {
    communicator.onCallByHttpRequestInfo( createRestServiceResponse( responseBody, RESULT_OK_CODE,
        LicenceServiceResponse.no_error, 0 ) );
  }

  /**
   * For example, status 404 yields result "HTTP status code: 404", result code 404 and mapped code
   * -1.
   */
  private void handleHttpResponseErrors( int responseCode )
  {
    communicator.onCallByHttpRequestInfo( createRestServiceResponse( "HTTP status code: " + responseCode, responseCode,
        LicenceServiceResponse.http_error,
        mapResponseErrorsToSystemErrors( LicenceServiceResponse.http_error, null ) ) );
  }

  /**
   * The result text is the exception's localized message, which may be null.
   */
  private void handleResponseExceptions( Exception exception )
  {
    communicator.onCallByHttpRequestInfo( createRestServiceResponse( exception.getLocalizedMessage(),
        HTTP_RESPONSE_EXCEPTION_ERROR_CODE, LicenceServiceResponse.other_error,
        mapResponseErrorsToSystemErrors( LicenceServiceResponse.other_error, exception ) ) );
  }

  /**
   * These use code -100 with undefined_error, so the mapped code is -4.
   */
  private void handleFalseOrMissingParameters( String errorMessage )
  {
    communicator.onCallByHttpRequestInfo( createRestServiceResponse( errorMessage, HTTP_RESPONSE_EXCEPTION_ERROR_CODE,
        LicenceServiceResponse.undefined_error,
        mapResponseErrorsToSystemErrors( LicenceServiceResponse.undefined_error, null ) ) );
  }

  private LicenceServiceResponse.ByValue createRestServiceResponse( String result, int resultCode, int errorType,
      int mappedResultCode )
  {
    LicenceServiceResponse.ByValue response = new LicenceServiceResponse.ByValue();
    response.setErrorType( errorType );
    response.setResult( result );
    response.setResultCode( resultCode );
    response.setMappedResultCode( mappedResultCode );
    return response;
  }

  /**
   * no_error and http_error map to -1 and undefined_error to -4. other_error maps by exception
   * type only when an exception is given; otherwise it leaves the switch and returns -1.
   */
  private int mapResponseErrorsToSystemErrors( int errorType, Exception exception )
  {
    switch( errorType )
    {
    case LicenceServiceResponse.no_error:
    case LicenceServiceResponse.http_error:
      return ANDROID_STLH_LICENSE_SERVICE_SYSTEM_ERROR_GENERIC;

    case LicenceServiceResponse.undefined_error:
      return ANDROID_STLH_LICENSE_SERVICE_SYSTEM_ERROR_TIMEDOUT;

    case LicenceServiceResponse.other_error: {
      if( exception != null )
        return mapResponseErrorsToSystemErrors( exception );
    }
    }
    return ANDROID_STLH_LICENSE_SERVICE_SYSTEM_ERROR_GENERIC;
  }

  /**
   * Exceptions thrown around the Future are not unwrapped, so a cause such as UnknownHostException
   * inside an ExecutionException still maps to -1.
   */
  private int mapResponseErrorsToSystemErrors( Exception exception )
  {
    if( exception instanceof InterruptedException)
      return ANDROID_STLH_LICENSE_SERVICE_SYSTEM_ERROR_GENERIC;
    if( exception instanceof ExecutionException)
      return ANDROID_STLH_LICENSE_SERVICE_SYSTEM_ERROR_GENERIC;
    return handleOtherExceptions( exception );
  }

  /**
   * The subclasses of SocketException (bind, connect, no route, port unreachable) are tested
   * before SocketException itself. Otherwise they would all map to the address-info code -8.
   */
  private int handleOtherExceptions( Exception  exception )
  {
    if( exception instanceof HttpRetryException)
      return ANDROID_STLH_LICENSE_SERVICE_SYSTEM_ERROR_MISC;
    if( exception instanceof MalformedURLException)
      return ANDROID_STLH_LICENSE_SERVICE_SYSTEM_ERROR_MISC;
    if( exception instanceof ProtocolException)
      return ANDROID_STLH_LICENSE_SERVICE_SYSTEM_ERROR_MISC;
    if( exception instanceof UnknownHostException)
      return ANDROID_STLH_LICENSE_SERVICE_SYSTEM_ERROR_HOST_NOT_FOUND;
    if( exception instanceof UnknownServiceException)
      return ANDROID_STLH_LICENSE_SERVICE_SYSTEM_ERROR_MISC;
    if( exception instanceof SSLException)
      return ANDROID_STLH_LICENSE_SERVICE_SYSTEM_ERROR_SSL;
    if( exception instanceof BindException)
      return ANDROID_STLH_LICENSE_SERVICE_SYSTEM_ERROR_MISC;
    if( exception instanceof ConnectException)
      return ANDROID_STLH_LICENSE_SERVICE_SYSTEM_ERROR_CONNREFUSED;
    if( exception instanceof NoRouteToHostException)
      return ANDROID_STLH_LICENSE_SERVICE_SYSTEM_ERROR_HOST_NOT_FOUND;
    if( exception instanceof PortUnreachableException)
      return ANDROID_STLH_LICENSE_SERVICE_SYSTEM_ERROR_MISC;
    if( exception instanceof SocketException)
      return ANDROID_STLH_LICENSE_SERVICE_SYSTEM_ERROR_ADDRINFO;
    if( exception instanceof SocketTimeoutException)
      return ANDROID_STLH_LICENSE_SERVICE_SYSTEM_ERROR_TIMEDOUT;
    return ANDROID_STLH_LICENSE_SERVICE_SYSTEM_ERROR_GENERIC;
  }

  /**
   * Call only once native code no longer issues requests; a later callback would find a null
   * communicator.
   */
  public void release()
  {
    communicator = null;
  }
}
