package com.lanvino.common.controller.contacts.ldap

import io.reactivex.Flowable

/** The name formatter in use, and a stream of it. */
class LdapContactNameFormatterHolder {
    val current = LdapContactNameFormatter()

    val flowable: Flowable<LdapContactNameFormatter> = Flowable.just(current)
}
