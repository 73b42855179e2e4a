/*
 * One email address of a VCard, tagged with its kind.
 */
package com.lanvino.common.controller.contacts.buddy

data class VCardEmail(val type: EmailType, val emailAddress: String)
