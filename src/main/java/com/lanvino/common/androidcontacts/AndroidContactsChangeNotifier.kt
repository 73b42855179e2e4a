/*
 * Turns contact-provider change callbacks into a Flowable. A content observer, registered in the
 * constructor for the whole contacts authority, pushes one signal per change into a serialized
 * processor.
 */
package com.lanvino.common.androidcontacts

import android.content.Context
import android.database.ContentObserver
import android.provider.ContactsContract
import com.lanvino.common.rx.GenericSignal
import io.reactivex.Flowable
import io.reactivex.processors.PublishProcessor

/** Signals each change of the phone's address book. */
class AndroidContactsChangeNotifier(context: Context) {
    private val mChanges = PublishProcessor.create<GenericSignal>().toSerialized()

    /**
     * Slow subscribers get only the newest pending signal; the signals carry no data, so dropping
     * older ones loses nothing.
     */
    val flowable: Flowable<GenericSignal> = mChanges.onBackpressureLatest()

    private val mObserver = object : ContentObserver(null) {
        override fun onChange(selfChange: Boolean) {
            mChanges.onNext(GenericSignal)
        }
    }

    init {
        context.contentResolver.registerContentObserver(ContactsContract.AUTHORITY_URI, true, mObserver)
    }
}
