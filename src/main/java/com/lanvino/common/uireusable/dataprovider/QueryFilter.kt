package com.lanvino.common.uireusable.dataprovider

import com.lanvino.common.uiframework.branding.BrandingColor

/** Matches list rows against a typed query and marks the matches in the highlight colour. */
class QueryFilter(val highlightColor: BrandingColor) {
    companion object {
        /** The query's words, lower-cased; blanks between them are dropped. */
        @JvmStatic
        fun getQueryTokens(query: String): List<String> = query.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
    }
}
