package de.melrobex.signoapi.api;

import licence.ColorValidator;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;

/** Describes the possible customisations of the SignatureCaptureUI. */
public class STSignatureCaptureConfig {

  /**
   * Shared by both constructors; setMarginBottom can replace it with any value, as no range is
   * checked.
   */
  private static final int SIGN_DIALOG_BOTTOM_MARGIN = 12;

  private boolean enablePencilSignature;
  private boolean enableTouchSignature;
  private boolean enableFullScreenCapture;
  private boolean enablePressureDependentCapturing;

  private int marginBottom;
  private Rect position;
  private String displayText;
  private Typeface font;
  private int textColor;
  private int signatureColor;
  private int lineWidth;
  private int fontSize;
  private boolean enableBiometricDataCapturing;

  /** Creates a default configuration using default values. */
  public STSignatureCaptureConfig() {
    // Null is a valid value here and in the setter; the UI text simply stays unset.
    displayText = null;
    // Same family as the null fallback in setFont, so both paths yield the same default font.
    font = Typeface.create("Arial", Typeface.NORMAL);
    textColor = Color.BLACK;
    signatureColor = Color.BLUE;
    // Assigned directly, so a default-constructed config has width 4, while setLineWidth falls
    // back to 5 for out-of-range input.
    lineWidth = 4;
    fontSize = 20;
    enablePencilSignature = true;
    enableTouchSignature = true;
    enableBiometricDataCapturing = true;
    // The parameterised constructor never sets this field, so there it also starts as false
    // through the Java field default.
    enableFullScreenCapture = false;
    enablePressureDependentCapturing = true;
    marginBottom = SIGN_DIALOG_BOTTOM_MARGIN;
    // A new Rect each time, so configs never share the default position object.
    position = new Rect(0, 0, 100, 100);
  }

  /**
   * Creates a config using the static position on the screen. Invalid values are replaced by
   * their defaults.
   */
  public STSignatureCaptureConfig(
      String displayText,
      Typeface font,
      int textColor,
      Rect position,
      int signatureColor,
      int lineWidth,
      int fontSize) {
    // Taken as is; null keeps the text unset, matching the default constructor.
    this.displayText = displayText;
    // Routed through the setters so a null font or position, invalid colors and out-of-range sizes
    // fall back to defaults instead of being stored.
    setFont(font);
    setTextColor(textColor);
    setSignatureColor(signatureColor);
    setLineWidth(lineWidth);
    setPosition(position);
    setFontSize(fontSize);
    // Same flags as the default constructor; full screen stays false by the field default.
    enablePencilSignature = true;
    enableTouchSignature = true;
    enableBiometricDataCapturing = true;
    enablePressureDependentCapturing = true;
    marginBottom = SIGN_DIALOG_BOTTOM_MARGIN;
  }

  /**
   * Gets the text which is displayed in front of the signature area in the SignatureCaptureUI.
   * Default is null.
   *
   * @return Text shown in the SignatureCaptureUI.
   */
  public String getDisplayText() {
    return displayText;
  }

  /**
   * Returns the font which is used for the text elements in the SignatureCaptureUI. Default is
   * Arial.
   *
   * @return Font used for text elements.
   */
  public Typeface getFont() {
    return font;
  }

  /**
   * Returns the text size used for text elements in the SignatureCaptureUI. Default is '20'.
   *
   * @return Text size.
   */
  public int getFontSize() {
    return fontSize;
  }

  /**
   * Returns the width of the stroke which is used to draw the signature in the SignatureCaptureUI.
   * Default is '4'.
   *
   * @return Width of the stroke.
   */
  public int getLineWidth() {
    return lineWidth;
  }

  /**
   * Returns the bottom margin of the dialog. Default is '12'.
   *
   * @return Bottom margin of the dialog.
   */
  public int getMarginBottom() {
    return marginBottom;
  }

  /**
   * Returns the position of the signature area in the SignatureCaptureUI. Default is (0, 0, 100,
   * 100).
   *
   * @return Position of the signature area.
   */
  public Rect getPosition() {
    return position;
  }

  /**
   * Returns the color used for the stroke of signatures in the SignatureCaptureUI. Default is blue.
   *
   * @return Color used for the stroke of the signature.
   */
  public int getSignatureColor() {
    return signatureColor;
  }

  /**
   * Returns the color used for text elements in the SignatureCaptureUI. Default is black.
   *
   * @return Color used for text elements in the SignatureCaptureUI.
   */
  public int getTextColor() {
    return textColor;
  }

  /**
   * Gets if Biometry capturing is enabled.
   *
   * @return {@code true} to enable capturing.
   */
  public boolean isEnableBiometricDataCapturing() {
    return enableBiometricDataCapturing;
  }

  /**
   * Checks if SignatureCapture is in full screen mode.
   *
   * @return {@code true} to enable full screen mode.
   */
  public boolean isEnableFullScreenCapture() {
    return enableFullScreenCapture;
  }

  /**
   * Returns whether the pencil signature of the SignatureCaptureUI is enabled.
   *
   * @return {@code true} if the pencil signature is enabled.
   */
  public boolean isEnablePencilSignature() {
    return enablePencilSignature;
  }

  /**
   * Returns whether the pressure limit of the capturing event is enabled.
   *
   * @return {@code true} to enable pressure limit.
   */
  public boolean isEnablePressureDependentCapturing() {
    return enablePressureDependentCapturing;
  }

  /**
   * Returns whether the touch signature of the SignatureCaptureUI is enabled.
   *
   * @return {@code true} if the touch signature is enabled.
   */
  public boolean isEnableTouchSignature() {
    return enableTouchSignature;
  }

  /**
   * Sets the text which is displayed in front of the signature area in the SignatureCaptureUI.
   * Default is null.
   *
   * @param displayText Text which is displayed in SignatureCaptureUI.
   */
  public void setDisplayText(String displayText) {
    this.displayText = displayText;
  }

  /**
   * Sets if Biometry capturing is enabled.
   *
   * @param enableBiometricDataCapturing {@code true} to enable capturing.
   */
  public void setEnableBiometricDataCapturing(boolean enableBiometricDataCapturing) {
    this.enableBiometricDataCapturing = enableBiometricDataCapturing;
  }

  /**
   * Sets if SignatureCapture is in full screen mode.
   *
   * @param enableFullScreenCapture {@code true} to enable full screen mode.
   */
  public void setEnableFullScreenCapture(boolean enableFullScreenCapture) {
    this.enableFullScreenCapture = enableFullScreenCapture;
  }

  /**
   * Sets whether the pencil signature is available inside the SignatureCaptureUI.
   *
   * @param enablePencilSignature {@code true} enables the pencil signature.
   */
  public void setEnablePencilSignature(boolean enablePencilSignature) {
    this.enablePencilSignature = enablePencilSignature;
  }

  /**
   * Set whether the pressure limit of the capturing event is enabled.
   *
   * @param enablePressureDependentCapturing {@code true} enables the pressure limit.
   */
  public void setEnablePressureDependentCapturing(boolean enablePressureDependentCapturing) {
    this.enablePressureDependentCapturing = enablePressureDependentCapturing;
  }

  /**
   * Set whether the touch signature is available inside the SignatureCaptureUI.
   *
   * @param enableTouchSignature {@code true} enables the touch signature.
   */
  public void setEnableTouchSignature(boolean enableTouchSignature) {
    this.enableTouchSignature = enableTouchSignature;
  }

  /**
   * Sets the font which is used for the text elements in the SignatureCaptureUI. Default is Arial.
   *
   * @param font Font used in SignatureCaptureUI text elements.
   */
  public void setFont(Typeface font) {
    if (font == null) {
      this.font = Typeface.create("Arial", Typeface.NORMAL);
    } else {
      this.font = font;
    }
  }

  /**
   * Sets the text size used for text elements in the SignatureCaptureUI. Default is 20.
   *
   * @param fontSize Text size used for text elements in the SignatureCaptureUI.
   */
  public void setFontSize(int fontSize) {
    // Only a lower bound: 0 or -3 become 20, while any positive size, however large, is kept.
    if (fontSize < 1) {
      this.fontSize = 20;
    } else {
      this.fontSize = fontSize;
    }
  }

  /**
   * Sets the width of the stroke which is used to draw the signature in the SignatureCaptureUI.
   * Values outside 1 to 20 are replaced by 5.
   *
   * @param lineWidth Width of the stroke used to draw the signature.
   */
  public void setLineWidth(int lineWidth) {
    // Both bounds are inclusive: 1 and 20 are kept, 0 or 21 become 5.
    if (lineWidth < 1 || lineWidth > 20) {
      this.lineWidth = 5;
    } else {
      this.lineWidth = lineWidth;
    }
  }

  /**
   * Sets the bottom margin of the dialog.
   *
   * @param marginBottom Bottom margin of the dialog.
   */
  public void setMarginBottom(int marginBottom) {
    // Accepted without checks, so zero or negative values are stored too.
    this.marginBottom = marginBottom;
  }

  /**
   * Sets the position of the signature area in the SignatureCaptureUI. {@code null} resets it to
   * (0, 0, 100, 100).
   *
   * @param position Position of the signature area.
   */
  public void setPosition(Rect position) {
    if (position == null) {
      this.position = new Rect(0, 0, 100, 100);
    } else {
      // Stored by reference, not copied; later changes to the caller's Rect show through
      // getPosition.
      this.position = position;
    }
  }

  /**
   * Sets the color used for the stroke of signatures in the SignatureCaptureUI. Default is blue.
   *
   * @param signatureColor Color used for the stroke of the signature.
   */
  public void setSignatureColor(int signatureColor) {
    // Whatever ColorValidator rejects falls back to blue, the same value the default constructor
    // uses.
    if (ColorValidator.isValidColor(signatureColor)) {
      this.signatureColor = signatureColor;
    } else {
      this.signatureColor = Color.BLUE;
    }
  }

  /**
   * Sets the color used for text elements in the SignatureCaptureUI. Default is black.
   *
   * @param textColor Color used for textual data in the SignatureCaptureUI.
   */
  public void setTextColor(int textColor) {
    // Rejected values fall back to black, matching the default constructor.
    if (ColorValidator.isValidColor(textColor)) {
      this.textColor = textColor;
    } else {
      this.textColor = Color.BLACK;
    }
  }
}
