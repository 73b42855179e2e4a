package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.androidcontacts.AndroidContactsChangeNotifier
import com.lanvino.common.controller.contacts.local.ContactManager
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.rx.GenericSignal
import io.reactivex.Flowable
import io.reactivex.schedulers.Schedulers

/** The SIP buddies: each SIP address of an address-book contact. */
class SipBuddies(private val contactManager: ContactManager, changeNotifier: AndroidContactsChangeNotifier) {
    /** The buddies now and after each change of the address book. */
    val buddiesFlowable: Flowable<Collection<SipBuddy>> = changeNotifier.flowable
        .startWith(GenericSignal)
        .observeOn(Schedulers.io())
        .map { _ ->
            contactManager.getContactsWithSipAddress().flatMap { contact ->
                contact.allPhoneNumbers.filter { it.mainType == PhoneNumber.MainType.SIP_ADDRESS }
                    .map { SipBuddy(contact, SipBuddy.Key(it.number)) }
            }
        }
}
