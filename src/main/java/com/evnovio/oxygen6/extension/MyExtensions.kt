/*
 * Small standalone helpers: reduce a string to latin letters and pinyin initials, label a BLE
 * device by name or MAC address, format milliseconds as a clock string, copy a slice of a byte
 * array, and set a progress dialog message from a string resource. Only asTimer uses the shared df
 * formatter.
 */
package com.evnovio.oxygen6.extension

import android.app.ProgressDialog
import com.polidea.rxandroidble.RxBleDevice
import java.text.DecimalFormat
import java.util.Random
import net.sourceforge.pinyin4j.PinyinHelper

/**
 * Pads to at least two digits, so 5 becomes "05"; asTimer uses it for every field, hours included.
 */
val df = DecimalFormat("00")


// Keeps latin letters, replaces other characters with the first letter of their pinyin,
// or marks them with "*" when no pinyin is known.
fun String.extractPinyin(): String {
    val sb = StringBuilder()
    var i = 0
    while (i < this.length) {
        val ch = this[i]
        if (Regex("[a-zA-Z]").matches(ch.toString())) {
            sb.append(ch)
        } else {
            val py = PinyinHelper.toHanyuPinyinStringArray(ch)?.firstOrNull()
            if (py.isNullOrBlank()) {
                sb.append("*")
                sb.append(ch)
            } else {
                // Only the first letter of the first reading is kept, so a character with several
                // readings contributes one letter.
                sb.append(py!![0])
            }
        }
        i++
    }
    return sb.toString()

}


fun RxBleDevice.displayName(): String {
    if (this.name.isNullOrEmpty()) {
        return this.macAddress
    }
    return this.name
}


fun Long.asTimer(): String {
    // Example: 3 725 000 ms gives sec 3725, ss 5, min 62, mm 2, hour 1, which prints "01:02:05";
    // 65 000 ms has hour 0 and prints "01:05".
    val sec = this / 1000
    val ss = sec % 60
    val min = sec / 60

    val mm = min % 60
    val hour = min / 60
    val sb = StringBuffer()
    if (hour != 0L) sb.append(df.format(hour)).append(":")
    sb.append(df.format(mm))
        .append(":")
        .append(df.format(ss))
    return sb.toString()
}

// Builds length + 1 random characters: ASCII from 'A' to 'z', a few Chinese characters and small numbers.
private fun String.random(length: Int = 5): String {
    val sb = StringBuilder().apply {
        for (i in 0..length) {
            // This gives codes 65..132. Codes 123..128 map to the fixed characters below, and
            // 129..132 append the digits 7 to 10.
            val charCode = Random().nextInt(68) + 65
            if (charCode > 'z'.toInt()) {
                when (charCode) {
                    123 -> append("呱")
                    124 -> append("哈")
                    125 -> append("来")
                    126 -> append("啪")
                    127 -> append("\u5494")
                    128 -> append("发")
                    else -> {
                        append((charCode - 'z'.toInt()).toString())
                    }
                }
            } else {
                append(charCode.toChar())
            }
        }
    }
    return sb.toString()
}


fun ByteArray.subArray(startIndex: Int, length: Int): ByteArray {
    val newArray = ByteArray(length)
    for (i in 0 until length) {
        // A length of 0 returns an empty array. If startIndex + length is past the end of the
        // source, this throws ArrayIndexOutOfBoundsException.
        newArray[i] = this[startIndex + i]
    }
    return newArray
}


fun ProgressDialog.setMessage(stringRes: Int, vararg params: Any) {
    // The params are spread as the format arguments of the string resource.
    setMessage(context.getString(stringRes, *params))
}
