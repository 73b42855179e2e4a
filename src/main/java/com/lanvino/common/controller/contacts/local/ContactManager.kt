/*
 * Reads Android's contacts provider and deletes from it, with no state of its own beyond the
 * context. getContactById folds every data row of one contact id into a Contact.
 * getContactsWithSipAddress first collects the ids that have a SIP-address row, then builds each
 * contact through getContactById. Each query catches SecurityException and logs it, so a missing
 * contacts permission gives null, an empty list or false.
 */
package com.lanvino.common.controller.contacts.local

import android.content.Context
import android.provider.ContactsContract.CommonDataKinds
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.ui.Avatar
import com.lanvino.common.util.Log

/** Reads and deletes the contacts of the phone's address book (Android's contacts provider). */
class ContactManager(private val context: Context) {
    companion object {
        private const val TAG = "ContactManager"
        /**
         * getContactById reads these columns by index (0 mime type, 1 value, 2 type, 3 label, 4
         * name, 5 photo), so a reordered array would misread them.
         */
        private val PROJECTION = arrayOf(Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3, Data.DISPLAY_NAME, Data.PHOTO_URI)
    }

    /** The contact [id] with its numbers, SIP addresses, emails and company; null when it is gone. */
    fun getContactById(id: String): Contact? {
        var displayName: String? = null
        var photo: String? = null
        var company: String? = null
        val numbers = ArrayList<PhoneNumber>()
        val emails = ArrayList<Contact.Email>()
        try {
            // The provider returns one row per data item of the contact, such as a phone, an email
            // or an organization, each carrying the contact's name and photo.
            context.contentResolver.query(Data.CONTENT_URI, PROJECTION, Data.CONTACT_ID + "=?", arrayOf(id), null)?.use { cursor ->
                while (cursor.moveToNext()) {
                    // The name and photo repeat on every row, so the first non-null one is kept.
                    displayName = displayName ?: cursor.getString(4)
                    photo = photo ?: cursor.getString(5)
                    // A row with no value is skipped only after its name and photo were taken.
                    val data = cursor.getString(1) ?: continue
                    when (cursor.getString(0)) {
                        // DATA2 is read as the address book's type and DATA3 as its custom label.
                        CommonDataKinds.Phone.CONTENT_ITEM_TYPE ->
                            numbers += PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, cursor.getInt(2), data, cursor.getString(3))
                        CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE ->
                            numbers += PhoneNumber(PhoneNumber.MainType.SIP_ADDRESS, cursor.getInt(2), data, cursor.getString(3))
                        CommonDataKinds.Email.CONTENT_ITEM_TYPE -> emails += Contact.Email(data)
                        // When there are several organization rows, the last one read wins.
                        CommonDataKinds.Organization.CONTENT_ITEM_TYPE -> company = data
                    }
                }
            }
        } catch (e: SecurityException) {
            Log.w(TAG, "getContactById: no permission to read contacts")
        }
        // With no rows, or when permission was refused, no name was found, and the contact counts
        // as gone.
        val name = displayName ?: return null
        return Contact(id, name, numbers, company, emails, photo?.let { Avatar.Uri(it) } ?: Avatar.None)
    }

    /** The contacts that have a SIP address. */
    fun getContactsWithSipAddress(): List<Contact> {
        // A contact with two SIP addresses yields two rows but one id; the set keeps only the
        // first, in query order.
        val ids = LinkedHashSet<String>()
        try {
            context.contentResolver.query(Data.CONTENT_URI, arrayOf(Data.CONTACT_ID), Data.MIMETYPE + "=?",
                arrayOf(CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE), null)?.use { cursor ->
                while (cursor.moveToNext()) ids += cursor.getString(0)
            }
        } catch (e: SecurityException) {
            Log.w(TAG, "getContactsWithSipAddress: no permission to read contacts")
        }
        // Each id costs one more query; an id deleted in between is dropped by mapNotNull.
        return ids.mapNotNull { getContactById(it) }
    }

    /** Deletes the contact [id]; true when the address book had it. */
    fun removeContact(id: String): Boolean = try {
        // All raw contacts joined under the contact id are deleted, and any count above zero means
        // it existed.
        context.contentResolver.delete(RawContacts.CONTENT_URI, RawContacts.CONTACT_ID + "=?", arrayOf(id)) > 0
    } catch (e: SecurityException) {
        Log.w(TAG, "removeContact: no permission to write contacts")
        false
    }
}
