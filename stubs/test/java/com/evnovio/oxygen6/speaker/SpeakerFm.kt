/*
 * Part of the speaker stand-in: a plain stand-in for the BLE speaker (not the device's firmware),
 * written for this project. This is its FM radio: the tuned frequency, the stored stations and the
 * seek/scan that walks through the stations the run makes receivable (`stations`).
 * Frequencies are kept in hundredths of MHz, as the frames carry them (98.3 MHz is 9830).
 */
package com.evnovio.oxygen6.speaker

import kotlin.math.roundToInt

class SpeakerFm(val speaker: Speaker) {
    /** The stations that can be received, in MHz; the run sets them. */
    var stations: List<Double> = emptyList()
    /** The tuned frequency in hundredths of MHz. */
    var frequency = 8750
    /** The stored station slots in hundredths of MHz; 0 is an empty slot. */
    val stored = IntArray(30)

    // Stations a running seek or scan has still to find; null when idle
    private var pending: ArrayDeque<Int>? = null
    private var scanAll = false
    private var found = 0
    private var previewFrom = 0L

    private fun receivable() = stations.map { (it * 100).roundToInt() }.sorted()

    @Synchronized
    fun answer(cmd: Int, payload: ByteArray): ByteArray? = when (cmd) {
        0xa02 -> {
            pending = null
            frequency = ((payload[0].toInt() and 0xff) shl 8) or (payload[1].toInt() and 0xff)
            payload
        }
        0xa0a -> {
            val slot = payload[0].toInt()
            if (slot in stored.indices) {
                stored[slot] = frequency
                byteArrayOf(payload[0])
            } else byteArrayOf(0x7f)
        }
        0xa0d -> ByteArray(stored.size * 2) { i ->
            // little-endian pairs: low byte first
            (if (i % 2 == 0) stored[i / 2] else stored[i / 2] shr 8).toByte()
        }
        0xa07 -> {
            stored.fill(0)
            startSeek(receivable(), true)
        }
        0xa08 -> startSeek(listOfNotNull(receivable().let { s -> s.firstOrNull { it > frequency } ?: s.firstOrNull() }), false)
        0xa09 -> startSeek(listOfNotNull(receivable().let { s -> s.lastOrNull { it < frequency } ?: s.lastOrNull() }), false)
        0xa0c -> status()
        else -> null
    }

    private fun startSeek(toFind: List<Int>, all: Boolean): ByteArray {
        pending = ArrayDeque(toFind)
        scanAll = all
        found = 0
        return ByteArray(0)
    }

    // While seeking, a status poll finds the next station and previews it (state 3, with its running
    // number) for a second, as a tuner does, so every poll in that time reports it; the poll after
    // the last preview reports playing (state 2). A full scan stores what it finds and ends on the
    // first station.
    private fun status(): ByteArray {
        var state = 2
        val now = System.currentTimeMillis()
        val p = pending
        if (p != null && found > 0 && now - previewFrom < 1000) {
            state = 3
        } else if (p != null) {
            val f = p.removeFirstOrNull()
            if (f != null) {
                state = 3
                found++
                frequency = f
                previewFrom = now
                if (scanAll && found <= stored.size) stored[found - 1] = f
            } else {
                pending = null
                if (scanAll && found > 0) frequency = stored[0]
            }
        }
        return byteArrayOf(state.toByte(), 0, (frequency shr 8).toByte(), frequency.toByte(), 0,
                if (state == 3) found.toByte() else 0)
    }
}
