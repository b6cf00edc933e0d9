/*
 * Bundles a signature field's info, the PDF bytes and the placeholder-appearance flag for
 * FormFieldCreator, whose createFormField rejects a null field info or null PDF bytes.
 */
package signature;

import de.melrobex.signoapi.api.STSignatureFieldInfoDTO;

public class SignatureFieldRequest {
  private final STSignatureFieldInfoDTO fieldInfo;
  private final byte[] pdfData;
  private final boolean appearanceSet;

  public SignatureFieldRequest(STSignatureFieldInfoDTO fieldInfo, byte[] pdfData, boolean appearanceSet) {
    this.fieldInfo = fieldInfo;
    this.pdfData = pdfData;
    this.appearanceSet = appearanceSet;
  }

  public byte[] getPdfData() {
    return pdfData;
  }

  public STSignatureFieldInfoDTO getFieldInfo() {
    return fieldInfo;
  }

  public boolean hasAppearance() {
    return appearanceSet;
  }
}
