/*
 * The kinds of address a VCardEmail can be tagged with.
 */
package com.lanvino.common.controller.contacts.buddy

enum class EmailType {
    Default,
    Home,
    Work
}
