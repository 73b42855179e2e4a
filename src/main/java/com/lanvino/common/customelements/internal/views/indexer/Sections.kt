package com.lanvino.common.customelements.internal.views.indexer

/** The fast-scroll index of a list: its section keys, in list order. */
class Sections(val keys: List<String>)
