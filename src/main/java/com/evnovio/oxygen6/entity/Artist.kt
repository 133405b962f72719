package com.evnovio.oxygen6.entity

import com.evnovio.oxygen6.extension.extractPinyin

import java.io.Serializable
import java.text.Collator

data class Artist(val name: String, var songsCount: Int = 1) : Comparable<Artist>, Serializable {
    // Taken when comparing: a collator can't be serialized with the artist.
    private val comparator get() = Collator.getInstance()!!

    /**
     * Sorts by locale collation of the name's pinyin; songsCount plays no part in ordering.
     */
    override fun compareTo(other: Artist): Int = comparator.compare(name.extractPinyin(), other.name.extractPinyin())
}
