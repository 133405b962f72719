/*
 * Stand-in for the phone's media library in the Robolectric host: a plain replacement written for
 * this project. Robolectric has no media provider and its MediaPlayer knows no files, so
 * MediaLibrary.install(folder) serves the WAV files under a folder the run names:
 * - MediaLibraryProvider, the "media" authority, answers MediaStore audio queries with one row per
 *   file (title, artist and album from the file's RIFF INFO tags where it has them, else from
 *   artist/album/title.wav; duration from the WAV header). Album art is never found.
 * - Robolectric's MediaPlayer gets each file's media info, by path and by an open file descriptor
 *   of the file, so prepare, start, pause, seek and completion run.
 */
package com.evnovio.oxygen6.media

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.nio.ByteBuffer
import java.nio.ByteOrder

object MediaLibrary {

    class Track(val id: Int, val file: File, val title: String, val artist: String?, val album: String?, val duration: Int)

    var tracks: List<Track> = emptyList()
        private set

    /**
     * Serves the .wav files under folder, ordered by path, with ids from 1. Call it in each test
     * (Robolectric resets providers and media info between tests).
     */
    fun install(folder: File): List<Track> {
        tracks = folder.walk().filter { it.isFile && it.extension.equals("wav", true) }
                .sortedBy { it.path }
                .mapIndexed { i, f -> readTrack(i + 1, folder, f) }
                .toList()
        tracks.forEach {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it.file.path), ShadowMediaPlayer.MediaInfo(it.duration, 0))
        }
        // An open descriptor of a library file stands for its path; others keep Robolectric's key.
        DataSource.setFileDescriptorTransform { fd, offset -> pathOf(fd) ?: "$fd$offset" }
        Robolectric.buildContentProvider(MediaLibraryProvider::class.java).create("media")
        return tracks
    }

    /** The library file with the same contents as the open descriptor fd, found by reading it in place. */
    private fun pathOf(fd: FileDescriptor): String? {
        // Neither the stream nor its channel is closed: the descriptor stays its opener's.
        val channel = FileInputStream(fd).channel
        val size = channel.size()
        val same = tracks.filter { it.file.length() == size }
        if (same.isEmpty()) return null
        val buffer = ByteBuffer.allocate(size.toInt())
        while (buffer.hasRemaining() && channel.read(buffer, buffer.position().toLong()) > 0) {
        }
        return same.firstOrNull { it.file.readBytes().contentEquals(buffer.array()) }?.file?.path
    }

    private fun readTrack(id: Int, folder: File, file: File): Track {
        val bytes = file.readBytes()
        val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        var byteRate = 0
        var dataSize = 0
        val tags = HashMap<String, String>()
        // RIFF chunks after "RIFF", size, "WAVE": id, little-endian size, body padded to even.
        var p = 12
        while (p + 8 <= bytes.size) {
            val chunk = String(bytes, p, 4, Charsets.US_ASCII)
            val size = b.getInt(p + 4)
            val body = p + 8
            when (chunk) {
                "fmt " -> byteRate = b.getInt(body + 8)
                "data" -> dataSize = size
                "LIST" -> if (String(bytes, body, 4, Charsets.US_ASCII) == "INFO") {
                    var q = body + 4
                    while (q + 8 <= body + size) {
                        val tagSize = b.getInt(q + 4)
                        tags[String(bytes, q, 4, Charsets.US_ASCII)] = String(bytes, q + 8, tagSize, Charsets.UTF_8).trimEnd('\u0000')
                        q += 8 + tagSize + tagSize % 2
                    }
                }
            }
            p = body + size + size % 2
        }
        val folders = file.parentFile.relativeTo(folder).path.split(File.separator).filter { it.isNotEmpty() }
        return Track(id, file,
                tags["INAM"] ?: file.nameWithoutExtension,
                tags["IART"] ?: folders.getOrNull(folders.size - 2),
                tags["IPRD"] ?: folders.lastOrNull(),
                if (byteRate == 0) 0 else (dataSize * 1000L / byteRate).toInt())
    }
}

/** The "media" authority: audio rows of MediaLibrary.tracks; no album art. */
class MediaLibraryProvider : ContentProvider() {

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        if (uri != MediaStore.Audio.Media.EXTERNAL_CONTENT_URI) return null
        require(selection == null) { "selections are not served" }
        val columns = projection ?: arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.DATA)
        val cursor = MatrixCursor(columns)
        MediaLibrary.tracks.forEach { t ->
            cursor.addRow(columns.map {
                when (it) {
                    MediaStore.Audio.Media._ID -> t.id
                    MediaStore.Audio.Media.TITLE -> t.title
                    MediaStore.Audio.Media.DURATION -> t.duration
                    MediaStore.Audio.Media.ARTIST -> t.artist
                    MediaStore.Audio.Media.ALBUM -> t.album
                    MediaStore.Audio.Media.DATA -> t.file.path
                    else -> throw IllegalArgumentException("no column $it")
                }
            })
        }
        return cursor
    }

    /** Album art (content://media/external/audio/media/<id>/albumart) and any other file: none. */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? = throw FileNotFoundException("no file for $uri")

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("read-only")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
            throw UnsupportedOperationException("read-only")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
            throw UnsupportedOperationException("read-only")
}
