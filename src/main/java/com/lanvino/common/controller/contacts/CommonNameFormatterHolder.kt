package com.lanvino.common.controller.contacts

import io.reactivex.Observable

/** The name formatter in use. */
class CommonNameFormatterHolder {
    val current = CommonNameFormatter()

    /** The formatter in use, as a stream. */
    val commonNameFormatter: Observable<CommonNameFormatter> = Observable.just(current)
}
