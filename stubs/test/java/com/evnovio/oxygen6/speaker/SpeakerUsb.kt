/*
 * Part of the speaker stand-in: a plain stand-in for the BLE speaker (not the device's firmware),
 * written for this project. This is its USB player: the stick is a folder of this machine's files
 * that the run gives (`folder`); its folders and files become the stick's tree, file names the
 * titles. Artist and album come from a file's ID3v1 tag (its last 128 bytes) when it has one, and
 * the length is the file's size at 128 kbit/s. Times are in milliseconds; the position runs on the
 * clock while playing.
 */
package com.evnovio.oxygen6.speaker

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.util.Random

class SpeakerUsb(val speaker: Speaker) {
    class Folder(val id: Int, val dir: File) {
        val folders = ArrayList<Folder>()
        val files = ArrayList<Song>()
    }

    class Song(val id: Int, val parent: Folder, val file: File) {
        val title = file.nameWithoutExtension
        val duration = (file.length() / 16).toInt().coerceAtLeast(1)
        // ID3v1 (the last 128 bytes): "TAG", title 30, artist 30, album 30, text sent as windows-1251
        private val tag = if (file.length() < 128) null else RandomAccessFile(file, "r").use { r ->
            r.seek(r.length() - 128)
            ByteArray(128).also { r.readFully(it) }.takeIf { String(it, 0, 3, Charsets.ISO_8859_1) == "TAG" }
        }
        val artist = tagField(33)
        val album = tagField(63)
        private fun tagField(at: Int) = tag?.let { String(it, at, 30, Charsets.ISO_8859_1).trimEnd(' ', '\u0000') }
                ?.toByteArray(Charsets.ISO_8859_1) ?: ByteArray(0)
    }

    private val folders = ArrayList<Folder>()
    private val songs = ArrayList<Song>()

    /** The stick: a folder whose tree is read when set; null means no stick. */
    var folder: File? = null
        set(value) {
            field = value
            folders.clear()
            songs.clear()
            value?.let { read(it) }
            current = songs.firstOrNull()
            playing = false
            at = 0
        }
    val hasStick: Boolean get() = folder != null

    /** The loop mode: 0 all, 1 folder, 2 one, 3 random, 6 off. */
    var loopMode = 0
    var current: Song? = null
        private set
    var playing = false
        private set
    private var at = 0
    private var playedFrom = 0L

    // Folder ids count from 1 (the root) in tree order; song ids count from 1 in play order, a
    // folder's own files before its subfolders'.
    private fun read(dir: File): Folder {
        val f = Folder(folders.size + 1, dir)
        folders.add(f)
        val children = (dir.listFiles() ?: arrayOf()).sortedBy { it.name }
        children.filter { it.isFile }.forEach { Song(songs.size + 1, f, it).let { s -> f.files.add(s); songs.add(s) } }
        children.filter { it.isDirectory }.forEach { f.folders.add(read(it)) }
        return f
    }

    /** The play position now, in ms, moving on to the next song at the end of one. */
    val position: Int
        @Synchronized get() {
            var song = current ?: return 0
            if (!playing) return at
            var pos = at + (System.currentTimeMillis() - playedFrom).toInt()
            while (playing && pos >= song.duration) {
                pos -= song.duration
                val next = if (loopMode == 2) song else step(song, true, true)
                if (next == null) {
                    playing = false
                    pos = 0
                } else song = next
            }
            current = song
            at = pos
            playedFrom = System.currentTimeMillis()
            return pos
        }

    // The song after (or before) this one in the loop's order; null at the end when the loop is off
    private fun step(song: Song, forward: Boolean, atEnd: Boolean): Song? {
        val order = if (loopMode == 1) song.parent.files else songs
        if (loopMode == 3 && order.size > 1) return order.filter { it != song }[Random().nextInt(order.size - 1)]
        val i = order.indexOf(song) + if (forward) 1 else -1
        if (atEnd && loopMode == 6 && i >= order.size) return null
        return order[(i + order.size) % order.size]
    }

    private fun play(song: Song?) {
        current = song ?: return
        at = 0
        playing = true
        playedFrom = System.currentTimeMillis()
    }

    @Synchronized
    fun answer(cmd: Int, payload: ByteArray): ByteArray? = when (cmd) {
        // a folder (the root is asked for as folder 1 of parent 0): its id, folder and file counts, 8-character short name, long name (UTF-16LE)
        515 -> (if (parentNum(payload) == 0 to 1) folders.firstOrNull() else child(payload) { it.folders })?.let { f ->
            val name = f.dir.name.toByteArray(Charsets.UTF_16LE).take(240).toByteArray()
            ByteBuffer.allocate(15 + name.size).putShort(f.id.toShort())
                    .putShort(f.folders.size.toShort()).putShort(f.files.size.toShort())
                    .put(shortName(f.dir.name, false)).put(name.size.toByte()).put(name).array()
        } ?: byteArrayOf(0x7f)
        // a file: its folder's id, its id, 8.3 short name, long name (UTF-16LE)
        516 -> child(payload) { it.files }?.let { s ->
            val name = s.file.name.toByteArray(Charsets.UTF_16LE).take(234).toByteArray()
            ByteBuffer.allocate(16 + name.size).putShort(s.parent.id.toShort()).putShort(s.id.toShort())
                    .put(shortName(s.file.name, true)).put(name.size.toByte()).put(name).array()
        } ?: byteArrayOf(0x7f)
        781 -> songs.firstOrNull { it.id == ByteBuffer.wrap(payload, 2, 2).short.toInt() }
                ?.let { play(it); payload } ?: byteArrayOf(0x7f)
        // play state (3 playing, 2 paused), song id, position
        800 -> {
            val pos = position
            ByteBuffer.allocate(7).put((if (playing) 3 else 2).toByte()).putShort((current?.id ?: 0).toShort()).putInt(pos).array()
        }
        // a byte, then the length
        801 -> ByteBuffer.allocate(5).put(0.toByte()).putInt(current?.duration ?: 0).array()
        // the title as UTF-16LE, artist and album as the tag's bytes (windows-1251)
        816 -> text(current?.title?.toByteArray(Charsets.UTF_16LE), 2)
        817 -> text(current?.artist, 1)
        818 -> text(current?.album, 1)
        769, 770 -> {
            if (current != null && playing != (cmd == 769)) {
                at = position
                playing = cmd == 769
                playedFrom = System.currentTimeMillis()
            }
            byteArrayOf(if (playing) 3 else 2)
        }
        772, 773 -> {
            current?.let { play(step(it, cmd == 772, false)) }
            ByteBuffer.allocate(2).putShort((current?.id ?: 0).toShort()).array()
        }
        778 -> {
            at = ByteBuffer.wrap(payload).int
            playedFrom = System.currentTimeMillis()
            payload
        }
        802 -> {
            loopMode = when (loopMode) { 0 -> 1; 1 -> 2; 2 -> 3; 3 -> 6; else -> 0 }
            byteArrayOf(loopMode.toByte())
        }
        803 -> byteArrayOf(loopMode.toByte())
        else -> null
    }

    private fun parentNum(p: ByteArray) = ByteBuffer.wrap(p).let { it.short.toInt() to it.short.toInt() }

    // The num-th (from 1) folder or file of the folder with the given parent id
    private fun <T> child(p: ByteArray, of: (Folder) -> List<T>): T? {
        val (parentId, num) = parentNum(p)
        return folders.firstOrNull { it.id == parentId }?.let(of)?.getOrNull(num - 1)
    }

    // A tag reply: a tag byte, the encoding byte, the length and the text
    private fun text(t: ByteArray?, encoding: Int): ByteArray {
        val b = (t ?: ByteArray(0)).take(250).toByteArray()
        return byteArrayOf(0, encoding.toByte(), b.size.toByte()) + b
    }

    // The 8.3 short name: 8 name characters, and for files 3 extension characters, upper case and
    // space-padded
    private fun shortName(name: String, withExt: Boolean): ByteArray {
        val dot = if (withExt) name.lastIndexOf('.') else -1
        val base = (if (dot > 0) name.substring(0, dot) else name).uppercase().filter { it in 'A'..'Z' || it in '0'..'9' }
        val ext = if (dot > 0) name.substring(dot + 1).uppercase().filter { it in 'A'..'Z' || it in '0'..'9' } else ""
        val b = if (base.length > 8) base.take(6) + "~1" else base
        return (b.padEnd(8) + if (withExt) ext.take(3).padEnd(3) else "").toByteArray(Charsets.US_ASCII)
    }
}
