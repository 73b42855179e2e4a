package com.lanvino.common.customelements.internal.views.indexer

/**
 * The fast-scroll index of a list: built from each row's section key, in row order, it holds
 * each section's title once and the position of its first row.
 */
class Sections(keys: Sequence<String>) {

    constructor(keys: List<String>) : this(keys.asSequence())

    val titles: List<String>
    private val mFirstPositions: List<Int>

    init {
        val titles = ArrayList<String>()
        val positions = ArrayList<Int>()
        keys.forEachIndexed { position, key ->
            if (titles.lastOrNull() != key) {
                titles.add(key)
                positions.add(position)
            }
        }
        this.titles = titles
        mFirstPositions = positions
    }

    fun getPositionForSection(section: Int): Int = mFirstPositions.getOrElse(section) { 0 }
}
