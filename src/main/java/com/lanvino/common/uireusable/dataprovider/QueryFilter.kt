package com.lanvino.common.uireusable.dataprovider

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import com.lanvino.common.uiframework.branding.BrandingColor

/**
 * Matches list rows against the words of a search query and colours the matched parts with
 * [tint].
 */
class QueryFilter(private val tint: BrandingColor) {

    /** Whether every token occurs, ignoring case, in at least one of [texts]. */
    fun matches(tokens: List<String>, vararg texts: CharSequence): Boolean =
        tokens.all { token -> texts.any { it.contains(token, true) } }

    /** [text] with each occurrence of each token coloured. */
    fun colorize(text: CharSequence, tokens: List<String>): CharSequence {
        val spannable = SpannableString(text)
        val lower = text.toString().lowercase()
        for (token in tokens) {
            var start = lower.indexOf(token)
            while (start >= 0) {
                spannable.setSpan(
                    ForegroundColorSpan(tint.value), start, start + token.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                start = lower.indexOf(token, start + token.length)
            }
        }
        return spannable
    }

    companion object {
        /** The query's words, lower case; none for a blank query. */
        @JvmStatic
        fun getQueryTokens(query: String): List<String> =
            query.lowercase().split(' ', '\t', '\n').filter { it.isNotEmpty() }
    }
}
