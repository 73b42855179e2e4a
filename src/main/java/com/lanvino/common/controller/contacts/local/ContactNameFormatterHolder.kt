package com.lanvino.common.controller.contacts.local

import io.reactivex.Flowable

/** The name formatter in use, and a stream of it. */
class ContactNameFormatterHolder {
    val current = ContactNameFormatter()

    val flowable: Flowable<ContactNameFormatter> = Flowable.just(current)
}
