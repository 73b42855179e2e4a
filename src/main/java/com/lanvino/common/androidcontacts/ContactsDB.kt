package com.lanvino.common.androidcontacts

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract.Data

/**
 * The phone book: Android's contacts provider, read only with the contacts permission. The app
 * keeps each contact's softphone addresses there too, as rows of [SOFTPHONE_MIME_TYPE].
 */
class ContactsDB(private val context: Context) {

    /** One data row of a contact: a number or address ([data]) of one [mimeType]. */
    class Row(
        val contactId: String,
        val displayName: String,
        val mimeType: String,
        val data: String,
        val type: Int,
        val label: String?
    )

    /** Softphone addresses by contact id. */
    val allSoftphones: Map<String, List<String>>
        get() = rows(SOFTPHONE_MIME_TYPE).groupBy({ it.contactId }, { it.data })

    /** The rows of the given MIME types, empty without the contacts permission. */
    fun rows(vararg mimeTypes: String): List<Row> {
        if (context.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return emptyList()
        }
        val projection = arrayOf(Data.CONTACT_ID, Data.DISPLAY_NAME, Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3)
        val selection = Data.MIMETYPE + " IN (" + mimeTypes.joinToString { "?" } + ")"
        val rows = ArrayList<Row>()
        context.contentResolver.query(Data.CONTENT_URI, projection, selection, arrayOf(*mimeTypes), null)?.use { cursor ->
            while (cursor.moveToNext()) {
                val mimeType = cursor.getString(2)
                val data = cursor.getString(3)
                if (mimeType in mimeTypes && !data.isNullOrEmpty()) {
                    rows.add(Row(cursor.getString(0), cursor.getString(1).orEmpty(), mimeType, data, cursor.getInt(4), cursor.getString(5)))
                }
            }
        }
        return rows
    }

    companion object {
        const val SOFTPHONE_MIME_TYPE = "vnd.android.cursor.item/vnd.com.lanvino.softphone"
    }
}
