/*
 * Wraps one native library instance behind single-letter Java methods, many of them overloaded by
 * parameter list. Field initializers call DPLCreateLibrary, keep the returned handle and record
 * whether it is nonzero; the constructor then sets ansi mode. Each wrapper passes the stored
 * handle as the first argument to one static native method and returns that method's result. When
 * no instance was created, a wrapper instead returns 0, 0.0, an empty string or a new empty byte
 * array. The two final fields are the only state, and every call reads them.
 */
package com.lorronor.quickpdflibrary;

public class FoxitQPLAndroid1823 {

	// Native library instance; zero when it could not be created.
	private final int a = DPLCreateLibrary();
	// Whether the instance exists; otherwise every call returns a default value.
	private final boolean b = a != 0;

	/**
	 * By the time this body runs, the initializers for a and b have run in textual order, so b
	 * already reflects the handle. The ansi mode call is therefore skipped when creation returned
	 * zero.
	 */
	public FoxitQPLAndroid1823() {
		if (b) {
			DPLSetAnsiMode(a, 1);
		}
	}

	/**
	 * Returns the native status of the set call; c() reads the same setting back through
	 * DPLGetNeedAppearances.
	 */
	public int A(int needAppearances) {
		return b ? DPLSetNeedAppearances(this.a, needAppearances) : 0;
	}
	
	public int B(int origin) {
		return b ? DPLSetOrigin(this.a, origin) : 0;
	}
	
	public int C(int enable) {
		return b ? DPLSetPDFAMode(this.a, enable) : 0;
	}

	/**
	 * Returns the native result, or 0 without an instance, so the caller cannot tell "no instance"
	 * from a zero answer.
	 */
	public int D() {
		return b ? DPLEncrypted(this.a) : 0;
	}

	public int E(int options) {
		return b ? DPLNormalizePage(this.a, options) : 0;
	}

	/**
	 * Overloads of a are told apart only by parameter types. a(byte[], int) adds an image, a(int)
	 * appends, and a(String) finds a field, so a call with other argument types can still compile
	 * against a different overload.
	 */
	public int a(byte[] imageBuffer, int format) {
		return b ? DPLAddImageFromString(this.a, imageBuffer, format) : 0;
	}

	/**
	 * The fallback is a new zero-length array on each call, so callers checking length rather than
	 * null handle the no-instance case.
	 */
	public byte[] b(int signID) {
		return b ? DPLEndSignProcessToString(this.a, signID) : new byte[0];
	}

	public int c(int fieldID) {
		return b ? DPLGetFormFieldAlignment(this.a, fieldID) : 0;
	}

	public int d(int fieldID) {
		return b ? DPLGetFormFieldCheckStyle(this.a, fieldID) : 0;
	}
	
	public int e(int fieldID) {
		return b ? DPLGetFormFieldComb(this.a, fieldID) : 0;
	}
	
	/**
	 * String getters return an empty string instead of null when no instance exists.
	 */
	public String f(int fieldID) {
		return b ? DPLGetFormFieldFontNameA(this.a, fieldID) : "";
	}
	
	public int g(int fieldID) {
		return b ? DPLGetFormFieldKidCount(this.a, fieldID) : 0;
	}
	
	public int h(int fieldID) {
		return b ? DPLGetFormFieldMaxLen(this.a, fieldID) : 0;
	}
	
	public int i(int fieldID) {
		return b ? DPLGetFormFieldPage(this.a, fieldID) : 0;
	}
	
	/**
	 * From here on the parameter is called fieldIndex, while the earlier getters call it fieldID;
	 * either way the value goes unchanged as the second native argument.
	 */
	public int j(int fieldIndex) {
		return b ? DPLGetFormFieldReadOnly(this.a, fieldIndex) : 0;
	}
	
	public int k(int fieldIndex) {
		return b ? DPLGetFormFieldRequired(this.a, fieldIndex) : 0;
	}
	
	public int l(int fieldIndex) {
		return b ? DPLGetFormFieldSubCount(this.a, fieldIndex) : 0;
	}
	
	public int m(int fieldIndex) {
		return b ? DPLGetFormFieldTabOrder(this.a, fieldIndex) : 0;
	}
	
	/**
	 * In this double-returning fallback the literal 0 is widened to 0.0.
	 */
	public double n(int fieldIndex) {
		return b ? DPLGetFormFieldTextSize(this.a, fieldIndex) : 0;
	}
	
	public String o(int fieldIndex) {
		return b ? DPLGetFormFieldTitleA(this.a, fieldIndex) : "";
	}
	
	public int p(int fieldIndex) {
		return b ? DPLGetFormFieldType(this.a, fieldIndex) : 0;
	}
	
	public String q(int fieldIndex) {
		return b ? DPLGetFormFieldValueA(this.a, fieldIndex) : "";
	}
	
	public String r(int informationType) {
		return b ? DPLGetInformationA(this.a, informationType) : "";
	}
	
	public String s(int pageIndex) {
		return b ? DPLGetPageTextA(this.a, pageIndex) : "";
	}
	
	/**
	 * Takes the sign process index and returns its native result code.
	 */
	public int t(int signIndex) {
		return b ? DPLGetSignProcessResult(this.a, signIndex) : 0;
	}
	
	public int u(int whichBox) {
		return b ? DPLHasPageBox(this.a, whichBox) : 0;
	}
	
	public int v(int signID) {
		return b ? DPLReleaseSignProcess(this.a, signID) : 0;
	}
	
	public int w(int documentIndex) {
		return b ? DPLRemoveDocument(this.a, documentIndex) : 0;
	}

	public int x(int imageID) {
		return b ? DPLSelectImage(this.a, imageID) : 0;
	}

	/**
	 * Forwards pageNumber unchanged; m() later reports the selected page through DPLSelectedPage.
	 */
	public int y(int pageNumber) {
		return b ? DPLSelectPage(this.a, pageNumber) : 0;
	}
	
	public int z(int units) {
		return b ? DPLSetMeasurementUnits(this.a, units) : 0;
	}

	public int a(double width, double height) {
		return b ? DPLSetPageDimensions(this.a, width, height) : 0;
	}

	/**
	 * The six arguments are forwarded after the handle in the same order: x, y, width, height,
	 * imageID, pageStyle.
	 */
	public int a(double x, double y, double width, double height, int imageID, int pageStyle) {
		return b ? DPLAddWatermarkAnnotationFromImageIDA(this.a, x, y, width, height, imageID, pageStyle) : 0;
	}

	/**
	 * c has four forms: c(int), this two-int form, c() and c(int, String). Each one calls a
	 * different native method.
	 */
	public int c(int parentFieldIndex, int kidOrder) {
		return b ? DPLGetFormFieldKidTempIndex(this.a, parentFieldIndex, kidOrder) : 0;
	}
	
	public String d(int fieldIndex, int subIndex) {
		return b ? DPLGetFormFieldSubDisplayNameA(this.a, fieldIndex, subIndex) : "";
	}

	public String e(int fieldIndex, int subIndex) {
		return b ? DPLGetFormFieldSubNameA(this.a, fieldIndex, subIndex) : "";
	}

	/**
	 * g(int, int) returns a double, while g() and g(int) return ints. Assigning the result to an
	 * int needs a cast only for this form.
	 */
	public double g(int boxType, int side) {
		return b ? DPLGetPageBox(this.a, boxType, side) : 0;
	}

	public int h(int rangeIndex, int parameterIndex) {
		return b ? DPLGetSignProcessByteRange(this.a, rangeIndex, parameterIndex) : 0;
	}
	
	/**
	 * parentFieldIndex goes to the native parameter named fieldIndex, together with the comb
	 * count.
	 */
	public int i(int parentFieldIndex, int combCount) {
		return b ? DPLSetFormFieldComb(this.a, parentFieldIndex, combCount) : 0;
	}

	/**
	 * Returns the bytes produced by DPLSaveToString, or a fresh empty array when no instance
	 * exists.
	 */
	public byte[] j() {
		return b ? DPLSaveToString(this.a) : new byte[0];
	}

	public int k() {
		return b ? DPLSelectedDocument(this.a) : 0;
	}

	public int l() {
		return b ? DPLSelectedImage(this.a) : 0;
	}
	
	public int m() {
		return b ? DPLSelectedPage(this.a) : 0;
	}
	
	public int n(int signID, int subFilter) {
		return b ? DPLSetSignProcessSubFilter(this.a, signID, subFilter) : 0;
	}
	
	/**
	 * Inside every method, a bare b means the boolean field, not this method, because Java keeps
	 * field and method names apart. Only b() with parentheses calls the method.
	 */
	public String b() {
		return b ? DPLGetDocumentMetadataA(this.a) : "";
	}
	
	public int f(int fieldIndex, int parameterIndex) {
		return b ? DPLGetFormFieldTextFlags(this.a, fieldIndex, parameterIndex) : 0;
	}
	
	/**
	 * Forwards xref and returns the native bytes. On the fallback path the result is empty, never
	 * null.
	 */
	public byte[] a(int xref) {
		return b ? DPLAppendToString(this.a, xref) : new byte[0];
	}
	
	public int c() {
		return b ? DPLGetNeedAppearances(this.a) : 0;
	}
	
	public int g() {
		return b ? DPLPageRotation(this.a) : 0;
	}
	
	public double h() {
		return b ? DPLPageWidth(this.a) : 0;
	}
	
	/**
	 * Release goes through the same guard as every other wrapper. Fields a and b are final, so
	 * this call leaves them as they were.
	 */
	public int i() {
		return b ? DPLReleaseLibrary(this.a) : 0;
	}

	public int k(int fieldIndex, int required) {
		return b ? DPLSetFormFieldRequired(this.a, fieldIndex, required) : 0;
	}
	
	public int l(int signIndex, int page) {
		return b ? DPLSetSignProcessFieldPage(this.a, signIndex, page) : 0;
	}
		
	public int m(int signIndex, int whichPassthrough) {
		return b ? DPLSetSignProcessPassthrough(this.a, signIndex, whichPassthrough) : 0;
	}
	
	public int d() {
		return b ? DPLNewPage(this.a) : 0;
	}
	
	public int e() {
		return b ? DPLPageCount(this.a) : 0;
	}
	
	public double f() {
		return b ? DPLPageHeight(this.a) : 0;
	}
	
	/**
	 * The argument order is fieldIndex then readOnly, which mirrors k(int, int) for the required
	 * flag.
	 */
	public int j(int fieldIndex, int readOnly) {
		return b ? DPLSetFormFieldReadOnly(this.a, fieldIndex, readOnly) : 0;
	}
	
	/**
	 * This two-int b returns a double, selected by edge, while b(int, String) returns an int.
	 */
	public double b(int fieldIndex, int edge) {
		return b ? DPLGetFormFieldBound(this.a, fieldIndex, edge) : 0;
	}
	
	public int c(int signID, String field) {
		return b ? DPLSetSignProcessFieldA(this.a, signID, field) : 0;
	}
	
	public int a(String fieldTitle) {
		return b ? DPLFindFormFieldByTitleA(this.a, fieldTitle) : 0;
	}

	/**
	 * b(byte[], String) and a(byte[], String) share a parameter list and differ only by name: b
	 * starts a sign process, a loads a document.
	 */
	public int b(byte[] buffer, String outputFile) {
		return b ? DPLNewSignProcessFromStringA(this.a, buffer, outputFile) : 0;
	}
	
	public int a() {
		return b ? DPLFormFieldCount(this.a) : 0;
	}
	
	public int b(int informationType, String newValue) {
		return b ? DPLSetInformationA(this.a, informationType, newValue) : 0;
	} 

	public double a(int fieldIndex, int whichProperty) {
		return b ? DPLGetFormFieldBorderProperty(this.a, fieldIndex, whichProperty) : 0;
	} 
	
	/**
	 * b and a also share this five-parameter shape. b sets sign process field bounds, and a
	 * (below) sets form field bounds, passed left, top, right, bottom.
	 */
	public int b(int signIndex, double left, double top, double right, double bottom) {
		return b ? DPLSetSignProcessFieldBounds(this.a, signIndex, left, top, right, bottom) : 0;
	}
	
	public int a(byte[] buffer, String outputFile) {
		return b ? DPLLoadFromStringA(this.a, buffer, outputFile) : 0;
	} 
	
	/**
	 * Passes key to DPLUnlockKeyA and returns its status; the String-taking overload a(String)
	 * finds a field instead.
	 */
	public int b(String key) {
		return b ? DPLUnlockKeyA(this.a, key) : 0;
	} 
	
	/**
	 * a(String, int) creates a field with a type, while a(String, String) sets a value by title.
	 * The second argument's static type picks the overload.
	 */
	public int a(String fieldTitle, int fieldType) {
		return b ? DPLNewFormFieldA(this.a, fieldTitle, fieldType) : 0;
	}
	
	public int a(int fieldIndex, byte[] buffer, int format, String appearance) {
		return b ? DPLSetFormFieldAppearanceFromStringA(this.a, fieldIndex, buffer, format, appearance) : 0;
	}
	
	public int a(int fieldIndex, double left, double top, double right, double bottom) {
		return b ? DPLSetFormFieldBounds(this.a, fieldIndex, left, top, right, bottom) : 0;
	}
	
	/**
	 * The first argument's type separates this overload from a(String, String), which looks the
	 * field up by title instead of index.
	 */
	public int a(int fieldIndex, String fieldValue) {
		return b ? DPLSetFormFieldValueA(this.a, fieldIndex, fieldValue) : 0;
	} 
	
	public int a(String fieldTitle, String fieldValue) {
		return b ? DPLSetFormFieldValueByTitleA(this.a, fieldTitle, fieldValue) : 0;
	} 
	
	/**
	 * This overload and a(int, String, String, String) differ only in the last parameter. a(1,
	 * "k", "v", null) resolves to the String form, since null cannot be an int.
	 */
	public int a(int signIndex, String dictKey, String dictValue, int canEdit) {
		return b ? DPLSetSignProcessCustomDictA(this.a, signIndex, dictKey, dictValue, canEdit) : 0;
	}
	
	/**
	 * The image is passed as raw bytes together with which parameter it applies to.
	 */
	public int a(int signIndex, byte[] imageBuffer, int whichParameter) {
		return b ? DPLSetSignProcessFieldImageFromString(this.a, signIndex, imageBuffer, whichParameter) : 0;
	} 

	public int a(int signIndex, String dictKey, String defaultValue, String possibleChoices) {
		return b ? DPLSetSignProcessInfoA(this.a, signIndex, dictKey, defaultValue, possibleChoices) : 0;
	} 
	
	/**
	 * Called only from the field initializer for a. A zero result makes b false and sends every
	 * wrapper to its fallback.
	 */
	public static native int DPLCreateLibrary();

	/**
	 * Every native method is static and takes the instance handle first, and each wrapper in this
	 * class passes this.a there.
	 */
	public static native int DPLAddImageFromString(int instanceId, byte[] imageBuffer, int format);
	public static native byte[] DPLEndSignProcessToString(int instanceId, int signID);
	public static native int DPLGetFormFieldAlignment(int instanceId, int fieldIndex);
	public static native int DPLGetFormFieldCheckStyle(int instanceId, int fieldIndex);
	public static native int DPLGetFormFieldComb(int instanceId, int fieldIndex);
	public static native String DPLGetFormFieldFontNameA(int instanceId, int fieldIndex);
	public static native int DPLGetFormFieldKidCount(int instanceId, int fieldIndex);
	public static native int DPLGetFormFieldMaxLen(int instanceId, int fieldIndex);
	public static native int DPLGetFormFieldPage(int instanceId, int fieldIndex);
	public static native int DPLGetFormFieldReadOnly(int instanceId, int fieldIndex);
	public static native int DPLGetFormFieldRequired(int instanceId, int fieldIndex);
	public static native int DPLGetFormFieldSubCount(int instanceId, int fieldIndex);
	public static native int DPLGetFormFieldTabOrder(int instanceId, int fieldIndex);
	public static native double DPLGetFormFieldTextSize(int instanceId, int fieldIndex);
	public static native String DPLGetFormFieldTitleA(int instanceId, int fieldIndex);
	public static native int DPLGetFormFieldType(int instanceId, int fieldIndex);
	public static native String DPLGetFormFieldValueA(int instanceId, int fieldIndex);
	public static native String DPLGetInformationA(int instanceId, int informationType);
	public static native String DPLGetPageTextA(int instanceId, int pageIndex);
	public static native int DPLGetSignProcessResult(int instanceId, int signIndex);
	public static native int DPLHasPageBox(int instanceId, int whichBox);
	public static native int DPLReleaseSignProcess(int instanceId, int signID);
	public static native int DPLRemoveDocument(int instanceId, int documentIndex);
	public static native int DPLSelectImage(int instanceId, int imageID);
	public static native int DPLSelectPage(int instanceId, int pageNumber);
    public static native int DPLSetMeasurementUnits(int instanceId, int units);
    public static native int DPLSetPageDimensions(int instanceId, double width, double height);
	public static native int DPLSetNeedAppearances(int instanceId, int needAppearances);
	public static native int DPLSetOrigin(int instanceId, int origin);
	public static native int DPLSetPDFAMode(int instanceId, int enable);
	public static native int DPLEncrypted(int instanceId);
	public static native int DPLNormalizePage(int instanceId, int options);

	public static native int DPLAddWatermarkAnnotationFromImageIDA(int instanceId, double x, double y, double width, double height, int imageID, int pageStyle);
	public static native int DPLGetFormFieldKidTempIndex(int instanceId, int parentFieldIndex, int kidOrder);
	public static native String DPLGetFormFieldSubDisplayNameA(int instanceId, int fieldIndex, int subIndex);
	public static native String DPLGetFormFieldSubNameA(int instanceId, int fieldIndex, int subIndex);
	public static native double DPLGetPageBox(int instanceId, int boxType, int side);
	public static native int DPLGetSignProcessByteRange(int instanceId, int rangeIndex, int parameterIndex);
	public static native int DPLSetFormFieldComb(int instanceId, int fieldIndex, int combCount);

	public static native byte[] DPLSaveToString(int instanceId);
	public static native int DPLSelectedDocument(int instanceId);
	public static native int DPLSelectedImage(int instanceId);
	public static native int DPLSelectedPage(int instanceId);
	public static native int DPLSetSignProcessSubFilter(int instanceId, int signID, int subFilter);
	
	public static native String DPLGetDocumentMetadataA(int instanceId);
	public static native int DPLGetFormFieldTextFlags(int instanceId, int fieldIndex, int parameterIndex);
	public static native byte[] DPLAppendToString(int instanceId, int xref);
	public static native int DPLGetNeedAppearances(int instanceId);
	public static native int DPLPageRotation(int instanceId);
	public static native double DPLPageWidth(int instanceId);
	/**
	 * Reached only through i().
	 */
	public static native int DPLReleaseLibrary(int instanceId);

	public static native int DPLSetFormFieldRequired(int instanceId, int fieldIndex, int required);
	public static native int DPLSetSignProcessFieldPage(int instanceId, int signIndex, int page);
	public static native int DPLSetSignProcessPassthrough(int instanceId, int signIndex, int whichPassthrough);

	public static native int DPLNewPage(int instanceId);
	public static native int DPLPageCount(int instanceId);
	public static native double DPLPageHeight(int instanceId);
	public static native int DPLSetFormFieldReadOnly(int instanceId, int fieldIndex, int readOnly);

	public static native double DPLGetFormFieldBound(int instanceId, int fieldIndex, int edge);
	public static native int DPLSetSignProcessFieldA(int instanceId, int signID, String field);

	public static native int DPLFindFormFieldByTitleA(int instanceId, String fieldTitle);

	/**
	 * Reached through b(byte[], String), which passes the byte buffer and output file name along
	 * with the handle.
	 */
	public static native int DPLNewSignProcessFromStringA(int instanceId, byte[] buffer, String outputFile);
	public static native int DPLFormFieldCount(int instanceId);

	public static native int DPLSetInformationA(int instanceId, int informationType, String newValue);
	public static native double DPLGetFormFieldBorderProperty(int instanceId, int fieldIndex, int whichProperty);
	public static native int DPLSetSignProcessFieldBounds(int instanceId, int signIndex, double left, double top, double right, double bottom);
	public static native int DPLLoadFromStringA(int instanceId, byte[] buffer, String outputFile);

	public static native int DPLUnlockKeyA(int instanceId, String key);

	public static native int DPLNewFormFieldA(int instanceId, String fieldTitle, int fieldType);
	public static native int DPLSetFormFieldAppearanceFromStringA(int instanceId, int fieldIndex, byte[] buffer, int format, String appearance);
	public static native int DPLSetFormFieldBounds(int instanceId, int fieldIndex, double left, double top, double right, double bottom);
	public static native int DPLSetFormFieldValueA(int instanceId, int fieldIndex, String fieldValue);
	public static native int DPLSetFormFieldValueByTitleA(int instanceId, String fieldTitle, String fieldValue);
	public static native int DPLSetSignProcessCustomDictA(int instanceId, int signIndex, String dictKey, String dictValue, int canEdit);
	public static native int DPLSetSignProcessFieldImageFromString(int instanceId, int signIndex, byte[] imageBuffer, int whichParameter);
	public static native int DPLSetSignProcessInfoA(int instanceId, int signIndex, String dictKey, String defaultValue, String possibleChoices);
	/**
	 * No wrapper forwards to this; the constructor is its only caller, passing 1.
	 */
	public static native int DPLSetAnsiMode(int instanceId, int ansiMode);
}
