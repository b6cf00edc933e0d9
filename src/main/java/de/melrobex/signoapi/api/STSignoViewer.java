package de.melrobex.signoapi.api;

import android.graphics.Rect;
import android.util.Size;

import java.text.DateFormat;
import java.util.EnumSet;
import java.util.List;

/**
 * Implemented by the viewers that STSignoViewerCreator returns. releaseSignoViewer casts the
 * stored viewer to SignoViewerFragment, so only viewers made by that creator can be released
 * there. Most operations have a synchronous form and a callback form. Form-field results share the
 * generic type T from the requested types.
 */
public interface STSignoViewer {
    /**
     * Loads a document from the given file.
     *
     * @param file The file to be loaded.
     */
    void loadDocumentFromFile(byte[] file);

    /**
     * Unloads a document from the viewer.
     */
    void unloadDocument();

    /**
     * Returns the number of pages of a loaded document.
     *
     * @return the number of pages
     */
    int getPageCount();

    /**
     * Returns the list of form fields in a loaded document.
     *
     * @return as list of form field
     */
    <T extends STFormFieldInfoDTO> List<T> getFormFields(EnumSet<STFormFieldType> types);

    /**
     * Returns the list of form fields in a loaded document.
     *
     * @param callback receives the list of form fields
     */
    void getFormFields(EnumSet<STFormFieldType> types,
                       STGetFormFieldsCallback callback);

    /**
     * Asynchronous counterpart of getFormFields(types). The element type is fixed by the caller's
     * assignment, so it must match the requested field types.
     */
    interface STGetFormFieldsCallback {
        <T extends STFormFieldInfoDTO> void onResponse(List<T> formFields);
    }

    /**
     * Returns the form fields that a loaded document contains.
     *
     * @return all form fields
     */
    @Deprecated
    List<STFormFieldInfoDTO> getFormFieldsInfo();

    /**
     * Returns the signature fields of a loaded document.
     *
     * @return Signature information dtos.
     */
    @Deprecated
    List<STSignatureFieldInfoDTO> getSignatureInfo();

    /**
     * Returns the status whether the document is modified by the User.
     *
     * @return <code> true</code> if the document is modified <code>
     * false </code>else.
     */
    boolean isDocumentModified();

    /**
     * Returns requested file as byte array.
     *
     * @return the output file
     */
    byte[] getDocumentAsFile();

    /**
     * Returns the dimension of a selected page of the loaded document.
     *
     * @param pageNumber the page number
     * @return page dimension
     */
    Size getPageDimension(int pageNumber);

    /**
     * Create image rectangle for each page for the each image's coordinates.
     *
     * @param images   the image list
     */
    int addImages(List<STImageDTO> images);

    /**
     * Create image rectangle for each page for the each image's coordinates.
     *
     * @param images   the image list
     * @param callback a callback which notifies you when the Images were added successful.
     *                 If an error occurs, an error code is returned.
     */
    void addImages(List<STImageDTO> images, STAddImagesCallback callback);

    /**
     * The failure branch gets an error code instead of a count. The synchronous addImages returns
     * its int directly.
     */
    interface STAddImagesCallback {
        void onSuccess();

        /**
         * @param errorCode if an error occurs, an error code is returned.
         */
        void onFailure(int errorCode);
    }

    /**
     * Returns meta data as JSON string which are contained in the document
     * currently loaded in the viewer.
     *
     * @return as JSON containing all contained meta data as key value pairs.
     */
    String getDocumentMetaData();

    /**
     * Triggers creation of a new signature field based on the given rect. The
     * signature field information can be modified via {@link
     * STSignatureFieldInfoDTO}.
     *
     * @param sigFieldInfo rectangle where the new signature field is injected
     * @return id of the new signature field
     */
    int createNewSignatureField(STSignatureFieldInfoDTO sigFieldInfo);

    /**
     * Triggers creation of a new signature field based on the given rect. The
     * signature field information can be modified via {@link
     * STSignatureFieldInfoDTO}.
     *
     * @param sigFieldInfo rectangle where the new signature field is injected
     * @param callback     a callback which notifies you when the creation of a new
     *                     signature field was successful or failed and returns an error code.
     */
    void createNewSignatureField(STSignatureFieldInfoDTO sigFieldInfo,
                                 STCreateNewSignatureFieldCallback callback);

    /**
     * Callback class for notifying a success or failure of creation of a new signature field.
     * If an error occurs, an error code is returned.
     */
    interface STCreateNewSignatureFieldCallback {
        /**
         * Exactly one of these methods reports how the creation ended, per the
         * createNewSignatureField description.
         */
        void onSuccess();

        /**
         * @param errorCode the error code .
         */
        void onFailure(int errorCode);
    }

    /**
     * Triggers creation of a viewer rect based on the given rectangle. The
     * style of the viewer rect can be modified via {@link STViewerRectDTO}.
     *
     * @param sigViewerRectInfo rectangle where the new viewer rect is injected
     * @return the id of the new rect
     */
    int createViewerRect(STViewerRectDTO sigViewerRectInfo);

    /**
     * Sets the certificate file, password and pin for all following signing
     * processes.
     *
     * @param certfile     certificate file as byte array
     * @param password     password needed for certificate file
     * @param driverLicPin pin which is needed to access a connected driver licence
     */
    @Deprecated
    void setCertificates(byte[] certfile, String password, byte[] driverLicPin);

    /**
     * Sets the license key.
     *
     * @param licenseKey the license key.
     */
    void setLicenseKey(String licenseKey);

    /**
     * Triggers the start of a signature process with a reason string.
     *
     * @param reason the reason for the signature.
     */
    void startSignature(String reason);

    /**
     * Triggers the start of a signature process without a reason string.
     */
    void startSignature();

    /**
     * Signs the document with a custom reason string.
     *
     * @param reason the custom reason string.
     * @return returns the sign status code.
     */
    int signDocument(String reason);

    /**
     * Signs the document with a custom reason string.
     *
     * @param reason   the custom reason string.
     * @param callback a callback which notifies you when the signature process was
     *                 successful or failed and returns an error code.
     */
    void signDocument(String reason, STSignDocumentCallback callback);

    /**
     * Callback form of signDocument(String). The synchronous overload returns its status code
     * instead.
     */
    interface STSignDocumentCallback {
        void onSuccess();

        /**
         * @param errorCode if an error occurs, an error code is returned.
         */
        void onFailure(int errorCode);
    }

    /**
     * Sets the signature field information.
     *
     * @param fieldInfo the information about the signature field for signing.
     */
    void setSignatureFieldInfo(STSignatureFieldInfoDTO fieldInfo);

    /**
     * Sets the form field information that will be applied to the document.
     *
     * @param formFieldInfos the information about the form field(s).
     * @deprecated use setFormFieldsInfo instead
     */
    @Deprecated
    void setFormFieldInfo(List<STFormFieldInfoDTO> formFieldInfos);

    /**
     * Sets the form field information that will be applied to the document.
     *
     * @param formFieldInfos the information about the form field(s).
     */
    void setFormFieldsInfo(List<STFormFieldInfoDTO> formFieldInfos);

    /**
     * Sets a custom format which will be displayed in the signature field in
     * which will be signed.
     *
     * @param dateFormat the custom format.
     */
    void setSignatureTimeStampFormat(DateFormat dateFormat);

    /**
     * Sets a custom color which will be used for TimeStamps and Certifiers.
     *
     * @param color the custom color
     */
    void setTimeStampColor(int color);

    /**
     * Defines the max size of the digital signature.
     *
     * @param digitalSignatureMaxLength the max size of the digital signature.
     */
    void setDigitalSignatureMaxLength(int digitalSignatureMaxLength);

    /**
     * Whether a toolbar above the document should be visible or not.
     *
     * @param visible true if viewer toolbar is visible, else false.
     */
    void showToolbar(boolean visible);

    /**
     * Whether the page number should be visible or not.
     *
     * @param visible true if the page number is visible, else false.
     */
    void showPageNumber(boolean visible);

    /**
     * Whether the Viewer view reacts to touch events.
     *
     * @param visible true if the Viewer view is interactive, else false.
     */
    void enableTouchEvents(boolean visible);

    /**
     * Define a custom toolbar height in density independent pixel.
     *
     * @param heightDp a custom height in dp.
     */
    void setToolbarHeight(int heightDp);

    /**
     * Sets a custom theme for the SignoViewer view.
     *
     * @param themeResId the theme resource Id.
     */

    void setCustomTheme(int themeResId);

    /**
     * Sets the configuration of the signature capture.
     *
     * @param STSignatureCaptureConfig the signature capture configuration.
     */
    void setSignatureCaptureConfig(STSignatureCaptureConfig STSignatureCaptureConfig);

    /**
     * Automatically detects the display orientation and adjusts the screen rotation.
     *
     * @param autoRotationEnabled true if AutoRotation is enabled
     */
    void enableAutoRotation(boolean autoRotationEnabled);

    /**
     * Sets the listener, for callback events.
     *
     * @param signoViewerNotifier - the listener.
     */
    void setSignoViewerNotifier(STSignoViewerNotifier signoViewerNotifier);

    /**
     * Scrolls to a specific page of a loaded document.
     *
     * @param page   the target page.
     * @param smooth if true, scrolling will be smooth instead of
     *               immediate.
     */
    void scrollToPage(int page, boolean smooth);

    /**
     * Starts searching for text in the document.
     *
     * @param query     The text the user is searching for.
     * @param startPage The page on which the search will start.
     * @param endPage   The page on which the search will end.
     * @param matchCase If set to true, the search is case sensitive.
     * @param wholeWord If set to true, they query will be matched only
     *                  against whole words.
     * @return the areas of the found text.
     */
    List<Rect> startTextSearch(String query,
                               int startPage,
                               int endPage,
                               boolean matchCase,
                               boolean wholeWord);

    /**
     * Starts searching for text in the document.
     *
     * @param query     The text the user is searching for.
     * @param startPage The page on which the search will start.
     * @param endPage   The page on which the search will end.
     * @param matchCase If set to true, the search is case sensitive.
     * @param wholeWord If set to true, they query will be matched only
     *                  against whole words.
     * @param callback  will be called when text search is finished.
     */
    void startTextSearch(String query, int startPage, int endPage,
                         boolean matchCase, boolean wholeWord,
                         STStartTextSearchCallback callback);


    /**
     * Call back which will be called when the search is finished.
     */
    interface STStartTextSearchCallback {
        /**
         * Receives the areas of the found text, as the synchronous startTextSearch returns them.
         */
        void onResponse(List<Rect> rectList);
    }

    /**
     * Stops the previously started text searching.
     */
    void finishTextSearch();

    /**
     * Changes the notes config.
     *
     * @param config new notes config.
     */
    void changeNotesConfig(STNotesConfig config);

    /**
     * Starts notes mode with the given config.
     *
     * @param config   the notes config.
     * @param callback will be called when notes mode was started or
     *                 rejected.
     */
    void startNotesMode(STNotesConfig config, STNotesStartCallback callback);

    /**
     * Undos the modification.
     */
    void undoNote();

    /**
     * Redos the modification.
     */
    void redoNote();

    /**
     * Cancels the notes modus without saving the changes.
     */
    void cancelNotesMode();

    /**
     * Saves a the changes and finishes the notes mode.
     *
     * @param callback will be called to indicate if changes are being
     *                 saved or not.
     */
    void saveAndFinishNotesMode(STNotesFinishCallback callback);

    /**
     * Exactly one of these methods reports whether notes mode was entered.
     */
    interface STNotesStartCallback {
        /**
         * Called when notes mode could not be started.
         *
         * @param errorCode returns error code.
         */
        void onNotesModeFailedToStart(int errorCode);

        /**
         * Called when notes mode was started successfully.
         */
        void onNotesModeStarted();
    }

    /**
     * onFinish reports whether saving succeeded. onFailure carries an error code instead.
     */
    interface STNotesFinishCallback {
        /**
         * Called when the modification was saved.
         *
         * @param success was true if it was successful.
         */
        void onFinish(boolean success);

        /**
         * Called when an error arises while saving.
         *
         * @param errorCode the code number of the error.
         */
        void onFailure(int errorCode);
    }

    /**
     * Closes the viewer.
     */
    @Deprecated
    void closeViewer();
}
