package de.melrobex.signoapi.api;

import android.graphics.Rect;

import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;

/** Class for signature field information. */
public class STSignatureFieldInfoDTO extends STFormFieldInfoDTO {

  private boolean isSigned;
  private String location;
  private String reason;

  /**
   * Location and reason start as empty strings, not null, so the getters return "" until valid
   * text is set.
   */
  public STSignatureFieldInfoDTO() {
    super(STFormFieldType.SIGNATURE);
    setDefaultLocationAndReason();
  }

  /**
   * Check if String contains only ASCII characters.
   *
   * @param str The string.
   * @return {@code true} if String contains only ASCII characters.
   */
  private boolean containsOnlyAsciiChars(String str) {
    // Null counts as not ASCII, so the setters ignore null and keep the current value.
    if (str == null) {
      return false;
    }
    // A new encoder per call, since a CharsetEncoder holds state and is not meant to be shared
    // between threads.
    CharsetEncoder asciiEncoder = StandardCharsets.US_ASCII.newEncoder();
    return asciiEncoder.canEncode(str);
  }

  /** Sets location and reason to an empty string. */
  private void setDefaultLocationAndReason() {
    this.location = "";
    this.reason = "";
  }

  /**
   * Gets the location.
   *
   * @return the location
   */
  public String getLocation() {
    return location;
  }

  /**
   * Gets the reason.
   *
   * @return the reason
   */
  public String getReason() {
    return reason;
  }

  /**
   * Gets the isSigned.
   *
   * @return the isSigned
   */
  public boolean isSigned() {
    return isSigned;
  }

  /**
   * Sets the location. Valid Strings only accepts ASCII characters.
   *
   * @param location the location
   */
  public void setLocation(String location) {
    // Rejected input is dropped silently: "Köln" leaves the previous location, empty by default,
    // in place.
    if (containsOnlyAsciiChars(location)) {
      this.location = location;
    }
  }

  /**
   * Sets the reason. Valid Strings only accepts ASCII characters.
   *
   * @param reason the reason
   */
  public void setReason(String reason) {
    if (containsOnlyAsciiChars(reason)) {
      this.reason = reason;
    }
  }

  /**
   * Sets the isSigned.
   *
   * @param signed the isSigned
   */
  public void setSigned(boolean signed) {
    isSigned = signed;
  }

  public STSignatureFieldInfoDTO(String fieldName, String location, String reason) {
    super(fieldName);
    setDefaultLocationAndReason();
    // Defaults are set first so a rejected location or reason leaves "" rather than null.
    if (containsOnlyAsciiChars(location)) {
      this.location = location;
    }
    if (containsOnlyAsciiChars(reason)) {
      this.reason = reason;
    }
  }

  public STSignatureFieldInfoDTO(String fieldName, int pageNum, Rect fieldDrawPosition) {
    super(fieldName, STFormFieldType.SIGNATURE, pageNum, fieldDrawPosition, false);
    setDefaultLocationAndReason();
  }

  public STSignatureFieldInfoDTO(
      String fieldName, int pageNum, Rect fieldDrawPosition, boolean isSet) {
    super(fieldName, STFormFieldType.SIGNATURE, pageNum, fieldDrawPosition, isSet);
    setDefaultLocationAndReason();
  }

  public STSignatureFieldInfoDTO(
      String fieldName, int pageNum, Rect fieldDrawPosition, boolean isLocked, boolean isSigned) {
    super(fieldName, STFormFieldType.SIGNATURE, pageNum, fieldDrawPosition, isLocked);
    this.isSigned = isSigned;
    setDefaultLocationAndReason();
  }

  public STSignatureFieldInfoDTO(
      String fieldName,
      int pageNum,
      Rect fieldDrawPosition,
      boolean isLocked,
      boolean isSigned,
      String location,
      String reason) {
    // Unlike the other constructors and the setters, location and reason are stored without the
    // ASCII check, so null or non-ASCII text is kept as given.
    super(fieldName, STFormFieldType.SIGNATURE, pageNum, fieldDrawPosition, isLocked);
    this.isSigned = isSigned;
    this.location = location;
    this.reason = reason;
  }
}
