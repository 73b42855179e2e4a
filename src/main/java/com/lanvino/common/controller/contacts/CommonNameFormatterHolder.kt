package com.lanvino.common.controller.contacts

/** The name formatter in use. */
class CommonNameFormatterHolder {
    val current = CommonNameFormatter()
}
