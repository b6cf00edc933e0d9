/*
 * Holds the outcome of one licence service HTTP call as a JNA structure that can be handed to
 * native code. The Java side fills it through the setters, and native code reads the four fields
 * in the order getFieldOrder gives.
 */
package de.melrobex.licencingclient.jnabridge;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class LicenceServiceResponse extends Structure
{
  // Licence service result Ok.
  static final int no_error = 1;

  // Licence service result http error.
  static final int http_error = 2;

  // Licence service result undefined error.
  static final int undefined_error = 0;

  // Licence service result other error.
  static final int other_error = 3;

  /**
   * These defaults describe a response nobody has filled in: undefined error type, empty result
   * text and code -1.
   */
  public int errorType = undefined_error;
  public String result = "";
  public int resultCode = -1;

  // Map the resultCode value to a system error.
  public int mappedResultCode = -1;

  public String getResult()
  {
    return result;
  }

  public void setResult( String result )
  {
    this.result = result;
  }

  public int getResultCode()
  {
    return resultCode;
  }

  public void setResultCode( int resultCode )
  {
    this.resultCode = resultCode;
  }

  public int getErrorType()
  {
    return errorType;
  }

  public void setErrorType( int errorType )
  {
    this.errorType = errorType;
  }

  public int getMappedResultCode()
  {
    return mappedResultCode;
  }

  public void setMappedResultCode( int mappedResultCode )
  {
    this.mappedResultCode = mappedResultCode;
  }

  @Override
  protected List<String> getFieldOrder()
  {
    // JNA lays out native memory in this order, not in declaration order, so the list must match
    // the native struct field by field.
    return Arrays.asList( "result", "resultCode", "errorType", "mappedResultCode" );
  }

  /**
   * Marker subtype so JNA passes the structure by value rather than as a pointer.
   */
  public static class ByValue extends LicenceServiceResponse implements Structure.ByValue
  {
  }
}
