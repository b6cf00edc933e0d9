package de.melrobex.mobile.signosign.viewer;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Test-only: Robolectric's ContentResolver hands a query to a provider in the pre-Android-O form
 * (selection, arguments, sort order), which every DocumentsProvider refuses; a device hands it on in
 * the Bundle form. This passes the old form on as the Bundle form, as the framework does.
 */
@Implements(DocumentsProvider.class)
public class ShadowDocumentsProviderQuery {

    @RealObject
    private DocumentsProvider provider;

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return provider.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
    }
}
