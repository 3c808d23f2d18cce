/*
 * Passes the application context to PLYManager when Android creates this content provider, which
 * the platform does before Application.onCreate; every data operation is a no-op.
 */
package io.fenteno.providers

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import io.fenteno.managers.PLYManager

class InitializerProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        // The context is nullable in the API; when it is absent, PLYManager receives nothing.
        context?.let {
            PLYManager.setContext(it)
        }
        // Returning true tells the system the provider loaded successfully.
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        return null
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    /**
     * Zero rows are reported as affected, since nothing is stored.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

}
