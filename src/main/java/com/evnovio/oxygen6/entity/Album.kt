package com.evnovio.oxygen6.entity

import com.evnovio.oxygen6.extension.extractPinyin

import java.io.Serializable
import java.text.Collator

data class Album(val name: String, val artist: Artist, var songsCount: Int = 1) :
        Comparable<Album>, Serializable {
    /**
     * Declared in the body, so left out of equals and hashCode; taken when comparing, as a collator
     * can't be serialized with the album.
     */
    private val comparator get() = Collator.getInstance()!!

    /**
     * Orders by collator on the pinyin of name only, so albums differing only in artist compare as
     * zero.
     */
    override fun compareTo(other: Album): Int = comparator.compare(name.extractPinyin(), other.name.extractPinyin())
}
