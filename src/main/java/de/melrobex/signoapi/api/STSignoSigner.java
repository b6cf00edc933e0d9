package de.melrobex.signoapi.api;

import android.graphics.Rect;
import android.util.Size;

import java.text.DateFormat;
import java.util.EnumSet;
import java.util.List;

/**
 * STSignoSigner provides the basic process of document signing like loading, adding, displaying and
 * signing.
 */
public interface STSignoSigner {

  /**
   * Adds images to the document which has previously been loaded with {@link
   * #loadDocumentFromFile}. The location and size of each image are given in the passed {@link
   * STImageDTO} objects.
   *
   * @param image Image objects to add to the document
   * @return The result code of the operation.
   */
  int addImages(List<STImageDTO> image);

  /**
   * Creates a new signature field in the document at the location given by the passed {@link
   * STSignatureFieldInfoDTO} object.
   *
   * @return The result code of the operation.
   */
  int createNewSignatureField(STSignatureFieldInfoDTO signatureFieldInformation);

  /** Returns the document after embedding all changes as file object. */
  byte[] getDocumentAsFile();

  String getDocumentMetaData();

  <T extends STFormFieldInfoDTO> List<T> getFormFields(EnumSet<STFormFieldType> typesToReturn);

  /**
   * Function to retrieve the total number of pages in the document.
   *
   * @return Number of import document pages.
   */
  int getPageCount();

  /**
   * Returns the width and height in points for the document page with index pageNumber.
   *
   * @param pageNumber Number of the page. The first page has number 0.
   * @return Size of the page.
   */
  Size getPageDimension(int pageNumber);

  /** Returns a list of the signature information of all signature fields in the document. */
  @Deprecated
  List<STSignatureFieldInfoDTO> getSignatureInfo();

  boolean isDocumentModified();

  /**
   * Loads a document for subsequent processing.
   *
   * @param document Document to load as byte array.
   * @return The result code of the operation.
   */
  int loadDocumentFromFile(byte[] document);

  /**
   * Registers the certificates and private key for the identification and approval of the signer.
   * The certificate and private keys are required for the creation of a digital signature.
   *
   * @param cert Certificate for a digital signature.
   * @param caCert CA certificate for a digital signature. This parameter is optional and can be
   *     {@code null}.
   * @param privateKey Private key for a digital signature.
   */
  @Deprecated
  void setCertificates(byte[] cert, String caCert, byte[] privateKey);

  /**
   * Set max length of digital signature for be returned.
   *
   * @param length max length of digital signature.
   */
  void setDigitalSignatureMaxLength(int length);

  /**
   * Registers license key for the client SDK.
   *
   * @param key Registration key.
   */
  void setLicenseKey(String key);

  /**
   * Sets a user definable date format which will be used to generate the dates which are shown on
   * the signature field.
   *
   * @param dateFormat User definable date format.
   */
  void setSignatureTimeStampFormat(DateFormat dateFormat);

  /**
   * Sets the {@link STSignoSignerNotifier} listener to be notified when data or any other status
   * changes.
   */
  void setSignoSignerNotifier(STSignoSignerNotifier notifier);

  /**
   * Takes the same DTO as createNewSignatureField; location and reason set through its setters or
   * most constructors hold only ASCII text, empty by default.
   */
  void setSignatureFieldInfo(STSignatureFieldInfoDTO signatureFieldInformation);

  /**
   * Sets the color which is used to draw the signature time stamp string into the signature field.
   *
   * @param colorOfSignatureTimeStamp Color used to draw the timestamp.
   */
  void setTimeStampColor(int colorOfSignatureTimeStamp);

  /**
   * Signs the signature field signatureFieldName with the biometric signature data.
   *
   * @param signatureFieldName Name of the signature field.
   * @param stu The signature dataset.
   * @param additionalData Byte array with additional data about the signature.
   */
  int signSignatureField(String signatureFieldName, byte[] stu, byte[] additionalData);

  List<Rect> startTextSearch(String searchText, int pageIndex, boolean matchCase, boolean matchWord);

  /**
   * Removes the loaded document from the instance of this class. The class is empty afterwards. A
   * new document may be loaded.
   */
  void unloadDocument();
}
