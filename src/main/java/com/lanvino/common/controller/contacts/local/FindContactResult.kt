/*
 * Looks a number up through the contacts provider's phone-lookup URI and keeps the first match's
 * display name and photo. The accessors only return what was found. An empty number, no match, a
 * null cursor or a missing permission each give null.
 */
package com.lanvino.common.controller.contacts.local

import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import com.lanvino.common.ui.Avatar
import com.lanvino.common.util.Log

/** The address-book contact that a phone number belongs to: its name and picture. */
class FindContactResult(private val mDisplayName: String?, private val mAvatar: Avatar?) {
    fun getDisplayName(): String? = mDisplayName

    fun getAvatar(): Avatar? = mAvatar

    companion object {
        private const val TAG = "FindContactResult"

        /** Looks [number] up in the phone's address book; null when no contact has it. */
        @JvmStatic
        fun findByNumber(context: Context, number: String): FindContactResult? {
            if (number.isEmpty()) return null
            // Uri.encode keeps characters such as '#' or '/' inside the single path segment.
            val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
            val projection = arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.PHOTO_URI)
            return try {
                context.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
                    if (!cursor.moveToFirst()) return null
                    val photo = cursor.getString(1)
                    // A contact without a photo gets Avatar.None, and the name itself may be null.
                    FindContactResult(cursor.getString(0), if (photo == null) Avatar.None else Avatar.Uri(photo))
                }
            } catch (e: SecurityException) {
                Log.w(TAG, "findByNumber: no permission to read contacts")
                null
            }
        }
    }
}
